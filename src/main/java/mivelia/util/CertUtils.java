package mivelia.util;

import mivelia.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.slf4j.Logger;

/**
 * Reading, describing and writing X.509 certificates.
 */
public final class CertUtils
{
    private static final Logger LOGGER = Log.getFor(CertUtils.class);

    private static final String X509 = "X.509";
    /** The JDK's provider of the X.509 certificate factory. */
    private static final String JDK_PROVIDER = "SUN";

    private CertUtils()
    {
    }

    /**
     * Parses X.509 certificates (DER or PEM) with one certificate factory.
     */
    public static final class CertLoader
    {
        private final CertificateFactory factory;

        private CertLoader(final CertificateFactory factory)
        {
            this.factory = factory;
        }

        /**
         * Reads the stream to its end, so a digesting stream sees every byte, and parses the first
         * certificate in it.  The stream is not closed.
         */
        public X509Certificate from(final InputStream in) throws IOException, CertificateException
        {
            // Reading everything first means a digesting stream has seen every byte, even ones
            // after the first certificate.
            return from(in.readAllBytes());
        }

        public X509Certificate from(final byte[] encoded) throws CertificateException
        {
            // The factory is always created for "X.509", so the certificate it returns is an
            // X509Certificate.
            return (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(encoded));
        }

        public X509Certificate from(final Path file) throws IOException, CertificateException
        {
            // The file stream is closed here, unlike the stream passed to from(InputStream).
            try (InputStream in = Files.newInputStream(file))
            {
                return from(in);
            }
        }
    }

    /**
     * A loader using the first installed provider of an X.509 factory.
     */
    public static CertLoader loadCert() throws CertificateException
    {
        return new CertLoader(CertificateFactory.getInstance(X509));
    }

    /**
     * A loader using the named provider's X.509 factory.
     * @throws CertificateException also when no provider has that name
     */
    public static CertLoader loadCert(final String provider) throws CertificateException
    {
        try
        {
            return new CertLoader(CertificateFactory.getInstance(X509, provider));
        }
        catch (NoSuchProviderException e)
        {
            // A missing provider is wrapped so that callers handle only CertificateException.
            throw new CertificateException(e);
        }
    }

    /**
     * The SHA-1 digest of the certificate's encoding as upper-case hex digits without
     * separators, or an empty string when the certificate cannot be encoded.
     */
    public static String createFingerprint(final X509Certificate cert)
    {
        try
        {
            // SHA-1 gives a 20-byte digest of the DER encoding.
            return StringUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        }
        catch (CertificateEncodingException | NoSuchAlgorithmException e)
        {
            LOGGER.warn("Cannot compute certificate fingerprint:  {}", Log.d(e));
            // An empty string marks a failure, so callers can tell it from a real fingerprint.
            return "";
        }
    }

    /**
     * The issuer's distinguished name, e.g. "CN=Some CA, O=Some Org, C=US".
     */
    public static String extractIssuer(final X509Certificate cert)
    {
        // The RFC1779 form names common attributes by keyword, such as CN, O, OU or C, and
        // separates them with a comma and a space.
        return cert.getIssuerX500Principal().getName(X500Principal.RFC1779);
    }

    /**
     * The value of the subject's most specific common name (CN), or null if it has none.
     */
    public static String extractSubjectCommonName(final X509Certificate cert)
    {
        // The DER encoding of the subject is read by Bouncy Castle so that each CN value keeps its
        // ASN.1 type.
        final RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        // Encoded order runs from the most general to the most specific name, so the last wins.
        for (int i = rdns.length - 1; i >= 0; --i)
        {
            for (final AttributeTypeAndValue atv : rdns[i].getTypesAndValues())
            {
                if (BCStyle.CN.equals(atv.getType()))
                {
                    final ASN1Encodable value = atv.getValue();
                    // Directory strings give their text; any other value type comes out in the
                    // escaped form that IETFUtils produces.
                    return (value instanceof ASN1String) ? ((ASN1String)value).getString()
                                                         : IETFUtils.valueToString(value);
                }
            }
        }
        return null;
    }

    /**
     * Same as {@link #forceSunOnly(Certificate, Boolean[])} without the report.
     */
    public static Certificate forceSunOnly(final Certificate cert)
    {
        // For callers that do not need to know whether the certificate was replaced.
        return forceSunOnly(cert, new Boolean[1]);
    }

    /**
     * Re-parses the certificate through the JDK's own X.509 factory, so that it and its public key
     * no longer belong to another provider.
     *
     * @param converted its first element is set to true when a new certificate is returned, to
     *        false when the given one is returned: it already was the JDK's kind, or could not be
     *        re-parsed
     */
    public static Certificate forceSunOnly(final Certificate cert, final Boolean[] converted)
    {
        // Set before the try so that every way out, failure included, reports false unless a new
        // certificate is returned.
        converted[0] = Boolean.FALSE;
        try
        {
            final Certificate sun = CertificateFactory.getInstance(X509, JDK_PROVIDER)
                    .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            // The same class means the given certificate already was the JDK's kind, so the
            // original is kept and the re-parsed copy is dropped.
            if (sun.getClass() == cert.getClass())
            {
                return cert;
            }
            converted[0] = Boolean.TRUE;
            return sun;
        }
        catch (CertificateException | NoSuchProviderException e)
        {
            LOGGER.warn("Cannot re-read certificate through the JDK's X.509 factory:  {}", Log.d(e));
            // On failure the original is returned and converted stays false.
            return cert;
        }
    }

    /**
     * Writes the certificate as PEM text (Base64 in 64-column lines between BEGIN and END lines)
     * or as raw DER bytes.
     */
    public static void storeCertTo(final X509Certificate cert, final PrintStream out, final boolean pem)
    throws CertificateEncodingException
    {
        final byte[] der = cert.getEncoded();
        if (pem)
        {
            // The line separator matches the one println writes, so every line of the PEM text
            // ends the same way.
            final byte[] eol = System.lineSeparator().getBytes(StandardCharsets.US_ASCII);
            out.println("-----BEGIN CERTIFICATE-----");
            // The MIME encoder breaks lines at 64 columns and adds no separator after the last
            // line; println adds that one.
            out.println(Base64.getMimeEncoder(64, eol).encodeToString(der));
            out.println("-----END CERTIFICATE-----");
        }
        else
        {
            // The DER bytes are written as they are, with no character encoding.
            out.write(der, 0, der.length);
        }
        // Flushed so that a buffered PrintStream has written everything; the stream is left open.
        out.flush();
    }
}
