/*
 * Presents a Swing window that stages a user-chosen file in an in folder beside the running jar,
 * runs the bundled Signer.exe on it with the selected certificate alias and PIN, and copies the
 * tool's output file into an out folder. On Windows the constructor first unpacks Signer.exe,
 * fsrar.cer and twelve XSD schemas from the classpath into the jar's folder, then asks Signer.exe
 * for the token's aliases and fills the certificate list. Two modes share one process button.
 * Declaration mode accepts only XML whose name matches a fixed pattern and passes the schema
 * picked from the name prefix, and it expects a .sig.zip.enc result. File mode accepts any file
 * and expects a .sig result. The read-only name field is the state shared between choosing and
 * processing: processing rebuilds the staged path from IN_FOLDER plus that name, and an empty
 * field blocks processing.
 */
package signertest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Window state lives in instance fields filled by the constructor; keyVendor is static and shared
 * by every method that builds a Signer.exe command line.
 */
public class MainWindow extends javax.swing.JFrame 
{

    private static final long serialVersionUID = -2131535173651553549L;
    /**
     * Shown in the window title after "SignerGUI ", overriding the title set in initComponents.
     */
    private static final String VERSION = "1.0.20";
    
    /**
     * Declaration file name shape: one letter, one or two digits, a 10-digit field, a 3-digit
     * field, an 8-digit field, then a 32-hex-digit GUID with optional dashes and optional braces
     * or parentheses, then a three-letter extension; the fields are separated by underscores.
     * Checked per document type in openXmlAndValidate.
     */
    private static final String REG_EXP = "^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$";
    /**
     * Identical to REG_EXP except that the second field has 12 digits; only document type 11
     * (prefix R2) tries it.
     */
    private static final String REG_EXP_2 = "^[A-Za-z]\\d{1,2}_\\d{12}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$";
    
    /**
     * These folder paths are filled in the constructor from the jar's directory and end with a
     * backslash, so callers append bare file names to IN_FOLDER and OUT_FOLDER.
     */
    private String IN_FOLDER = "";
    private String OUT_FOLDER = "";
    private File BASE_FOLDER;  
    private String XSD_FOLDER = "";
    
    /**
     * Evaluated once when the class is initialized, so the PIN default, the alias-listing command
     * and both signing command lines all branch on this single value for the life of the process.
     */
    private static Keys.KeyVendor keyVendor = Keys.getVendorInsertedKey();
    

    /**
     * The order matters: components must exist before the PIN text and the radio group are set,
     * BASE_FOLDER must be set before resources are copied into it, and Signer.exe must be written
     * before LoadSertWindows runs it.
     */
    public MainWindow() {
        initComponents();
        this.setLocationRelativeTo(null);
        this.setTitle("SignerGUI " + VERSION);
        // Grouping here, not in initComponents, makes the two mode buttons mutually exclusive;
        // declarationRadioBtn starts selected.
        buttonGroup1.add(declarationRadioBtn);
        buttonGroup1.add(fileRadioBtn);
        // Pre-fills the PIN field with a default that depends on the vendor; the user can
        // overwrite it before processing.
        if (keyVendor == Keys.KeyVendor.JACARTA)
        {
            PinCodeBox.setText("0987654321");
        } else
        {
            PinCodeBox.setText("12345678");
        }
        
        // The code source location is the jar file (or the classes directory), and its parent
        // folder becomes the base for in, out and xsd.
        String myJarPath = MainWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String dirPath;
        try {
            // getPath returns a URL-encoded path, so a folder containing spaces comes back as %20
            // sequences; decoding restores the real name. If UTF-8 is reported unsupported, the
            // undecoded parent is used.
            dirPath = URLDecoder.decode(new File(myJarPath).getParent(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            dirPath = new File(myJarPath).getParent();

        }
        // Windows-style separators are hard-coded here and throughout, matching the Windows-only
        // setup below.
        IN_FOLDER = dirPath + "\\in\\";
        OUT_FOLDER = dirPath + "\\out\\";  
        XSD_FOLDER = dirPath + "\\xsd\\";
        BASE_FOLDER = new File(dirPath + "\\");
        
        
        // Nothing is unpacked and no aliases are loaded on other systems, so the certificate list
        // keeps the empty model JList creates by default.
        OSDetector.OSType type = OSDetector.getOperatingSystemType();
        if (type == OSDetector.OSType.Windows) {
            copyFilesWindows("Signer.exe");
            copyFilesWindows("fsrar.cer");
            
          
            // FileOutputStream does not create missing directories, so the xsd folder must exist
            // before copyXsdFiles writes into it; a failure is only reported in a dialog and the
            // copies are still attempted.
            Path path = Paths.get(XSD_FOLDER);
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)){
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null, ex.getLocalizedMessage());
                }
            }
        
