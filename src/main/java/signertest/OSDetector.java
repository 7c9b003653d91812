/*
 * Classifies the running system by lower-casing the os.name property and testing substrings in a
 * fixed order, so the first match wins.
 */
package signertest;

import java.util.Locale;

/**
 * Tells the running operating system from the os.name property.
 */
public class OSDetector 
{

    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    public static OSType getOperatingSystemType() {
        // ENGLISH keeps lower-casing independent of the default locale; a missing property becomes
        // empty and ends as Other.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) {
            return OSType.Windows;
        } else if (os.contains("mac") || os.contains("darwin")) {
            return OSType.MacOS;
        } else if (os.contains("nux")) {
            return OSType.Linux;
        }
        return OSType.Other;
    }
}
