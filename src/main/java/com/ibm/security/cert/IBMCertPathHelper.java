package com.ibm.security.cert;

import com.ibm.security.x509.X500Name;

import java.security.cert.X509CertSelector;

import javax.security.auth.x500.X500Principal;

/**
 * Reads the name criteria of an X509CertSelector as X500Names.
 */
public class IBMCertPathHelper {

    private IBMCertPathHelper() {
    }

    /**
     * Returns the selector's subject criterion, or null where it is not set.
     */
    public static X500Name getSubject(X509CertSelector selector) {
        // The selector holds the criterion as an X500Principal, which is wrapped here.
        return toX500Name(selector.getSubject());
    }

    /**
     * Returns the selector's issuer criterion, or null where it is not set.
     */
    public static X500Name getIssuer(X509CertSelector selector) {
        return toX500Name(selector.getIssuer());
    }

    /**
     * Null stays null, so an unset criterion reads as null rather than as a name.
     */
    private static X500Name toX500Name(X500Principal principal) {
        return principal == null ? null : new X500Name(principal);
    }
}
