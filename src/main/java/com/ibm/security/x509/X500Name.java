package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, decoded by X500Principal. Both string forms name directory
 * entries, such as "CN=Example CA, O=Example, C=US".
 */
public class X500Name implements Principal {

    private final X500Principal principal;

    /**
     * principal must not be null, because getName and getRFC1779Name call it.
     */
    public X500Name(X500Principal principal) {
        this.principal = principal;
    }

    /**
     * Decodes a DER-encoded name; a bad encoding is an IOException.
     */
    public X500Name(byte[] der) throws IOException {
        // X500Principal rejects bad DER with IllegalArgumentException, which becomes the checked
        // IOException with the cause kept.
        try {
            this.principal = new X500Principal(der);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad X.500 name encoding", e);
        }
    }

    public String getName() {
        return principal.toString();
    }

    public String getRFC1779Name() {
        return principal.getName(X500Principal.RFC1779);
    }
}