            // Writes 1.xsd through 12.xsd, the same names openXmlAndValidate builds as document
            // type code plus one.
            for (int i = 1; i < 13; i++) {
                copyXsdFiles(i+".xsd");
            }
            
            // Runs synchronously in the constructor, so the window appears only after Signer.exe
            // has finished listing aliases.
            LoadSertWindows();
            
        } 
    }

    /**
     * Copies the classpath resource signer/res/<resName> into BASE_FOLDER under the same name,
     * replacing any existing file. I/O errors are shown in a dialog rather than thrown, so the
     * constructor continues with whatever was written.
     */
    private void copyFilesWindows(String resName) {

        InputStream resStream = MainWindow.class.getClassLoader()
                .getResourceAsStream("signer/res/" + resName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(BASE_FOLDER + "\\" + resName);
            byte[] buf = new byte[4406525];

            // read returns up to the buffer length per call and -1 at end of stream; each chunk is
            // written with its actual length r, so a short read never writes stale bytes.
            int r = resStream.read(buf);

            while (r != -1) {

                fos.write(buf, 0, r);
                r = resStream.read(buf);
            }
            resStream.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
        } finally {
            // The output stream is closed in finally, so a failed read still releases the file
            // handle; a close error gets its own dialog.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }
        }
    }
    
    
    /**
     * Same chunked copy as copyFilesWindows, but it reads from signer/XSD/<xsdName> and writes
     * into XSD_FOLDER.
     */
    private void copyXsdFiles(String xsdName) {

        InputStream resStream = MainWindow.class.getClassLoader()
                .getResourceAsStream("signer/XSD/" + xsdName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(XSD_FOLDER + "\\" + xsdName);
            byte[] buf = new byte[2325839];

            int r = resStream.read(buf);

            while (r != -1) {

                fos.write(buf, 0, r);
                r = resStream.read(buf);
            }
            resStream.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Runs Signer.exe with -lj and feeds the last line of its standard output to parseJson. The
     * list is replaced with an empty model first, so stale aliases disappear even when the call
     * fails. Process and I/O errors show their message; JSON and number errors from parseJson show
     * a generic error dialog.
     */
    private void LoadSertWindows() {
        Runtime rt = Runtime.getRuntime();
        Process pr;

        try {

            DefaultListModel<String> listModel = new DefaultListModel<>();
            CertLists.setModel(listModel);
            String command = BASE_FOLDER + "\\Signer.exe";
            String response = "";
            // For the JACARTA vendor the command carries -s gost2; for any other vendor it passes
            // a fixed library path with -lib instead.
            if (keyVendor == Keys.KeyVendor.JACARTA)
            {
                pr = rt.exec(command + " -s gost2 -lj"); 
            } else
            {
                String line = " C:/Windows/System32/rtPKCS11ECP.dll";
                // Console echo only; the string actually executed is built on the next line.
                System.out.println("command = " + command + " -lib" + line + " -s gost2 -lj");
                pr = rt.exec(command + " -lib" + line + " -lj");
            }

            
            System.out.println(pr);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(pr.getInputStream()));

            String line;

            // Each line overwrites response, so only the final non-null line reaches parseJson;
            // earlier lines go only to the console.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                response = line;
            }
            reader.close();

            reader = new BufferedReader(
                    new InputStreamReader(pr.getErrorStream()));

            // Standard error is drained after standard output and is only printed, never parsed.
            while ((line = reader.readLine()) != null) {
                System.out.println("[ERROR]" + line);

            }
            reader.close();

            // Waits for the exit before parsing; the exit code itself is not checked, and success
            // is judged from the JSON error field.
            pr.waitFor();
            parseJson(response);

        } catch (InterruptedException | IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
        } catch (JsonParseException | NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Произошла ошибка.");
        }

    }

    /**
     * The raw line is first checked for the token-missing text; otherwise it is parsed into Cert,
     * and the aliases fill the list only when the error field parses to 0.
     */
    private void parseJson(String json) {
        System.out.println(json);
        // A plain substring test on the raw output, done before JSON parsing, so this case never
        // reaches Gson.
        if (json.contains("Token not found")) 
        {
            JOptionPane.showMessageDialog(this, "Не найден установленный токен!");
        } else
        {
            Gson gson = new GsonBuilder().create();
            Cert certs = gson.fromJson(json, Cert.class);
            // The error field arrives as a string. A non-numeric value makes parseInt throw
            // NumberFormatException. Empty output parses to null.
            if (certs != null && Integer.parseInt(certs.error) == 0) {
                // In this mode getSelectedValue, which the processing methods read, returns the
                // first selected alias.
                CertLists.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
                DefaultListModel<String> listModel = new DefaultListModel<>();
                for (String item : certs.arrAlias) {
                    System.out.println(item);
                    listModel.addElement(item);
                }

                CertLists.setModel(listModel);
                // Pre-selects the first alias so processing can run without a click; on an empty
                // alias array the index is out of range and JList leaves nothing selected.
                CertLists.setSelectedIndex(0);

            } else
            {
                // Reached for a null parse result or any non-zero error code.
                JOptionPane.showMessageDialog(this, "Произошла ошибка.");
            }
        }

    }

    /**
     * Builds every Swing component, wires each listener to its handler method, and lays them out
     * with a GroupLayout; it must run before the constructor touches any component field.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        PathXML = new javax.swing.JTextField();
        openXMLBtn = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        CertLists = new javax.swing.JList<String>();
        jLabel3 = new javax.swing.JLabel();
        PinCodeBox = new javax.swing.JPasswordField();
        ProccessBtn = new javax.swing.JButton();
        RefreshCertsBtn = new javax.swing.JButton();
        Copyright = new javax.swing.JLabel();
        declarationRadioBtn = new javax.swing.JRadioButton();
        fileRadioBtn = new javax.swing.JRadioButton();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane2.setViewportView(jTextArea1);

        // Closing the window ends the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SignerGUI");
        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Tahoma", 0, 14));
        setResizable(false);

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabel1.setText("Выберите файл");

        // The field cannot be typed into, so its text comes only from the two file-chooser methods
        // and holds just the chosen file's name, not its path.
        PathXML.setEditable(false);
        PathXML.setBackground(new java.awt.Color(255, 255, 255));
        PathXML.setFont(new java.awt.Font("Tahoma", 0, 14));
        PathXML.setDisabledTextColor(new java.awt.Color(204, 204, 204));

        openXMLBtn.setBackground(new java.awt.Color(204, 204, 204));
        openXMLBtn.setFont(new java.awt.Font("Tahoma", 0, 14));
        openXMLBtn.setText("ОБЗОР");
        // Browse dispatches on the selected mode in openXMLBtnActionPerformed.
        openXMLBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openXMLBtnActionPerformed(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabel2.setText("Пин-код (ГОСТ)");

        CertLists.setFont(new java.awt.Font("Tahoma", 0, 14));
        jScrollPane1.setViewportView(CertLists);

        jLabel3.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabel3.setText("Выберите сертификат");

        PinCodeBox.setFont(new java.awt.Font("Tahoma", 0, 14));

        ProccessBtn.setFont(new java.awt.Font("Tahoma", 1, 14));
        ProccessBtn.setText("ЗАШИФРОВАТЬ");
        // The same button runs the declaration or the file flow depending on the mode at click
        // time.
        ProccessBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ProccessBtnActionPerformed(evt);
            }
        });

        RefreshCertsBtn.setBackground(new java.awt.Color(204, 204, 204));
        RefreshCertsBtn.setFont(new java.awt.Font("Tahoma", 0, 14));
        RefreshCertsBtn.setText("ОБНОВИТЬ");
        RefreshCertsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RefreshCertsBtnActionPerformed(evt);
            }
        });

        Copyright.setForeground(new java.awt.Color(0, 51, 255));
        Copyright.setText("ПримерСофт © 2019");
        Copyright.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                CopyrightMouseClicked(evt);
            }
        });

        declarationRadioBtn.setFont(new java.awt.Font("Tahoma", 0, 14));
        // Declaration mode is the default, which matches the initial encrypt label set on
        // ProccessBtn.
        declarationRadioBtn.setSelected(true);
        declarationRadioBtn.setText("Декларация");
        // Only the declaration button has a listener; choosing fileRadioBtn deselects it through
        // the group, which fires this listener as well.
        declarationRadioBtn.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                declarationRadioBtnStateChanged(evt);
            }
        });

        fileRadioBtn.setFont(new java.awt.Font("Tahoma", 0, 14));
        fileRadioBtn.setText("Файл");

        jLabel4.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabel4.setText("Режим работы");

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 24));
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setText("SignerGUI");
        jLabel5.setFocusable(false);
        jLabel5.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        jLabel6.setText("<html>"
                + "Электронная подпись формируется только с использованием сертификата,<br> "
                + "выданного удостоверяющим центром Московского филиала АО \"ПримерСофт\" "
                + "</html>");

        // The name field, the alias list and the PIN field are each fixed at 275 pixels wide so
        // they line up, with the two side buttons in a separate column.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel1)
                                    .addComponent(jLabel3)
                                    .addComponent(jLabel2)
                                    .addComponent(jLabel4))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(PathXML, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(PinCodeBox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addComponent(declarationRadioBtn)
                                        .addGap(18, 18, 18)
                                        .addComponent(fileRadioBtn)))
                                .addGap(35, 35, 35)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(RefreshCertsBtn, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(openXMLBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 115, javax.swing.GroupLayout.PREFERRED_SIZE)))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(225, 225, 225)
                                .addComponent(ProccessBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 24, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, 466, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(Copyright)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel5)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(declarationRadioBtn)
                    .addComponent(fileRadioBtn)
                    .addComponent(jLabel4))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(PathXML, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(openXMLBtn))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGap(60, 60, 60)
                            .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(52, 52, 52))
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(64, 64, 64)
                        .addComponent(RefreshCertsBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(42, 42, 42)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(PinCodeBox, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(ProccessBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(Copyright))
                .addGap(38, 38, 38))
        );

        PathXML.getAccessibleContext().setAccessibleName("PathXML");
        openXMLBtn.getAccessibleContext().setAccessibleName("");
        openXMLBtn.getAccessibleContext().setAccessibleDescription("");

        getAccessibleContext().setAccessibleDescription("");

        // Sizes the frame to the layout's preferred size, which stays fixed because the frame is
        // not resizable.
        pack();
    }

    /**
     * The radio state decides which chooser runs and therefore where the chosen file is staged:
     * IN_FOLDER for declarations, IN_FOLDER\sign_files for plain files.
     */
    private void openXMLBtnActionPerformed(java.awt.event.ActionEvent evt) {

        if (declarationRadioBtn.isSelected()) {
            openXmlAndValidate();
        } else {
            openFile();
        }

    }

    /**
     * Accepts any file, shows its name, and copies it into IN_FOLDER\sign_files, the path
     * proccesFile later hands to Signer.exe. Cancelling the dialog leaves the field and the staged
     * files unchanged.
     */
    private void openFile() {

        JFileChooser fileopen = new JFileChooser();
        int ret = fileopen.showDialog(this, "Открыть файл");
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = fileopen.getSelectedFile();
            PathXML.setText(file.getName().trim());

            // createDirectory makes only one level, so IN_FOLDER has to exist before its
            // sign_files child is created just below.
            Path path = Paths.get(IN_FOLDER);
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)){
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }
            
            path = Paths.get(IN_FOLDER + "\\sign_files\\");
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)){
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }
            
            try {
                // REPLACE_EXISTING lets the same name be chosen again without an error; the staged
                // copy keeps the original file name.
                Files.copy(file.getAbsoluteFile().toPath(), new File(IN_FOLDER + "\\sign_files\\" + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException err) {
                JOptionPane.showMessageDialog(this, err.getLocalizedMessage());
            }

        }

    }

    /**
     * A file is staged in IN_FOLDER only after four checks in order: the chooser's .xml filter,
     * the combined name pattern, a known prefix and that type's own name pattern, and XSD
     * validation against the schema for that type. Any failure shows a dialog and, except for the
     * unknown-prefix case, clears the name field so processing refuses to run.
     */
    private void openXmlAndValidate() {

        JFileChooser fileopen = new JFileChooser();

        // Removing the accept-all filter leaves .xml as the only choosable filter; a name typed
        // into the dialog can still bypass it, which is why the name is checked again below.
        fileopen.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("XML file", "xml");
        fileopen.addChoosableFileFilter(filter);

        int ret = fileopen.showDialog(this, "Открыть файл");

        if (ret == JFileChooser.APPROVE_OPTION) {

            File file = fileopen.getSelectedFile();
            PathXML.setText(file.getName().trim());

            Path path = Paths.get(IN_FOLDER);
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)){
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }      

            // Accepts either a 10-digit or a 12-digit second field, so it passes every name that
            // REG_EXP or REG_EXP_2 would accept; the per-type check below narrows this.
            Pattern p = Pattern.compile("^[A-Za-z]\\d{1,2}_(\\d{10}|\\d{12})_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
            Matcher valid = p.matcher(PathXML.getText());

            if (valid.matches()) {

                //получаем тип декларации
                Pattern regexOneCiferNumForm = Pattern.compile("^[A-Za-z]\\d{1}_.*");
                Pattern regexTwoCiferNumForm = Pattern.compile("^[A-Za-z]\\d{2}_.*");
                
                String numFormStr;
                
                Matcher oneCiferValid = regexOneCiferNumForm.matcher(PathXML.getText());
                Matcher twoCiferValid = regexTwoCiferNumForm.matcher(PathXML.getText());
                
                // The prefix is the letter plus its digits. Example: "D3_..." matches the
                // one-digit form, so substring(0, 2) gives "D3"; "R12_..." fails the one-digit
                // form because its third character is not an underscore, matches the two-digit
                // form, and substring(0, 3) gives "R12".
                if (oneCiferValid.matches())
                {
                    System.out.println(file.getName().trim());
                    numFormStr = file.getName().trim().substring(0, 2);
                } else
                    if (twoCiferValid.matches())
                    {
                        numFormStr = file.getName().trim().substring(0, 3);
                    } else
                    {
                        JOptionPane.showMessageDialog(this, "Не удалось разобрать номер декларации! Попробуйте еще раз."); 
                        return;
                    }

                boolean isValid = false;
                // The -1 passed in comes back unchanged for any prefix getDocType does not list,
                // such as "R12" or a lowercase "d1", and that value selects the default branch.
                byte docTypeCode = getDocType(numFormStr, (byte) -1);

                // Each case code n validates against (n+1).xsd. Example: prefix "D3" gives code 2,
                // and the file must match REG_EXP with a 10-digit field and then pass 3.xsd.
                switch (docTypeCode) {
                    case 0:
                        // Types 0 to 10 accept only the 10-digit form, so a 12-digit name that
                        // passed the combined pattern is rejected here.
                        Pattern p12 = Pattern.compile(REG_EXP);
                        Matcher valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "1.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 1:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "2.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                        
                    case 2:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "3.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 3:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "4.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 4:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "5.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 5:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "6.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 6:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "7.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 7:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "8.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 8:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "9.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 9:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "10.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                        
                    case 10:
                        p12 = Pattern.compile(REG_EXP);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "11.xsd");
                            
                        } else {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                        }
                        break;
                    case 11:
                        // accepts both the 12-digit and the 10-digit number in the file name
                        p12 = Pattern.compile(REG_EXP_2);
                        valid12 = p12.matcher(PathXML.getText());
                        if (valid12.matches()) {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "12.xsd");
                        } else {
                            Pattern p10 = Pattern.compile(REG_EXP);
                            Matcher valid10 = p10.matcher(PathXML.getText());
                            if (valid10.matches()) {
                                isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "12.xsd");
                            } else
                            {
                                JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                                PathXML.setText("");
                            }
                            
                        }
                        break;
                    // Leaves isValid false, so after this message the XSD failure message below
                    // also appears and the name field is cleared.
                    default:
                        isValid = false;
                        JOptionPane.showMessageDialog(this, "Неправильно указан номер декларации! Попробуйте еще раз.");
                        break;
                }

                // isValid also stays false after a per-type name mismatch, so that path likewise
                // ends with the XSD failure message.
                if (isValid) 
                {

                     try {
                        // IN_FOLDER already ends with a separator, so the staged copy sits
                        // directly in it under the original name, which is the path
                        // proccessDeclaration passes to -sign.
                        Files.copy(file.getAbsoluteFile().toPath(), new File(IN_FOLDER  + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                    }
                } else
                {
                    PathXML.setText("");
                    JOptionPane.showMessageDialog(this, "Файл не прошёл проверку xsd-схемой!");
                }
            } else {
                JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                PathXML.setText("");
            }
        }

    }
    
    /**
     * Maps an exact, case-sensitive prefix to a type code: D1 to D7 give 0 to 6, N1 to N3 give 7
     * to 9, and R1 and R2 give 10 and 11. Any other string returns the caller's docType argument
     * unchanged.
     */
    private byte getDocType(String numFormStr, byte docType)
    {
        switch (numFormStr) {
                            case "D1":
                                docType = 0;
                                break;
                            case "D2":
                                docType = 1;
                                break;
                            case "D3":
                                docType = 2;
                                break;
                            case "D4":
                                docType = 3;
                                break;
                            case "D5":
                                docType = 4;
                                break;
                            case "D6":
                                docType = 5;
                                break;
                            case "D7":
                                docType = 6;
                                break;
                            case "N1":
                                docType = 7;
                                break;
                            case "N2":
                                docType = 8;
                                break;
                            case "N3":
                                docType = 9;
                                break;
                            case "R1":
                                docType = 10;
                                break;
                            case "R2":
                                docType = 11;
                                break;
                        }
        
        return docType;
        
    }

    /**
     * Compiles the schema file on every call and validates the XML against it. It returns true
     * only when validate completes; a schema load error, a read error or the first validation
     * error shows its message and returns false.
     */
    private boolean validateAgainstXSD(String xml, String xsd) {
        try {
            SchemaFactory factory
                    = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(new StreamSource(new File(xsd)));
            Validator validator = schema.newValidator();
            // An empty value for ACCESS_EXTERNAL_DTD allows no protocol, so a document that refers
            // to an external DTD makes validate throw instead of loading it.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.validate(new StreamSource(new File(xml)));
            return true;
        } catch (IOException | SAXException ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Runs LoadSertWindows on a SwingWorker background thread, so waiting for Signer.exe does not
     * block the event thread while the list is refreshed; the worker's result is ignored.
     */
    private void RefreshCertsBtnActionPerformed(java.awt.event.ActionEvent evt) {
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                LoadSertWindows();
                return null;
            }
        };

        worker.execute();
    }

    /**
     * The mode is read at click time, so switching modes after staging a file processes the
     * field's name against the other mode's staging folder.
     */
    private void ProccessBtnActionPerformed(java.awt.event.ActionEvent evt) {

        if (declarationRadioBtn.isSelected()) {
            try {
                proccessDeclaration();
            } catch (IOException ex) {
                // The declaration flow catches its own I/O errors and shows them; anything
                // reaching here is only logged.
                Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            proccesFile();
        }

    }

    /**
     * Opens a fixed web page in the default browser when the Desktop API is supported; otherwise
     * the click does nothing.
     */
    private void CopyrightMouseClicked(java.awt.event.MouseEvent evt) {

        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("http://vendor.example/"));
            } catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * ChangeListener also fires on rollover and press, not only on selection; each call recomputes
     * the label from isSelected, so repeats are harmless.
     */
    private void declarationRadioBtnStateChanged(javax.swing.event.ChangeEvent evt) {

        if (declarationRadioBtn.isSelected()) {
            ProccessBtn.setText("ЗАШИФРОВАТЬ");
        } else {
            ProccessBtn.setText("ПОДПИСАТЬ");
        }
    }

    /**
     * Signs the staged file through Signer.exe -signf. When the output contains the success text,
     * it copies <name>.sig from IN_FOLDER\sign_files to OUT_FOLDER\sign_files, deletes the staging
     * folder and highlights the result in Explorer; otherwise it shows the tool's output.
     */
    private void proccesFile() {

        // Checked before the alias is used, since equals on a null selection would throw.
        if (CertLists.getSelectedValue() == null)
        {
            JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
            return;
        }
        
        String alias = CertLists.getSelectedValue();
        
        // Any empty alias, PIN or file name stops the flow; the name field is empty at startup and
        // after every failed validation.
        if (alias.equals("") || String.valueOf(PinCodeBox.getPassword()).equals("") || PathXML.getText().equals("")) {
            JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
        } else {

            try {

                String passString = new String(PinCodeBox.getPassword());
                String lib = "";
                if (keyVendor != Keys.KeyVendor.JACARTA)
                {
                    lib = " -lib C:/Windows/System32/rtPKCS11ECP.dll";
                }

                // These quoted fragments feed only the console echo below; the process is started
                // from the argument list instead.
                String command = "\"" + BASE_FOLDER + "\\Signer.exe\"";
                String sign = " -signf ";
                String sign1 = "\"" + IN_FOLDER + "\\sign_files\\" + PathXML.getText().trim() + "\"";
                String gost2012 = " -s gost2";
                String cert = " -a ";
                String cert1 = CertLists.getSelectedValue().trim();
                String password = " -p ";
                String password1 = passString.trim();

                // Each list element reaches the process as one argument with no shell parsing, so
                // paths and aliases containing spaces need no quoting.
                List<String> commandLine = new ArrayList<>();
                commandLine.add(BASE_FOLDER + "\\Signer.exe");
                commandLine.add("-signf");
                // The staged file's full path, so the JVM's current directory does not matter.
                commandLine.add(IN_FOLDER + "\\sign_files\\" + PathXML.getText().trim());
                commandLine.add("-s");
                commandLine.add("gost2");
                commandLine.add("-a");
                commandLine.add(cert1);
                commandLine.add("-p");
                commandLine.add(password1);
                // In this flow -lib is appended after the PIN, while the declaration flow puts it
                // straight after the executable.
                if (keyVendor != Keys.KeyVendor.JACARTA)
                {
                    commandLine.add("-lib");
                    commandLine.add("C:/Windows/System32/rtPKCS11ECP.dll");
                }
                commandLine.add("-no_verify");

                // The echo prints **** in place of the PIN so the console never shows it.
                System.out.println(command + sign + sign1 + gost2012 + cert + cert1 + password + "****" + lib + " -no_verify");

                String response = "";

                Process procCommand = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));

                BufferedReader reader
                        = new BufferedReader(new InputStreamReader(procCommand.getInputStream()));

                String line;

                // Lines are read until the tool closes its output, and no earlier than one second
                // after this point; non-empty lines are joined with no separator, so the checks
                // below are substring tests on that concatenation.
                long end = System.currentTimeMillis() + 1000;

                while (System.currentTimeMillis() < end) {
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        if (!line.equals("")) {
                            response = response + line;
                        }

                    }
                }
                reader.close();

                procCommand.waitFor();

                // Success is judged only by this text in the output; the exit code from waitFor is
                // not examined.
                if (response.contains("Create signature: OK")) {

                    // The tool is expected to write <name>.sig next to the staged input. fileShow
                    // is the same destination as fileOut, built with a single separator for
                    // display and for Explorer.
                    String fileIn = IN_FOLDER + "\\sign_files\\" + PathXML.getText().trim() + ".sig";
                    String fileOut = OUT_FOLDER + "\\sign_files\\" + PathXML.getText().trim() + ".sig";
                    String fileShow = OUT_FOLDER + "sign_files\\" + PathXML.getText().trim() + ".sig";

                    // The out folder is created before its sign_files child because
                    // createDirectory makes one level at a time.
                    if (!Files.exists(new File(OUT_FOLDER).toPath(), LinkOption.NOFOLLOW_LINKS)){
                        try {
                            Files.createDirectory(new File(OUT_FOLDER).toPath());
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                        }
                    }

                    if (!Files.exists(new File(OUT_FOLDER + "\\sign_files\\").toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            Files.createDirectory(new File(OUT_FOLDER + "\\sign_files\\").toPath());
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                        }
                    }

                    // REPLACE_EXISTING overwrites an earlier signature of the same name; a failed
                    // copy throws and skips the cleanup, message and Explorer steps.
                    Files.copy(new File(fileIn).toPath(), new File(fileOut).toPath(), StandardCopyOption.REPLACE_EXISTING);

                    // Removes the staged input and its .sig from IN_FOLDER\sign_files, so the same
                    // file must be chosen again before another run.
                    deleteDir(new File(IN_FOLDER + "\\sign_files\\"));

                    JOptionPane.showMessageDialog(this, "Файл успешно подписан! (" + fileShow + ")");

                    // Explorer's /select, argument opens the folder with the new file highlighted;
                    // waitFor then blocks until explorer.exe exits.
                    String argument = "/select," + fileShow;
                    ProcessBuilder explorer = new ProcessBuilder("explorer.exe", argument);
                    Process proc = explorer.start();
                    proc.waitFor();
                } else {
                    // Shows the tool's concatenated output as the error text.
                    JOptionPane.showMessageDialog(this, response);
                }

            } catch (InterruptedException | IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
            }
        }

    }

    /**
     * Runs Signer.exe -sign on IN_FOLDER\<name> and, when the output reports GOST encryption OK,
     * copies <name>.sig.zip.enc into OUT_FOLDER, deletes the whole in folder and highlights the
     * result in Explorer. Errors after the field checks are shown in dialogs.
     */
    private void proccessDeclaration() throws IOException {

        if (CertLists.getSelectedValue() == null)
        {
            JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
            return;
        }
        
        String alias = CertLists.getSelectedValue();

        if (alias.equals("") || String.valueOf(PinCodeBox.getPassword()).equals("") || PathXML.getText().equals("")) {
            JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
        } else {

            try {

                String passString = new String(PinCodeBox.getPassword());
                String lib = "";
                if (keyVendor != Keys.KeyVendor.JACARTA)
                {
                    lib = " -lib C:/Windows/System32/rtPKCS11ECP.dll";
                }

                String command = BASE_FOLDER + "\\Signer.exe";
                String sign = " -sign ";
                // Used only in the console echo below; the executed argument list carries the path
                // unquoted as a single element.
                String sign1 = " \"" + IN_FOLDER + PathXML.getText().trim() + "\"";
                String gost2012 = " -s gost2";
                String cert = " -a ";
                String cert1 = CertLists.getSelectedValue().trim();
                String password = " -p ";
                String password1 = passString.trim();

                List<String> commandLine = new ArrayList<>();
                commandLine.add(command);
                // Here the library arguments come right after the executable and before -sign.
                if (keyVendor != Keys.KeyVendor.JACARTA)
                {
                    commandLine.add("-lib");
                    commandLine.add("C:/Windows/System32/rtPKCS11ECP.dll");
                }
                commandLine.add("-sign");
                commandLine.add(IN_FOLDER + PathXML.getText().trim());
                commandLine.add("-s");
                commandLine.add("gost2");
                commandLine.add("-a");
                commandLine.add(cert1);
                commandLine.add("-p");
                commandLine.add(password1);
                commandLine.add("-no_verify");

                System.out.println(command + lib + sign + sign1 + gost2012 + cert + cert1 + password + "****" + " -no_verify");

                String response = "";

                Process procCommand = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
                System.out.println(procCommand);

                BufferedReader reader
                        = new BufferedReader(new InputStreamReader(procCommand.getInputStream()));
                System.out.println(procCommand);

                String line;

                // Same collection rule as in proccesFile: read to end of output, no sooner than
                // one second, with non-empty lines concatenated.
                long end = System.currentTimeMillis() + 1000;

                while (System.currentTimeMillis() < end) {
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        if (!line.equals("")) {
                            response = response + line;
                        }

                    }
                }
                reader.close();

                procCommand.waitFor();

                // A different success text than in file mode; the .sig.zip.enc name used next is
                // the result the tool is expected to leave beside the staged XML.
                if (response.contains("Encrypt by gost: OK")) {

                    String fileIn = IN_FOLDER + PathXML.getText().trim() + ".sig.zip.enc";
                    String fileOut = OUT_FOLDER + PathXML.getText().trim() + ".sig.zip.enc";
                    // Identical to fileOut; passed to Explorer to highlight the copied result.
                    String fileShow = OUT_FOLDER + PathXML.getText().trim() + ".sig.zip.enc";

                    if (!Files.exists(new File(OUT_FOLDER).toPath(), LinkOption.NOFOLLOW_LINKS)){
                        try {
                            Files.createDirectory(new File(OUT_FOLDER).toPath());
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                        }
                    }

                    Files.copy(new File(fileIn).toPath(), new File(fileOut).toPath(), StandardCopyOption.REPLACE_EXISTING);

                    // Deletes the entire in folder, including any sign_files staging from file
                    // mode; the next choose step recreates it.
                    deleteDir(new File(IN_FOLDER));

                    JOptionPane.showMessageDialog(this, "Файл успешно зашифрован!");

                    String argument = "/select," + fileShow;
                    ProcessBuilder explorer = new ProcessBuilder("explorer.exe", argument);
                    Process proc = explorer.start();
                    proc.waitFor();
                } else {
                    // Shows only a generic message; the tool's output goes to the console for
                    // diagnosis.
                    JOptionPane.showMessageDialog(this, "Произошла ошибка.");
                    System.out.println(response);
                }

            } catch (InterruptedException | IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
            }
        }

    }

    /**
     * Deletes a tree depth first, because File.delete removes a directory only when it is already
     * empty. listFiles returns null for a plain file or a missing path, so those fall straight to
     * delete; a missing path simply makes delete return false.
     */
    private void deleteDir(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        // The boolean result is ignored, so an entry that cannot be deleted is left in place
        // without any error.
        file.delete();
    }

    private javax.swing.JLabel Copyright;
    /**
     * Holds the aliases from the last successful listing; its selected value becomes the -a
     * argument.
     */
    private javax.swing.JList<String> CertLists;
    /**
     * Holds only the staged file's name; both processing flows rebuild the full input and output
     * paths from it.
     */
    private javax.swing.JTextField PathXML;
    private javax.swing.JPasswordField PinCodeBox;
    private javax.swing.JButton ProccessBtn;
    private javax.swing.JButton RefreshCertsBtn;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JRadioButton declarationRadioBtn;
    private javax.swing.JRadioButton fileRadioBtn;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JButton openXMLBtn;

    /**
     * Installs Nimbus when it is available, keeping the default look and feel otherwise, then
     * builds the window and shows it on the event thread.
     */
    public static void main(String args[]) throws Exception {

        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                // Stops at the first installed look and feel named Nimbus; if none is found, the
                // default stays and nothing is logged.
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }

        // The constructor, including the Windows resource unpacking and the alias listing, runs on
        // the calling main thread; only setVisible is queued to the event thread.
        MainWindow mainWindow = new MainWindow();
        EventQueue.invokeLater(() -> {
            mainWindow.setVisible(true);
        });

    }

}
