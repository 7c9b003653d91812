package signertest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Tells the vendor of the plugged-in USB token from the names of Windows' present devices.
 */
public class Keys 
{

    public enum KeyVendor {
        JACARTA, RUTOKEN
    }

    /**
     * Returns JACARTA when a device name contains "JaCarta", RUTOKEN otherwise and when the
     * device listing cannot run.
     */
    public static KeyVendor getVendorInsertedKey() {
        KeyVendor vendor = KeyVendor.RUTOKEN;
        try {
            Process pr = Runtime.getRuntime().exec(new String[] {"wmic", "path", "Win32_PnPEntity", "get", "Name"});
            // wmic waits on standard input until it closes, so without this the read loop below
            // could block.
            pr.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Any matching line decides; later lines never reset the vendor to RUTOKEN.
                if (line.contains("JaCarta")) {
                    vendor = KeyVendor.JACARTA;
                }
            }
            pr.waitFor();
        } catch (IOException | InterruptedException ex) {
            System.out.println(ex.getLocalizedMessage());
        }
        return vendor;
    }
}
