package com.ibm.misc;

/**
 * Trace switch read from the java.security.debug system property, which lists options such as
 * "certpath" separated by commas, colons or spaces, or "all".
 */
public class Debug {

    private Debug() {
    }

    /**
     * Returns an instance when java.security.debug names the option or "all", else null.
     */
    public static Debug getInstance(String option) {
        // With the property unset there is no tracing, and the result is null.
        String value = System.getProperty("java.security.debug");
        if (value == null)
            return null;
        // Both sides are lowercased: with "CertPath,ocsp" set, getInstance("certpath") returns an
        // instance.
        for (String token : value.toLowerCase().split("[,:\\s]+")) {
            if (token.equals("all") || token.equals(option.toLowerCase()))
                return new Debug();
        }
        return null;
    }
}
