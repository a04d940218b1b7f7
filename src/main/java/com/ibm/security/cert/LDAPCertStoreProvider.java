package com.ibm.security.cert;

import java.security.Provider;

/**
 * Registers LDAPCertStoreImpl as the CertStore type "LDAP", for
 * CertStore.getInstance("LDAP", new LDAPCertStoreParameters(host, port), provider).
 */
public class LDAPCertStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public LDAPCertStoreProvider() {
        super("LDAPCertStore", "1.0", "CertStore of X.509 certificates and CRLs in an LDAP directory");
        // The implementation is named as a string and loaded by the framework on getInstance, so a
        // rename or move of that class must be carried here.
        put("CertStore.LDAP", "com.ibm.security.cert.LDAPCertStoreImpl");
    }
}
