package mivelia.bean;

import java.security.cert.Certificate;

/**
 * A public certificate entry in the list of encryption keys, shown by its friendly name and, for
 * a certificate read from a smart card, the name of the provider it came through.
 */
public class ListedPublicKey {

	private final Certificate certificate;
	/**
	 * The friendly name shown in the list.
	 */
	private final String name;
	/** Security provider name, or null when the certificate did not come from a token. */
	private final String provider;

	public ListedPublicKey(Certificate certificate, String name, String provider) {
		this.certificate = certificate;
		this.name = name;
		this.provider = provider;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	@Override
	public String toString() {
		// Only a certificate read from a token carries a provider, shown as "Certificate: name
		// (provider)"; others show the name alone.
		if (provider == null)
			return "Certificate: " + name;
		return "Certificate: " + name + " (" + provider + ")";
	}
}
