/*
 * Parses one CRL once, in the constructor, and then answers every X509CRL method by calling the
 * same method on that parsed CRL. As a result, encoding, signature checks and revocation tests all
 * come from the JDK's own parse. equals and hashCode are not overridden. X509CRL compares encoded
 * forms, so a wrapper equals an unwrapped CRL with the same bytes.
 */
package com.ibm.security.x509;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 CRL parsed from one DER encoding by the JDK's X.509 CertificateFactory, to which it
 * hands on.
 */
public class X509CRLImpl extends X509CRL {

    /**
     * Set once by the constructor and never replaced; each method below reads it.
     */
    private final X509CRL crl;

    /**
     * CertificateFactory.getInstance reports a missing X.509 factory as a CertificateException,
     * which is rewrapped here so the constructor throws only CRLException. A bad encoding already
     * arrives from generateCRL as a CRLException.
     */
    public X509CRLImpl(InputStream in) throws CRLException {
        try {
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        } catch (CertificateException e) {
            throw new CRLException(e);
        }
    }

    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // Checks the CRL's signature with the issuer's public key; a mismatch surfaces as
        // SignatureException.
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    public int getVersion() {
        return crl.getVersion();
    }

    /**
     * Unlike X509CertImpl.getIssuerDN, the issuer is returned as the wrapped CRL gives it, not as
     * an X500Name.
     */
    public Principal getIssuerDN() {
        return crl.getIssuerDN();
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber);
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        // Null when the CRL has no entries, as the example and the tests' revokedCounts allow for.
        return crl.getRevokedCertificates();
    }

    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    public byte[] getSignature() {
        return crl.getSignature();
    }

    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    public String toString() {
        return crl.toString();
    }

    public boolean isRevoked(Certificate cert) {
        // Answered from the wrapped CRL's entry list.
        return crl.isRevoked(cert);
    }

    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }
}
