/*
 * Swing tests that build a MainWindow before each test, write the token file it reads, then drive
 * its buttons, radio buttons, file chooser and option panes, asserting the messages shown and the
 * files left in the in and out folders. The folder paths are computed once in setUpFolders, which
 * also installs the Signer.exe stub and the schema before any window exists. The helpers share the
 * window fixture and the per-test temporary folder. Tests that sign or encrypt first call
 * refreshCertificates, so that a certificate is selected. refreshWithToolOutput briefly replaces
 * the installed tool and always restores it.
 */
package signertest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.swing.timing.Pause.pause;
import static org.assertj.swing.timing.Timeout.timeout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JRadioButtonFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.assertj.swing.timing.Condition;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window under Xvfb. Surefire puts stubs/ first on PATH and points TOKEN_FILE at a
 * file that each test writes, holding a JaCarta token. On this system the program's Windows
 * separators become parts of file names beside target/, so the paths below are built the same
 * way.
 */
public class MainWindowTest 
{

    /**
     * A name the window accepts for a declaration; the variants below change only the prefix or
     * the second field, to trigger the name checks.
     */
    private static final String DECLARATION = "D1_1234567890_001_12345678_0123456789ABCDEF0123456789ABCDEF.xml";
    /**
     * A minimal document that the tests expect to pass the copied 1.xsd; the Other root used later
     * is expected to fail it.
     */
    private static final String VALID_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Файл/>";

    /**
     * Set once in setUpFolders and read by all tests; each ends in a backslash, so an appended
     * name joins directly to it.
     */
    private static String BASE_FOLDER;
    private static String IN_FOLDER;
    private static String OUT_FOLDER;

    /**
     * A fresh folder for each test, deleted afterwards, so files from write() do not carry over;
     * choose() opens the chooser there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recreated in setUp and released in tearDown; every helper acts through it.
     */
    private FrameFixture window;

