package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivilegedAction;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateException;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPCertStoreImpl extends CertStoreSpi {

    private static final String USER_CERT = "userCertificate";

    private static final String CA_CERT = "cACertificate";

    private static final String CROSS_CERT = "crossCertificatePair";

    private static final String CRL = "certificateRevocationList";

    private static final String ARL = "authorityRevocationList";

    private static final String DELTA_CRL = "deltaRevocationList";

    /**
     * The ;binary ids are the same attributes with the LDAP binary transfer option. Both forms are
     * requested because a directory may return values under either id, and the results are merged.
     */
    private static final String USER_CERT_BIN = "userCertificate;binary";

    private static final String CA_CERT_BIN = "cACertificate;binary";

    private static final String CROSS_CERT_BIN = "crossCertificatePair;binary";

    private static final String CRL_BIN = "certificateRevocationList;binary";

    private static final String ARL_BIN = "authorityRevocationList;binary";

    private static final String DELTA_CRL_BIN =
        "deltaRevocationList;binary";

    private static final Attributes EMPTY_ATTRIBUTES =
        new BasicAttributes();
    private static final byte[][] EMPTY_VALUES = new byte[0][];

    private static final int DEFAULT_CACHE_SIZE = 750;
    private static final int DEFAULT_CACHE_LIFETIME = 30;
    /**
     * Set once in the static block from PROP_LIFETIME. A non-numeric value gives 30, and the
     * constructor passes values of 0 or less to MemoryCache as 0.
     */
    private static int LIFETIME;
    private static final String PROP_LIFETIME =
        "ibm.security.certpath.ldap.cache.lifetime";

    private DirContext ctx;

    /*
     * This field records the number of consecutive failed attempts to
     * run the "ctx.getAttributes()" method in the "LDAPRequest.getValues()"
     * method.  Once this counter reaches the
     * MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS value (below) we will
     * no longer make any further attempts to re-run the "ctx.getAttributes()"
     * method and we will simply return empty values.
     */
    private int consecutiveFailedGetAttributeAttemptsCounter = 0;

    /*
     * This field defines the maximum number of consecutive failed attempts
     * to call the "ctx.getAttributes()" method in "LDAPCertStoreImpl.java".
     * Once we reach this number, we give up and don't make any further
     * attempts after that, simply returning empty values.  This is designed
     * to avoid looping repeatedly in the code in the "getValues()" method
     * (below) to retry the "ctx.getAttributes()" method.
     */
    private static final int MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS = 2;

    /*
     * This field saves the LDAPCertStoreParameters used to initialize this
     * object.  That is, the parameters of the LDAP server used by the
     * underlying "ctx" DirContext object when it was last initialized.
     * We record them so that we can re-initialize "ctx" if the state of
     * "ctx" gets corrupted and we have to get a whole new one.
     */
    LDAPCertStoreParameters savedLDAPCertStoreParameters = null;

    private boolean prefetchCRLs = false;

    private final MemoryCache valueCache;

    private static final Debug debug = Debug.getInstance("certpath");

    static {
        // Read in a privileged block so the lookup does not depend on the permissions of the code
        // that first loads this class.
        String value = (String)AccessController.doPrivileged(
                                new PrivilegedAction() {
            public Object run() {
                return System.getProperty(PROP_LIFETIME);
            }
        });
        // get the cache lifetime
        if (value != null) {
            try {
                // the property may hold a value that is not a number
                LIFETIME = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // just set the default value
                LIFETIME = DEFAULT_CACHE_LIFETIME;
            }
        } else {
            // use the default value
            LIFETIME = DEFAULT_CACHE_LIFETIME;
        }

    }

    public LDAPCertStoreImpl(CertStoreParameters params)
        throws InvalidAlgorithmParameterException {
        super(params);
        if (!(params instanceof LDAPCertStoreParameters))
            throw new
                InvalidAlgorithmParameterException("parameters must be " +
                                                   "LDAPCertStoreParameters");
        init((LDAPCertStoreParameters) params);

        // Keeps a non-positive lifetime from the property out of the cache as anything but 0.
        if (LIFETIME <= 0)
            this.valueCache = new MemoryCache(DEFAULT_CACHE_SIZE, 0);
        else
            this.valueCache = new MemoryCache(DEFAULT_CACHE_SIZE, LIFETIME);
    }

    public void init(LDAPCertStoreParameters params)
            throws InvalidAlgorithmParameterException
    {
        Properties properties = new Properties();
        String serverName = null;
        String url = "ldap://";
        int portNumber = -1;

        // Save the LDAPCertStoreParameters being used to initialize the
        // "ctx" DirContext object so that we can re-initialize it again if
        // necessary as an error recovery strategy
        savedLDAPCertStoreParameters = params;

        if (debug != null)
        {
            System.out.println("CERTPATH: LDAPCertStoreImpl.java:  init():  " +
                               "Saving the LDAPCertStoreParameters used to " +
                               "initialize.");
            System.out.println("                                            "
             + "consecutiveFailedGetAttributeAttemptsCounter     = "
             + this.consecutiveFailedGetAttributeAttemptsCounter);
            System.out.println("                                            "
             + "MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS = "
             + MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS);
        }

        try {
            properties.put(Context.INITIAL_CONTEXT_FACTORY,
                           "com.sun.jndi.ldap.LdapCtxFactory");
            properties.put(Context.URL_PKG_PREFIXES,
                           "com.sun.jndi.ldap");
            if (!(params instanceof LDAPCertStoreParameters)) {
                throw new InvalidAlgorithmParameterException();
            }
            serverName = params.getServerName();
            portNumber = params.getPort();
            if (serverName == null || portNumber < 0)
                throw new InvalidAlgorithmParameterException();
            url += (serverName + ":" + portNumber);
            properties.put(Context.PROVIDER_URL, url);

            // ctx is assigned only if construction succeeds; on failure the previous context stays
            // in place. Once replaced, the previous context is closed to release its connection.
            DirContext previousCtx = ctx;
            ctx = new InitialDirContext(properties);
            if (previousCtx != null) {
                try {
                    previousCtx.close();
                } catch (NamingException e) {
                    // the new context is in place; a failed close leaves nothing to undo
                }
            }
        } catch (NamingException ne) {
            InvalidAlgorithmParameterException iape =
                new InvalidAlgorithmParameterException(ne.getMessage());
            iape.initCause(ne);
            throw iape;
        } catch (InvalidAlgorithmParameterException iape) {
            InvalidAlgorithmParameterException iape2 =
                new InvalidAlgorithmParameterException(iape.getMessage());
            iape2.initCause(iape);
            throw iape2;
        }

    }

    /**
     * Values that do not parse as X.509 certificates are dropped, and only debug output records
     * them. An empty attribute returns the immutable empty list, which callers only pass to
     * addAll.
     */
    private Collection getCertificates(LDAPRequest request, String attrId,
                                       CertSelector selector)
        throws CertStoreException
    {
        byte [][] values;
        try {
            values = request.getValues(attrId);
        } catch (NamingException e) {
            throw new CertStoreException(e);
        }

        int length = values.length;
        if (length == 0)
            return Collections.EMPTY_LIST;

        List list = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            ByteArrayInputStream in = new ByteArrayInputStream(values[i]);
            X509CertImpl c;
            try {
                c = new X509CertImpl(in);
                if (selector.match(c)) {
                    if (debug != null)
                        System.out.println("CERTPATH: found a matched cert");
                    list.add(c);
                }
            } catch (CertificateException e) {
                if (debug != null) {
                    System.out.println("CERTPATH: receive bad cert data ");
                    HexDumpEncoder enc = new HexDumpEncoder();
                    System.out.println("[ " + enc.encodeBuffer(values[i]) + " ]");
                }
            }
        }
        return list;
    }

    /**
     * Returns every parsable pair unfiltered; selection happens in getMatchingCrossCerts.
     */
    private Collection getCertPairs(LDAPRequest request, String attrId)
        throws CertStoreException
    {
        byte [][] values;
        try {
            values = request.getValues(attrId);
        } catch (NamingException e) {
            throw new CertStoreException(e);
        }

        int length = values.length;
        if (length == 0)
            return Collections.EMPTY_LIST;

        List list = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            X509CertificatePair c;
            try {
                c = new X509CertificatePair(values[i]);
                list.add(c);
            } catch (CertificateException e) {
                if (debug != null) {
                    System.out.println("CERTPATH: receive bad certificate " +
                        "pair data ");
                    HexDumpEncoder enc = new HexDumpEncoder();
                    System.out.println("[ " + enc.encodeBuffer(values[i]) + " ]");
                }
            }
        }
        return list;
   }

    /**
     * A null selector turns off that half of each pair, and null halves are skipped.
     */
    private Collection getMatchingCrossCerts(LDAPRequest request,
                                             CertSelector forwardSelector,
                                             CertSelector reverseSelector)
       throws CertStoreException
    {
        Collection pairs = new ArrayList(getCertPairs(request, CROSS_CERT));
        pairs.addAll(getCertPairs(request, CROSS_CERT_BIN));

        // Test each X509CertificatePair against forward and reverse selectors
        ArrayList matchingCerts = new ArrayList();
        X509CertificatePair pair;
        X509Certificate crossCer, cer;
        Iterator pairsIterator = pairs.iterator();
        while (pairsIterator.hasNext()) {
            pair = (X509CertificatePair)pairsIterator.next();
            if (forwardSelector != null) {
                crossCer = pair.getForward();
                if ((crossCer != null) && (forwardSelector.match(crossCer)))
                    matchingCerts.add(crossCer);
            }
            if (reverseSelector != null) {
                cer = pair.getReverse();
                if ((cer != null) && (reverseSelector.match(cer)))
                    matchingCerts.add(cer);
            }
        }

        return matchingCerts;
    }

    /**
     * ctx, the failure counter and prefetchCRLs all change during lookups, so engine calls on one
     * store run one at a time.
     */
    public synchronized Collection engineGetCertificates(CertSelector cs)
        throws CertStoreException
    {
        X509CertSelector xcs = null;
        // A null selector has no subject or issuer, so it ends in the "need subject or issuer"
        // exception below.
        if (cs == null)
            cs = new X509CertSelector();
        if (!(cs instanceof X509CertSelector)) {
            throw new CertStoreException("LDAPCertStore needs an " +
                                         "X509CertSelector to find certs");
        }
        xcs = (X509CertSelector)cs;

        // A set, because the plain and ;binary forms, and the subject and issuer entries, can
        // return the same certificate.
        Collection certs = new HashSet();
        X500Name xsubject = IBMCertPathHelper.getSubject(xcs);
        X500Name xissuer = IBMCertPathHelper.getIssuer(xcs);
        String subjectName = null;
        if (xsubject != null)
            subjectName = xsubject.getRFC1779Name();
        String issuerName = null;
        if (xissuer != null)
            issuerName = xissuer.getRFC1779Name();
        // In X509CertSelector, -1 matches any certificate, -2 only end-entity certificates, and n
        // >= 0 only CA certificates with path length at least n. So "> -2" means a CA may match
        // and "< 0" means an end-entity may match; -1 takes both branches.
        int basicConstraints = xcs.getBasicConstraints();

        LDAPRequest request;
        if (subjectName != null) {
            // All attributes are read together on the first getValues call, so every one must be
            // added before the lookups below.
            request = new LDAPRequest(subjectName);
            // IFF target cert could be a CA cert, get CA certificates, Cross certificates
            // and ARLs
            if (basicConstraints > -2) {
                request.addRequestedAttribute(CROSS_CERT);
                request.addRequestedAttribute(CROSS_CERT_BIN);
                request.addRequestedAttribute(CA_CERT);
                request.addRequestedAttribute(CA_CERT_BIN);
                request.addRequestedAttribute(ARL);
                request.addRequestedAttribute(ARL_BIN);
                // Requested here only so that a later engineGetCRLs for this entry finds them in
                // the cache.
                if (prefetchCRLs) {
                    request.addRequestedAttribute(CRL);
                    request.addRequestedAttribute(CRL_BIN);
                }
            }

            // IFF target cert could be an EE cert, get EE certificates
            if (basicConstraints < 0) {
                request.addRequestedAttribute(USER_CERT);
                request.addRequestedAttribute(USER_CERT_BIN);
            }

            // In an X.509 cross pair, the forward half at an entry is a certificate issued to that
            // entry, so only the forward selector is applied at the subject's entry.
            if (basicConstraints > -2) {
                // Add the matching cross certificates to the result
                certs.addAll(getMatchingCrossCerts(request, xcs, null));
                // Add the matching CA certificates to the result
                certs.addAll(getCertificates(request, CA_CERT, xcs));
                certs.addAll(getCertificates(request, CA_CERT_BIN, xcs));
            }
            if (basicConstraints < 0) {
                // Add the matching user certificates to the result
                certs.addAll(getCertificates(request, USER_CERT, xcs));
                certs.addAll(getCertificates(request, USER_CERT_BIN, xcs));
            }
        } else {
            if (debug != null) {
                System.out.println("CERTPATH: LDAP type certstore, subject is null");
            }
            // With -2 only end-entity certificates can match, and they are looked up only at the
            // subject's entry.
            if (basicConstraints == -2) {
                throw new CertStoreException("need subject to find EE certs");
            } else if (issuerName == null) {
                throw new CertStoreException("need subject or issuer to find certs");
            }
        }

        if (issuerName != null && basicConstraints > -2) {
            // At the issuer's entry, matches come from its CA certificates and from the reverse
            // halves of its cross pairs, which are certificates issued by that CA. End-entity
            // attributes are not requested here.
            request = new LDAPRequest(issuerName);
            request.addRequestedAttribute(CROSS_CERT);
            request.addRequestedAttribute(CROSS_CERT_BIN);
            request.addRequestedAttribute(CA_CERT);
            request.addRequestedAttribute(CA_CERT_BIN);
            request.addRequestedAttribute(ARL);
            request.addRequestedAttribute(ARL_BIN);
            if (prefetchCRLs) {
                 request.addRequestedAttribute(CRL);
                 request.addRequestedAttribute(CRL_BIN);
            }

            // Add the matching cross certificates to the result
            certs.addAll(getMatchingCrossCerts(request, null, xcs));
            // Add the matching CA certificates to the result
            certs.addAll(getCertificates(request, CA_CERT, xcs));
            certs.addAll(getCertificates(request, CA_CERT_BIN, xcs));
        }

        if (debug != null) {
            System.out.println("CERTPATH: LDAP type certstore returning " + "certs size="
                    + certs.size());
        }
        return certs;
    }

    /**
     * CRL values that fail to parse are dropped, and only debug output records them.
     */
    private Collection getCRLs(LDAPRequest request, String attrId, CRLSelector cs)
        throws CertStoreException
    {
        byte [][] values;
        try {
            values = request.getValues(attrId);
        } catch (NamingException e) {
            throw new CertStoreException(e);
        }

        int length = values.length;
        if (length == 0)
            return Collections.EMPTY_LIST;

        List list = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            X509CRLImpl c;
            try {
                c = new X509CRLImpl(new ByteArrayInputStream(values[i]));
                if (cs.match(c)) list.add(c);
            } catch (CRLException e) {
                if (debug != null) {
                    System.out.println("CERTPATH: receive bad CRL data ");
                    HexDumpEncoder enc = new HexDumpEncoder();
                    System.out.println("[ " + enc.encodeBuffer(values[i]) + " ]");
                }
             }
        }
        return list;
    }

    /**
     * Synchronized for the same shared state as engineGetCertificates.
     */
    public synchronized Collection engineGetCRLs(CRLSelector cs)
        throws CertStoreException
    {
        if (debug != null) {
            System.out.println("CERTPATH: selector used to retrieve CRLs from" + " LDAP CertStore: " + cs);
        }
        // A null selector becomes an empty X509CRLSelector. It has neither a certificate nor
        // issuer names, so it ends in the exception below.
        if (cs == null)
            cs = new X509CRLSelector();
        if (!(cs instanceof X509CRLSelector))
            throw new CertStoreException("need X509CRLSelector to find CRLs");
        X509CRLSelector xcs = (X509CRLSelector)cs;

        HashSet crls = new HashSet();
        Object object;
        Collection issuerConversions = new HashSet();
        X509Certificate cert = xcs.getCertificateChecking();
        if (cert != null) {
            // For X509CertImpl the issuer is used in its own X500Name string form; other
            // implementations use the RFC 2253 form.
            if (cert instanceof X509CertImpl)
                issuerConversions.add(((X500Name)cert.getIssuerDN()).getName());
            else
                issuerConversions.add(
                    cert.getIssuerX500Principal().getName("RFC2253"));
        } else {
            Collection issuerNames = xcs.getIssuerNames();
            if (null == issuerNames)
                throw new CertStoreException("need issuerNames or " +
                                             "certChecking to find CRLs");
            else
                issuerConversions = issuerNames;
        }

        String issuer;
        for (Iterator it = issuerConversions.iterator(); it.hasNext(); ) {
            object = it.next();
            // Issuer names from the selector may be DER-encoded bytes or strings. A byte form that
            // cannot be parsed is skipped for that name only.
            if (object instanceof byte[]) {
                byte [] issuerNameInByte = (byte[])object;
                try
                {
                    issuer = new X500Name(issuerNameInByte).getName();
                } catch (IOException e) {
                    if (debug != null) {
                        System.out.println("CERTPATH: non fatal error " +
                                           "happens while getting CRLs from " +
                                           "LDAP CertStore "+e);
                    }
                    continue;
                }
            }
            else {
                issuer = (String)object;
            }

            LDAPRequest request;
            Collection ARLs = Collections.EMPTY_LIST;
            boolean NoARL = true;

            /* Retrieve ARLs unless the certificate being checked is an end-entity certificate. */
            if ((cert == null) || (cert.getBasicConstraints() != -1)) {
                request = new LDAPRequest(issuer);
                request.addRequestedAttribute(CROSS_CERT);
                request.addRequestedAttribute(CROSS_CERT_BIN);
                request.addRequestedAttribute(CA_CERT);
                request.addRequestedAttribute(CA_CERT_BIN);
                request.addRequestedAttribute(ARL);
                request.addRequestedAttribute(ARL_BIN);
                if (prefetchCRLs) {
                    request.addRequestedAttribute(CRL);
                    request.addRequestedAttribute(CRL_BIN);
                }

                // Collect the matching ARLs
                try {
                    ARLs = getCRLs(request, ARL, xcs);
                    if (!ARLs.isEmpty()) {
                       crls.addAll(ARLs);
                       NoARL = false;
                    }
                    ARLs = getCRLs(request, ARL_BIN, xcs);
                    if (!ARLs.isEmpty()) {
                       crls.addAll(ARLs);
                       NoARL = false;
                    }

                    // Once an issuer entry yields no ARL, every later CA-style request from this
                    // store also asks for CRL attributes; nothing in this class clears the flag.
                    if (NoARL)
                       prefetchCRLs = true;
                }
                catch (CertStoreException e)
                {
                    // A failed ARL read leaves NoARL true, so CRLs are still tried below.
                    if (debug != null) {
                       System.out.println("CERTPATH: error getting" +
                                           " CRLs from LDAP CertStore "+e);
                       e.printStackTrace();
                    }
                }
            }

            /* Retrieve CRLs if no certificate is being checked, or if the
             * ARL retrieval above didn't find any ARLs. */
            if (NoARL || (cert == null)) {  
               request = new LDAPRequest(issuer);
               request.addRequestedAttribute(CRL);
               request.addRequestedAttribute(CRL_BIN);
               crls.addAll(getCRLs(request, CRL, xcs));
               crls.addAll(getCRLs(request, CRL_BIN, xcs));
            }
        }
        return crls;
    }

    /**
     * One directory entry's lookup. The attribute list is fixed before the first getValues; after
     * that, attrs holds the server's answer and valueMap holds the per-attribute arrays.
     */
    private class LDAPRequest {
        private final String name;
        private Map valueMap;
        private final ArrayList requestedAttributes; // List<String>
        private Attributes attrs;

        LDAPRequest(String name) {
            this.name = name;
            this.requestedAttributes = new ArrayList(5);
        }

        String getName() {
            return name;
        }

        void addRequestedAttribute(String attrId) {
            // The first getValues call creates valueMap, so every attribute must be added before
            // the first lookup.
            if (valueMap != null)
                throw new IllegalStateException("Request already sent");
            requestedAttributes.add(attrId);
        }

        byte[][] getValues(String attrId) throws NamingException {

            // This method first looks up the specified attribute in the
            // valueCache.  If the attribute is not found in the valueCache,
            // the DirContext is read for the attribute and the attribute is
            // put into the valueCache before it is returned.
            //
            // A request is considered to be 'pending' if the Attributes
            // have not been read from the DirContext (attrs == null) regardless
            // of whether the Attributes may exist in the valueCache.  If this
            // request is 'pending,' then all requested attributes are copied
            // to the valueCache since it is a "perceived" waste of time to
            // keep track of which attributes have already existed in the
            // valueCache then only copy the attributes that are not in the
            // valueCache.
            //
            // The attributes of this request that have been fetched from the
            // DirContext are copied into the valueMap and are returned from
            // this method if they match the requested attribute id.

            String nameAttrId = new StringBuffer().append(name).append(attrId).toString();
            /* Check if this value in the cache or not */
            // The cache key is the entry name followed directly by the attribute id, with no
            // separator. For example, "CN=A,C=US" and "cACertificate" give
            // "CN=A,C=UScACertificate". The same key form is used when storing below.
            byte[][] finalValue = (byte [][])valueCache.get(nameAttrId);

            // A cached EMPTY_VALUES is non-null, so attributes known to be absent are also
            // answered here without another LDAP read.
            if (finalValue != null) {
                if (debug != null) {
                   System.out.println("CERTPATH: got matched values from LDAP CertStore cache, key=" + nameAttrId);
                }
                return finalValue;
            }

            if (valueMap != null) {
                finalValue = (byte [][])valueMap.get(attrId);
            } else {
                valueMap = new HashMap(5);
            }

            if (finalValue != null) {
                if (debug != null) {
                    System.out.println("CERTPATH: got values from LDAP CertStore local memory");
                }
                return finalValue;
            }

            // Read the Attributes from the DirContext for this request
            // if they haven't already been read
            if (attrs == null) {
                String[] attrArray = new String[requestedAttributes.size()];
                requestedAttributes.toArray(attrArray);

                boolean retryGetAttributes = true;  // See comment below

                // This while loop is necessary to handle cases where
                // a CommunicationException is thrown, for example because
                // the LDAP server dropped the established connection due
                // to inactivity.  When the ctx.getAttributes() call fails
                // with this CommunicationException, we re-initialize
                // the LDAPCertStoreImpl object by calling "init(...)"
                // again using the saved "savedLDAPCertStoreParameters"
                // (see below), and then automatically try to perform
                // the same ctx.getAttributes() call again, since the
                // fact that it failed may be a result of some problem
                // with the socket connection to the LDAP server that
                // will be "repaired" in the DirContext when we re-
                // initialize LDAPCertStoreImpl
                //
                // But to prevent an infinite loop in the case where
                // the ctx.getAttributes() call always fails, we put
                // a limit of two attempts on this whole process,
                // incrementing the "consecutiveFailedGetAttribute
                // Attempts" counter each time ctx.getAttributes()
                // fails, and resetting it to zero whenever it finally
                // succeeds.  If the limit is reached, we simply return
                // empty values.  Otherwise the "retryGetAttributes"
                // variable will be set to false and we will continue
                // normally with processing.
                while(retryGetAttributes) {
                    if (debug != null)
                        {
                        System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  Entering getAttributes() retry loop");
                        }
                    try {
                        // ctx is read afresh on each pass, so a retry after init uses the rebuilt
                        // context.
                        attrs = ctx.getAttributes(name, attrArray);
                        retryGetAttributes = false; // This will cause the while() loop to exit

                        // Reset the consecutiveFailedGetAttributeAttempts counter to
                        // zero, regardless of whether it's already set to zero or not.
                        consecutiveFailedGetAttributeAttemptsCounter = 0;

                        if (debug != null) {
                            System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  The " +
                                               "getAttributes() call succeeded.");
                            System.out.println("                                                 Setting " +
                                               "consecutiveFailedGetAttributeAttemptsCounter = 0");
                            System.out.println("                                                 Setting " +
                                               "communicationExceptionOccurred = false");
                        }

                    } catch (CommunicationException ce) {
                        if (debug != null) {
                            System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  The " +
                                               "getAttributes() call failed with the following " +
                                               "CommunicationException.");
                            System.out.println("          This may be due to the LDAP server dropping the " +
                                               "connection due to inactivity.");
                            System.out.println(ce.toString());
                            ce.printStackTrace();
                        }
                        retryGetAttributes = true;  // If the getAttributes() call throws this CommunicationException,
                                                    // we will re-initialize (i.e. re-construct) the underlying DirContext
                                                    // object referenced by "ctx" and retry the same getAttributes()
                                                    // call again.  Once the limit of attempts is reached, we will give
                                                    // up and simply return empty values.


                        // Increment the consecutiveFailedGetAttributeAttempts counter since the most recent call to
                        // the getAttributes() method failed with a CommunicationException.  If it fails numerous
                        // times and keeps throwing the same CommunicationException, we will eventually reach the
                        // MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS value below and we'll give up instead
                        // of continuing to retry it, avoiding a potential "infinite loop."
                        consecutiveFailedGetAttributeAttemptsCounter++;
                        if (debug != null)
                            System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  Setting " +
                                               "consecutiveFailedGetAttributeAttemptsCounter = " +
                                               consecutiveFailedGetAttributeAttemptsCounter);

                        if (debug != null)
                            System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  Setting " +
                                               "communicationExceptionOccurred = true");

                        // With a limit of 2, the first CommunicationException (counter 1) rebuilds
                        // the context and retries once, and the second (counter 2) gives up. The
                        // counter belongs to the store, not the request, and only a successful
                        // read resets it. So after a give-up, the next CommunicationException in
                        // any later request returns empty at once, without rebuilding.
                        if (consecutiveFailedGetAttributeAttemptsCounter < MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS) {
                            if (debug != null) {
                                System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  We have " +
                                                   "not yet exceeded the " +
                                                   "MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE_ATTEMPTS ");
                            }

                            // Attempt to re-initialize the LDAPCertStore object using the same
                            // LDAPCertStoreParameters which were previously used to initialize
                            // it initially.  This will cause the underlying "ctx" DirContext
                            // object to be re-constructed and re-initialized as well (i.e.
                            // the entire thing, including the underlying socket connection to
                            // the LDAP server).
                            //
                            try {
                                if (debug != null)
                                    System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  " +
                                                       "Attempting to re-initialize this " +
                                                       "LDAPCertStore object (and the " +
                                                       "DirContext).");

                                // ctx is replaced only if a new InitialDirContext is built. If
                                // init throws, the exception is swallowed and the loop calls
                                // getAttributes again on the old context; a further failure there
                                // counts toward the limit.
                                init(savedLDAPCertStoreParameters);

                                if (debug != null)
                                    System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  " +
                                                       "Re-initialization succeeded following " +
                                                       "the CommunicationException");
                            } catch (Exception e) {
                                if (debug != null) {
                                    System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  " +
                                                       "Re-initialization failed.  The following exception " +
                                                       "was thrown:");
                                    System.out.println(e.toString());
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (debug != null) {
                                System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  We have " +
                                                   "exceeded the MAXIMUM_CONSECUTIVE_FAILED_GETATTRIBUTE" +
                                                   "_ATTEMPTS!!");
                                System.out.println("                                                 Giving " +
                                                   "up and returning null attributes (same as original " +
                                                   "implementation)");
                            }

                            // Leaving attrs null keeps the request pending and caches nothing, so
                            // a later getValues on the same request asks the server again.
                            attrs = null;
                            return EMPTY_VALUES;
                        }

                    } catch (NamingException ne) {
                        if (debug != null) {
                            System.out.println("CERTPATH: failed to get attrs of LDAP context");
                            ne.printStackTrace();
                        }

                        // Return empty values for this particular
                        // getAttributes() call that failed.
                        attrs = null;
                        // Any other naming error is not retried and leaves the failure counter
                        // unchanged.
                        return EMPTY_VALUES;
                    }
                }  // end of "while(retryGetAttributes)" loop

                if (debug != null) {
                    System.out.println("CERTPATH: LDAPCertStoreImpl.java:  getValues():  Exiting getAttributes() retry loop");
                }
            }

            for (Iterator iterator = requestedAttributes.iterator(); iterator.hasNext(); ) {
                 String oid = (String)iterator.next();
                 Attribute lAttr = attrs.get(oid);

                if (lAttr != null) {
                    if (debug != null) {
                        System.out.println("CERTPATH: retrieved the attribute with id " + oid);
                    }
                    byte[][] lValues = new byte[lAttr.size()][];
                    for (int j = 0; j < lAttr.size(); j++) {
                        Object ob = lAttr.get(j);
                        // A value that is not a byte[] is skipped, and its slot in lValues stays
                        // null.
                        if (ob instanceof byte[]) {
                            lValues[j] = (byte[])ob;
                        } else {
                            if (debug != null) {
                               System.out.println("CERTPATH: attribute with id " + oid + " has non byte[] value");
                            }
                        }
                    }
                    valueMap.put(oid, lValues);
                    // Every requested attribute is cached, not just attrId, so later LDAPRequest
                    // objects for the same entry are served from the cache.
                    valueCache.put(new StringBuffer().append(name).append(oid).toString(), lValues);
                    if (debug != null) {
                        System.out.println("CERTPATH: put the retrieved bytes into value " + "map, key=" + new StringBuffer().append(name).append(oid).toString());
                    }
                    if (oid.equals(attrId)) {
                        if (debug != null) {
                            System.out.println("CERTPATH: find the values for attribute " + name + "with id " + oid);
                        }
                        finalValue = lValues;
                    }
                }
                else {
                    // Attributes the server did not return are recorded as empty in both the
                    // request map and the shared cache, so the miss itself is remembered.
                    valueMap.put(oid, EMPTY_VALUES);
                    valueCache.put(new StringBuffer().append(name).append(oid).toString(), EMPTY_VALUES);
                }
            }
            // An attribute that was not requested, or that the server did not return, yields an
            // empty array rather than null.
            if (finalValue == null) {
                return EMPTY_VALUES;
            } else {
                return finalValue;
            }
        }
    }
}
