/*
 * Before each test, starts a fresh in-memory directory on loopback, loads it from directory.ldif
 * and opens a store; after each test, shuts the directory down. Lookups are checked as sets of
 * "subject by issuer" strings or revoked-entry counts, which identify the sample values without
 * comparing bytes. Beyond plain lookups, the tests cover the store's cache, recovery after a
 * protocol error or dropped connections, selectors the store refuses, and a run of the example in
 * a child JVM with tracing on. The answerProtocolError flag is shared between the test thread and
 * the server's search interceptor.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the store's jobs through CertStore.getInstance and the provider, against an in-memory
 * directory on loopback loaded with src/test/resources/directory.ldif.
 */
public class LDAPCertStoreTest {

    private static final String EXAMPLE_CA = "CN=Example CA, O=Example, C=US";
    private static final String OTHER_CA = "CN=Other CA, O=Example, C=US";
    private static final String ALICE = "CN=Alice, O=Example, C=US";
    /**
     * The numeric loopback address, used for both the listener and the store parameters so the two
     * meet on the same interface.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private InMemoryDirectoryServer server;
    private CertStore store;
    /**
     * Set by a test thread and cleared by the server thread; getAndSet(false) makes exactly one
     * search fail per set.
     */
    private final AtomicBoolean answerProtocolError = new AtomicBoolean();

