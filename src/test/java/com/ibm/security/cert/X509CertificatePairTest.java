/*
 * Wraps a real certificate from directory.ldif in crossCertificatePair encodings and checks that a
 * pair holding only the reverse half decodes to that certificate. It also checks that a truncated
 * pair and a pair with an unknown half are refused.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.unboundid.ldif.LDIFReader;

import java.security.cert.CertificateException;
import java.util.Arrays;

import org.junit.Test;

public class X509CertificatePairTest {

    /** A DER value with a two-byte length. */
    private static byte[] tlv(int tag, byte[] body) {
        // Four header bytes: the tag, 0x82 for a two-byte length, then that length, so bodies of
        // up to 65535 bytes fit.
        byte[] der = new byte[body.length + 4];
        der[0] = (byte) tag;
        der[1] = (byte) 0x82;
        der[2] = (byte) (body.length >> 8);
        der[3] = (byte) body.length;
        System.arraycopy(body, 0, der, 4, body.length);
        return der;
    }

    @Test
    public void decodesAPairWithOneHalfAndRejectsMalformedDer() throws Exception {
        LDIFReader ldif = new LDIFReader(getClass().getResourceAsStream("/directory.ldif"));
        byte[] cert = null;
        // Reads entries until one carries a cACertificate value.
        while (cert == null)
            cert = ldif.readEntry().getAttributeValueBytes("cACertificate");
        byte[] reverseOnly = tlv(0x30, tlv(0xA1, cert));
        byte[] unknownTag = tlv(0x30, tlv(0xA2, cert));

        X509CertificatePair pair = new X509CertificatePair(reverseOnly);
        assertNull(pair.getForward());
        assertArrayEquals(cert, pair.getReverse().getEncoded());
        assertThrows(CertificateException.class,
            () -> new X509CertificatePair(Arrays.copyOf(reverseOnly, reverseOnly.length - 1)));
        // Tag 0xA2 is neither 0xA0 nor 0xA1, so decoding stops before it and the leftover element
        // is refused.
        assertThrows(CertificateException.class, () -> new X509CertificatePair(unknownTag));
    }
}