    @BeforeClass
    public static void setUpFolders() throws Exception {
        // The parent of the location MainWindow was loaded from, e.g. target/classes gives target.
        String dirPath = new File(MainWindow.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        BASE_FOLDER = dirPath + "\\";
        IN_FOLDER = dirPath + "\\in\\";
        OUT_FOLDER = dirPath + "\\out\\";
        // Where the program calls Signer.exe and reads the schemas on a non-Windows system.
        installSigner();
        // Copied after the stub. A missing resource gives a null stream, which makes Files.copy
        // throw and fails class setup.
        try (InputStream xsd = MainWindow.class.getResourceAsStream("/signer/XSD/1.xsd")) {
            Files.copy(xsd, Paths.get(dirPath + "\\xsd\\1.xsd"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Rewritten before the window is built because some tests delete it; the tests expect the
        // first line to make the token JaCarta and the other lines to come back as aliases.
        Files.write(new File(System.getenv("TOKEN_FILE")).toPath(), Arrays.asList("JaCarta GOST 2.0", "Ivanov", "Petrov"), UTF_8);
        // GuiActionRunner builds the frame on the event dispatch thread.
        window = new FrameFixture(GuiActionRunner.execute(() -> new MainWindow()));
        window.show();
    }

    @After
    public void tearDown() {
        // Disposes the frame and releases the robot, so the next test gets its own frame.
        window.cleanUp();
    }

    @Test
    public void startShowsTitleAndJaCartaPin() {
        window.requireTitle("SignerGUI 1.0.20");
        // The PIN expected for the JaCarta token that setUp writes.
        field(JPasswordField.class).requireText("0987654321");
    }

    @Test
    public void modeSetsProcessButtonText() {
        radioButton("Файл").click();
        window.button(JButtonMatcher.withText("ПОДПИСАТЬ")).requireVisible();
        radioButton("Декларация").click();
        window.button(JButtonMatcher.withText("ЗАШИФРОВАТЬ")).requireVisible();
    }

    @Test
    public void refreshListsTokenAliases() throws Exception {
        refreshCertificates();
        assertThat(window.list().contents()).containsExactly("Ivanov", "Petrov");
        window.list().requireSelection("Ivanov");

        // Without the token file, the window is expected to show the no-token message and empty
        // the list.
        new File(System.getenv("TOKEN_FILE")).delete();
        window.button(JButtonMatcher.withText("ОБНОВИТЬ")).click();
        requireMessage("Не найден установленный токен!");
        window.list().requireItemCount(0);

        // An error code, other text or no output from the tool ends in one message.
        refreshWithToolOutput("{\"error\":\"5\",\"arrAlias\":[]}");
        refreshWithToolOutput("Error: token locked");
        refreshWithToolOutput("");
    }

    @Test
    public void declarationIsCheckedBeforeStaging() throws Exception {
        // Removed first, so that the final assertion shows this run staged the file.
        File staged = new File(IN_FOLDER + DECLARATION);
        staged.delete();

        choose(write("declaration.xml", VALID_XML));
        requireMessage("Имя файла имеет недопустимый формат!");
        // A rejected name leaves the path field empty.
        field(JTextField.class).requireText("");

        choose(write("X1_1234567890_001_12345678_0123456789ABCDEF0123456789ABCDEF.xml", VALID_XML));
        // A wrong prefix brings two messages in turn: the number warning, then the schema failure.
        requireMessage("Неправильно указан номер декларации! Попробуйте еще раз.");
        requireMessage("Файл не прошёл проверку xsd-схемой!");

        // Only R2 takes a 12-digit second field.
        choose(write("D1_123456789012_001_12345678_0123456789ABCDEF0123456789ABCDEF.xml", VALID_XML));
        requireMessage("Имя файла имеет недопустимый формат!");
        requireMessage("Файл не прошёл проверку xsd-схемой!");

        choose(write(DECLARATION, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Other/>"));
        // The text of the first pane is not checked; it is dismissed so that the schema message
        // can be asserted.
        window.optionPane(timeout(10000)).okButton().click();
        requireMessage("Файл не прошёл проверку xsd-схемой!");
        field(JTextField.class).requireText("");
        // A file that fails the schema must not be copied into in.
        assertThat(staged).doesNotExist();

        choose(write(DECLARATION, VALID_XML));
        field(JTextField.class).requireText(DECLARATION);
        assertThat(staged).hasContent(VALID_XML);
    }

    @Test
    public void fileIsStagedInSignFiles() throws Exception {
        // In file mode the copy goes under a sign_files subfolder of in.
        File staged = new File(IN_FOLDER + "\\sign_files\\" + "doc.txt");
        staged.delete();
        radioButton("Файл").click();
        choose(write("doc.txt", "text"));
        field(JTextField.class).requireText("doc.txt");
        assertThat(staged).hasContent("text");
    }

    @Test
    public void signCopiesSignatureToOut() throws Exception {
        File signature = new File(OUT_FOLDER + "\\sign_files\\" + "doc.txt.sig");
        signature.delete();
        radioButton("Файл").click();
        refreshCertificates();
        window.button(JButtonMatcher.withText("ПОДПИСАТЬ")).click();
        // Signing is refused when no file has been chosen, even though a certificate is selected.
        requireMessage("Заполните все поля и выберите сертификат!");

        choose(write("doc.txt", "text"));
        window.button(JButtonMatcher.withText("ПОДПИСАТЬ")).click();
        // The message includes OUT_FOLDER, so it matches only with the same backslash-joined path.
        requireMessage("Файл успешно подписан! (" + OUT_FOLDER + "sign_files\\doc.txt.sig)");
        assertThat(signature).exists();

        new File(System.getenv("TOKEN_FILE")).delete();
        window.button(JButtonMatcher.withText("ПОДПИСАТЬ")).click();
        // With the token gone, the tool's error text is expected in the message.
        requireMessage("Error: Token not found");
    }

    @Test
    public void encryptCopiesResultToOut() throws Exception {
        // Encrypting is expected to leave a .sig.zip.enc file directly in out.
        File result = new File(OUT_FOLDER + DECLARATION + ".sig.zip.enc");
        result.delete();
        refreshCertificates();
        choose(write(DECLARATION, VALID_XML));
        window.button(JButtonMatcher.withText("ЗАШИФРОВАТЬ")).click();
        requireMessage("Файл успешно зашифрован!");
        assertThat(result).exists();

        new File(System.getenv("TOKEN_FILE")).delete();
        window.button(JButtonMatcher.withText("ЗАШИФРОВАТЬ")).click();
        // An encryption failure shows only a generic message.
        requireMessage("Произошла ошибка.");
    }

    /**
     * COPY_ATTRIBUTES keeps the stub's permissions, including the executable bit; REPLACE_EXISTING
     * lets this undo the overwrite in refreshWithToolOutput.
     */
    private static void installSigner() throws Exception {
        Files.copy(Paths.get("stubs", "Signer.exe"), Paths.get(BASE_FOLDER + "\\Signer.exe"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private void refreshWithToolOutput(String output) throws Exception {
        // Replaces the tool with a script that prints output as given; the single quotes keep the
        // JSON's double quotes, so output must not contain a single quote.
        Files.write(Paths.get(BASE_FOLDER + "\\Signer.exe"), Arrays.asList("#!/bin/sh", "echo '" + output + "'"), UTF_8);
        try {
            window.button(JButtonMatcher.withText("ОБНОВИТЬ")).click();
            requireMessage("Произошла ошибка.");
        } finally {
            installSigner();
        }
    }

    private void refreshCertificates() {
        window.button(JButtonMatcher.withText("ОБНОВИТЬ")).click();
        // Waits up to ten seconds for exactly one selected alias, since the list may fill after
        // the click returns.
        pause(new Condition("first alias selected") {
            @Override
            public boolean test() {
                return window.list().selection().length == 1;
            }
        }, timeout(10000));
    }

    /**
     * Writes UTF-8 text under the given name in the temporary folder, replacing any earlier file
     * of that name.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(UTF_8));
        return file;
    }

    private void choose(File file) {
        window.button(JButtonMatcher.withText("ОБЗОР")).click();
        // The directory is set first so that selectFile can find the file; approve confirms the
        // choice.
        window.fileChooser(timeout(10000)).setCurrentDirectory(folder.getRoot()).selectFile(file).approve();
    }

    private void requireMessage(String message) {
        // Fails if no pane appears within ten seconds or its message differs; clicking OK closes
        // the pane before the next step.
        window.optionPane(timeout(10000)).requireMessage(message).okButton().click();
    }

    private JTextComponentFixture field(Class<? extends JTextField> type) {
        // Matches on the exact class, so JTextField skips the JPasswordField subclass and the
        // reverse.
        return window.textBox(new GenericTypeMatcher<JTextField>(JTextField.class) {
            @Override
            protected boolean isMatching(JTextField field) {
                return field.getClass() == type;
            }
        });
    }

    private JRadioButtonFixture radioButton(String text) {
        return window.radioButton(new GenericTypeMatcher<JRadioButton>(JRadioButton.class) {
            @Override
            protected boolean isMatching(JRadioButton button) {
                // Compares the whole label, so a button whose text only contains it does not
                // match.
                return text.equals(button.getText());
            }
        });
    }
}
