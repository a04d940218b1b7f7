/*
 * Opens an LDAP CertStore from the HOST, PORT and NAME arguments and runs three lookups in a fixed
 * order: certificates with NAME as subject, certificates with NAME as issuer, then CRLs issued by
 * NAME. Each found item is printed on one line. A CertStoreException from one lookup is printed
 * and the loop moves on, so the later lookups still run and the program still exits normally.
 */
import com.ibm.security.cert.LDAPCertStoreProvider;

import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Looks up, in the directory at HOST:PORT, the certificates whose subject is NAME, those that NAME
 * issued, and the CRLs that NAME issued. Run after the build:
 * java -cp target/classes examples/LDAPCertStoreExample.java HOST PORT NAME
 */
public class LDAPCertStoreExample {

    public static void main(String[] args) throws Exception {
        // "LDAP" is the key LDAPCertStoreProvider registers. Passing the provider object directly
        // means it need not be installed. A PORT that is not a number ends the run with a
        // NumberFormatException before any connection is made.
        CertStore store = CertStore.getInstance("LDAP",
            new LDAPCertStoreParameters(args[0], Integer.parseInt(args[1])), new LDAPCertStoreProvider());
        X500Principal name = new X500Principal(args[2]);
        X509CertSelector bySubject = new X509CertSelector();
        bySubject.setSubject(name);
        X509CertSelector byIssuer = new X509CertSelector();
        byIssuer.setIssuer(name);
        X509CRLSelector crlsByIssuer = new X509CRLSelector();
        crlsByIssuer.addIssuer(name);

        for (Object selector : List.of(bySubject, byIssuer, crlsByIssuer)) {
            try {
                // X509CertSelector is a CertSelector and X509CRLSelector a CRLSelector, so the
                // instanceof test sends each selector to the matching store method.
                Collection<?> found = selector instanceof CertSelector
                    ? store.getCertificates((CertSelector) selector)
                    : store.getCRLs((CRLSelector) selector);
                for (Object item : found) {
                    if (item instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) item;
                        System.out.println("certificate: subject " + cert.getSubjectX500Principal()
                            + "; issuer " + cert.getIssuerX500Principal());
                    } else {
                        X509CRL crl = (X509CRL) item;
                        // getRevokedCertificates returns null rather than an empty set when a CRL
                        // lists no entries, so such a CRL prints 0.
                        int revoked = crl.getRevokedCertificates() == null ? 0 : crl.getRevokedCertificates().size();
                        System.out.println("CRL: issuer " + crl.getIssuerX500Principal() + "; revoked entries " + revoked);
                    }
                }
            } catch (CertStoreException e) {
                System.out.println("lookup failed: " + e.getMessage());
            }
        }
    }
}
