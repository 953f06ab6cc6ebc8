/*
 * Wraps a certificate as a leaf node in the keychain tree and gives it a display label. The label
 * is the given alias or, if that is null, the X.509 subject common name. When both are absent,
 * toString falls back to the certificate's fingerprint, or to "Certificate" if no fingerprint can
 * be made.
 */
package mivelia.ui.keychain;

import mivelia.util.CertUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class KeychainCert implements KeychainNodeObject
{
	private static final long serialVersionUID = -4944274351936461798L;
	private Certificate certificate = null;
	private String alias = null;

	public KeychainCert(final Certificate publicKey, final String alias)
	{
		// Only this constructor passes the certificate through CertUtils.forceSunOnly. The
		// one-argument constructor and setPublicKey store their argument as given.
		certificate = CertUtils.forceSunOnly(publicKey);
		if(alias != null)
		{
			this.alias = alias;
			return;
		}

		// If the certificate is not X.509 or name extraction throws, the alias stays null and
		// toString shows the fingerprint fallback instead.
		try
		{
			final X509Certificate x509cert = (X509Certificate)certificate;
			this.alias = CertUtils.extractSubjectCommonName(x509cert);
		}
		catch(Exception e)
		{
			System.err.println(certificate.toString() + " is not X.509?");
		}
	}

	public KeychainCert(final Certificate publicKey)
	{
		certificate = publicKey;
        alias = null;
	}

	/* Public methods */

	@Override
	public Boolean allowsChildren()
	{
		// Certificates are leaves: they accept no children of any node type.
		return false;
	}

	@Override
	public Boolean allowsNodeType(NodeType other)
	{
		return false;
	}

	@Override
	public NodeType getNodeType()
	{
		return NodeType.CERT;
	}

	@Override
	public String toString()
	{
		if(alias != null)
			return alias;

		try
		{
			final X509Certificate x509cert = (X509Certificate)certificate;
			final String fingerprint = CertUtils.createFingerprint(x509cert);
			if(fingerprint.isEmpty())
				return "Certificate";
			return fingerprint;
		}
		catch(Exception e)
		{
			return "Certificate";
		}
	}

	/* Class-specific methods */

	public Certificate getCertificate()
	{
		return certificate;
	}

	public void setPublicKey(final Certificate publicKey)
	{
		certificate = publicKey;
	}

	@Override
	public Boolean search(String query)
	{
		// Only the stored alias is upper-cased, so matching ignores case only when the caller
		// passes an already upper-case query. A certificate without an alias never matches.
		return (alias != null && alias.toUpperCase().contains(query));
	}
}
