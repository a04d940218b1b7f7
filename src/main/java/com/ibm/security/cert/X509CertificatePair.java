package com.ibm.security.cert;

import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A crossCertificatePair value, decoded from its DER encoding:
 * <pre>
 * CertificatePair ::= SEQUENCE {
 *     forward [0] EXPLICIT Certificate OPTIONAL,
 *     reverse [1] EXPLICIT Certificate OPTIONAL }
 * </pre>
 * The forward half is issued to the CA at whose entry the pair is stored, the reverse half by it.
 */
public class X509CertificatePair {

    private X509Certificate forward;

    private X509Certificate reverse;

    public X509CertificatePair(byte[] encoded) throws CertificateException {
        // The outer SEQUENCE must span the whole input; bytes after it are an error.
        int end = valueEnd(encoded, 0, encoded.length, 0x30);
        if (end != encoded.length)
            throw new CertificateException("trailing data after the certificate pair");
        int pos = contentStart(encoded, 0);
        // Both halves are optional but are taken only in this order: forward [0], then reverse
        // [1].
        if (pos < end && (encoded[pos] & 0xff) == 0xA0) {
            int halfEnd = valueEnd(encoded, pos, end, 0xA0);
            forward = certificate(encoded, contentStart(encoded, pos), halfEnd);
            pos = halfEnd;
        }
        if (pos < end && (encoded[pos] & 0xff) == 0xA1) {
            int halfEnd = valueEnd(encoded, pos, end, 0xA1);
            reverse = certificate(encoded, contentStart(encoded, pos), halfEnd);
            pos = halfEnd;
        }
        // Anything left, such as a [1] before a [0] or another tag, is an error.
        if (pos != end)
            throw new CertificateException("unexpected element in the certificate pair");
    }

    public X509Certificate getForward() {
        return forward;
    }

    public X509Certificate getReverse() {
        return reverse;
    }

    private static X509Certificate certificate(byte[] der, int start, int end)
        throws CertificateException
    {
        // The stream is bounded to this half, so parsing cannot run into the next one.
        return new X509CertImpl(new ByteArrayInputStream(der, start, end - start));
    }

    /**
     * Checks the tag of the DER value at start and returns where the value ends, which must be
     * no later than limit. Only the definite length forms of DER, up to three length bytes, are
     * taken.
     */
    private static int valueEnd(byte[] der, int start, int limit, int tag)
        throws CertificateException
    {
        if (start + 2 > limit || (der[start] & 0xff) != tag)
            throw new CertificateException("bad certificate pair encoding");
        int length = der[start + 1] & 0xff;
        int pos = start + 2;
        // 0x81 to 0x83 give the count of length bytes: 82 01 2C means 300 bytes of content
        // starting at start+4. Three bytes cap the length at 16777215, so the shift cannot
        // overflow an int.
        if (length > 0x80 && length <= 0x83) {
            int count = length - 0x80;
            if (pos + count > limit)
                throw new CertificateException("bad certificate pair encoding");
            length = 0;
            for (int i = 0; i < count; i++)
                length = (length << 8) | (der[pos++] & 0xff);
        } else if (length >= 0x80) {
            throw new CertificateException("bad certificate pair length");
        }
        // Compared as limit - pos so that a large length cannot overflow the sum.
        if (length > limit - pos)
            throw new CertificateException("certificate pair encoding is truncated");
        return pos + length;
    }

    private static int contentStart(byte[] der, int start) {
        // Does no checking: call it only where valueEnd has accepted the value at start.
        int length = der[start + 1] & 0xff;
        return start + 2 + (length > 0x80 ? length - 0x80 : 0);
    }
}