    @Before
    public void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=US");
        // Port 0 lets the system pick a free port, which openStore later reads with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "loopback", InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                // Throwing here makes the server answer that one search with a protocol error
                // result instead of running it.
                if (answerProtocolError.getAndSet(false)) throw new LDAPException(ResultCode.PROTOCOL_ERROR);
            }
        });
        server = new InMemoryDirectoryServer(config);
        // Passing true clears any existing entries before the import.
        server.importFromLDIF(true, new LDIFReader(getClass().getResourceAsStream("/directory.ldif")));
        server.startListening();
        // Opened only after startListening, because the port is not known before.
        store = openStore();
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    /**
     * Each call builds a new store, which lets a test see the directory's current state instead of
     * values an earlier store already holds.
     */
    private CertStore openStore() throws Exception {
        return CertStore.getInstance("LDAP",
            new LDAPCertStoreParameters(HOST, server.getListenPort()), new LDAPCertStoreProvider());
    }

    /** The server serves each open connection on a thread of its own. */
    private static long openConnections() {
        // Counts such threads across the whole JVM, one per connection the server still serves.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread instanceof LDAPListenerClientConnection).count();
    }

    private static X509CertSelector selector(String subject, String issuer) {
        X509CertSelector selector = new X509CertSelector();
        // A null criterion leaves that name unchecked.
        selector.setSubject(subject == null ? null : new X500Principal(subject));
        selector.setIssuer(issuer == null ? null : new X500Principal(issuer));
        return selector;
    }

    /** Each certificate as "subject by issuer". */
    private static Set<String> names(Collection<? extends Certificate> certs) {
        return certs.stream().map(c -> (X509Certificate) c)
            .map(c -> c.getSubjectX500Principal() + " by " + c.getIssuerX500Principal())
            .collect(Collectors.toSet());
    }

    /** Each CRL as its number of revoked entries: the sample ARL has none, the CRL one. */
    private static Set<Integer> revokedCounts(Collection<? extends CRL> crls) {
        return crls.stream().map(c -> ((X509CRL) c).getRevokedCertificates())
            .map(r -> r == null ? 0 : r.size()).collect(Collectors.toSet());
    }

    private X509Certificate only(X509CertSelector selector) throws CertStoreException {
        Collection<? extends Certificate> certs = store.getCertificates(selector);
        assertEquals(1, certs.size());
        return (X509Certificate) certs.iterator().next();
    }

    @Test
    public void findsCertificatesBySubject() throws Exception {
        // EXAMPLE_CA appears as subject twice: self-signed, and cross-signed by OTHER_CA.
        assertEquals(Set.of(EXAMPLE_CA + " by " + EXAMPLE_CA, EXAMPLE_CA + " by " + OTHER_CA),
            names(store.getCertificates(selector(EXAMPLE_CA, null))));
        X509CertSelector endEntities = selector(ALICE, null);
        // -2 limits the match to end-entity certificates.
        endEntities.setBasicConstraints(-2);
        assertEquals(Set.of(ALICE + " by " + EXAMPLE_CA), names(store.getCertificates(endEntities)));
    }

    @Test
    public void findsCertificatesByIssuer() throws Exception {
        // EXAMPLE_CA issued two certificates: its own self-signed one and OTHER_CA's.
        assertEquals(Set.of(EXAMPLE_CA + " by " + EXAMPLE_CA, OTHER_CA + " by " + EXAMPLE_CA),
            names(store.getCertificates(selector(null, EXAMPLE_CA))));
    }

    @Test
    public void findsCRLsByIssuerNameInStringAndDerForm() throws Exception {
        X509CRLSelector byString = new X509CRLSelector();
        // The string form and the X500Principal form of the same issuer must both find the ARL,
        // with 0 entries, and the CRL, with 1; 736 expects the same count of 2.
        byString.setIssuerNames(List.of(EXAMPLE_CA));
        assertEquals(Set.of(0, 1), revokedCounts(store.getCRLs(byString)));
        X509CRLSelector byDer = new X509CRLSelector();
        byDer.addIssuer(new X500Principal(EXAMPLE_CA));
        assertEquals(2, store.getCRLs(byDer).size());
    }

    @Test
    public void findsCRLsForTheCertificateBeingChecked() throws Exception {
        // With an end-entity certificate being checked, only the CRL with one entry is expected,
        // and that entry is Alice's.
        X509Certificate alice = only(selector(ALICE, null));
        X509CRLSelector checking = new X509CRLSelector();
        checking.setCertificateChecking(alice);
        Collection<? extends CRL> crls = store.getCRLs(checking);
        assertEquals(Set.of(1), revokedCounts(crls));
        assertTrue(crls.iterator().next().isRevoked(alice));

        // OTHER_CA's certificate from EXAMPLE_CA is a CA certificate, so only the ARL, with no
        // entries, is expected.
        checking.setCertificateChecking(only(selector(OTHER_CA, EXAMPLE_CA)));
        assertEquals(Set.of(0), revokedCounts(store.getCRLs(checking)));

        // Without an ARL at the issuer, a CA certificate gets the CRLs.
        server.modify("cn=Example CA,o=Example,c=US",
            new Modification(ModificationType.DELETE, "authorityRevocationList;binary"));
        // A new store is used because the first may still hold the ARL; keepsValuesInTheStoreCache
        // shows the store keeps earlier results.
        assertEquals(Set.of(1), revokedCounts(openStore().getCRLs(checking)));
    }

    @Test
    public void keepsValuesInTheStoreCache() throws Exception {
        assertEquals(1, store.getCertificates(selector(ALICE, null)).size());
        // Removes Alice's only certificate from the directory.
        server.modify("cn=Alice,o=Example,c=US",
            new Modification(ModificationType.DELETE, "userCertificate;binary"));
        // The same store still answers with the certificate it found before, while 763 shows a new
        // store finds none.
        assertEquals(1, store.getCertificates(selector(ALICE, null)).size());
        assertTrue(openStore().getCertificates(selector(ALICE, null)).isEmpty());
    }

    @Test
    public void reconnectsAfterADroppedConnectionAndAnswersEmptyWhenTheServerIsGone() throws Exception {
        // a protocol error reaches the store as a CommunicationException on a connection still open
        answerProtocolError.set(true);
        // The first search fails with the injected error, yet a certificate comes back, so the
        // store must have asked again on another connection.
        assertEquals(1, store.getCertificates(selector(ALICE, null)).size());
        // Waits up to 50 × 100 ms = 5 s for the old connection's thread to end.
        for (int i = 0; i < 50 && openConnections() > 1; i++) Thread.sleep(100);
        assertEquals("the replaced connection is closed", 1, openConnections());
        // Drops every connection without notice, so the next lookup has to connect again.
        server.closeAllConnections(false);
        assertEquals(1, store.getCertificates(selector(ALICE, null)).size());
        server.shutDown(true);
        // Once the server is gone, the expected answer is an empty result, not an exception.
        // OTHER_CA has not been looked up in this test, unlike Alice, whose certificate the cache
        // could still supply.
        assertTrue(store.getCertificates(selector(OTHER_CA, null)).isEmpty());
    }

    @Test
    public void rejectsWhatItCannotLookUp() throws Exception {
        // Parameters of any type other than LDAPCertStoreParameters are refused when the store is
        // created.
        assertThrows(InvalidAlgorithmParameterException.class, () -> CertStore.getInstance("LDAP",
            new CollectionCertStoreParameters(), new LDAPCertStoreProvider()));
        assertThrows(CertStoreException.class, () -> store.getCertificates(new CertSelector() {
            public boolean match(Certificate cert) { return true; }
            public Object clone() { return this; }
        }));
        assertThrows(CertStoreException.class, () -> store.getCRLs(new CRLSelector() {
            public boolean match(CRL crl) { return true; }
            public Object clone() { return this; }
        }));
        // A selector with neither subject nor issuer is refused.
        assertThrows(CertStoreException.class, () -> store.getCertificates(new X509CertSelector()));
        X509CertSelector endEntitiesByIssuer = selector(null, EXAMPLE_CA);
        endEntitiesByIssuer.setBasicConstraints(-2);
        // Issuer combined with the end-entity limit is refused, though subject with the same limit
        // works in findsCertificatesBySubject.
        assertThrows(CertStoreException.class, () -> store.getCertificates(endEntitiesByIssuer));
        assertThrows(CertStoreException.class, () -> store.getCRLs(new X509CRLSelector()));
    }

    /** Runs the README's example with tracing on, against a directory holding a bad value. */
    @Test
    public void dropsAndTracesAValueThatDoesNotParse() throws Exception {
        // Adds a value that is not DER to Other CA's cACertificate, next to its valid certificate.
        server.modify("cn=Other CA,o=Example,c=US", new Modification(ModificationType.ADD,
            "cACertificate", "not a certificate".getBytes(StandardCharsets.US_ASCII)));
        // Launches the example as a source file with the running JVM's java binary. The
        // target/classes path is relative, so the test must run from the project root. The
        // certpath option turns on the trace the assertions read.
        Process example = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.security.debug=certpath",
            "-cp", "target/classes", "examples/LDAPCertStoreExample.java",
            HOST, String.valueOf(server.getListenPort()), OTHER_CA).redirectErrorStream(true).start();
        String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 shows the bad value did not make any lookup fail.
        assertEquals(output, 0, example.waitFor());
        assertTrue(output, output.contains("CERTPATH: receive bad cert data"));
        // The first line of HexDumpEncoder's dump of the 17 bad bytes: offset, 16 bytes in hex,
        // then their printable characters; the 17th byte falls on a second line.
        assertTrue(output, output.contains("0000: 6E 6F 74 20 61 20 63 65 72 74 69 66 69 63 61 74  not a certificat"));
        // Other CA's valid self-signed certificate is still printed beside the dropped value.
        assertTrue(output, output.contains("certificate: subject " + OTHER_CA + "; issuer " + OTHER_CA));
    }
}
