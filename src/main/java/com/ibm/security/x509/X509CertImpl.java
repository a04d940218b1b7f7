/*
 * Parses one certificate in the constructor and answers almost every X509Certificate method by
 * calling the same method on that parsed certificate. The one exception is getIssuerDN, which
 * turns the issuer into a new X500Name on each call so callers see the package's own name type.
 * Certificate.equals compares encoded forms, so a wrapper equals the plain certificate it was
 * parsed from. Validity, key and extension checks all come straight from the JDK's parse.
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
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate parsed from one DER encoding by the JDK's X.509 CertificateFactory, to
 * which it hands on. Its issuer is an X500Name.
 */
public class X509CertImpl extends X509Certificate {

    /**
     * The parsed certificate; every method except getIssuerDN returns its answer unchanged.
     */
    private final X509Certificate cert;

    /**
     * Both getInstance and generateCertificate throw CertificateException, so errors pass through
     * without rewrapping. The stream is read for one certificate only.
     */
    public X509CertImpl(InputStream in) throws CertificateException {
        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * A new X500Name is built per call from the issuer's X500Principal. Its getName is that
     * principal's toString form.
     */
    public Principal getIssuerDN() {
        return new X500Name(cert.getIssuerX500Principal());
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Compares the current time with notBefore and notAfter and throws the matching exception
        // when outside.
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Principal getSubjectDN() {
        // The subject, unlike the issuer, keeps the JDK's Principal type.
        return cert.getSubjectDN();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        // Returns -1 for a certificate that is not a CA, otherwise the path length limit, with
        // Integer.MAX_VALUE meaning no limit.
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        // The DER bytes the factory read; X509CertificatePairTest compares them with the input to
        // show a pair half survives decoding unchanged.
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // Throws SignatureException when the key did not sign this certificate.
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public String toString() {
        return cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}
