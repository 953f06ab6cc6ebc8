package mivelia.bean;

import mivelia.util.Pkcs11EWProvider;

/**
 * A keystore alias found on a smart card, paired with the provider whose keystore holds it, so
 * the key can later be fetched from that same provider.
 */
public class SmartCardAlias {

	private final String alias;
	/**
	 * Kept with the alias so the key is fetched from the same keystore that listed it.
	 */
	private final Pkcs11EWProvider provider;

	public SmartCardAlias(String alias, Pkcs11EWProvider provider) {
		this.alias = alias;
		this.provider = provider;
	}

	public String getAlias() {
		return alias;
	}

	public Pkcs11EWProvider getProvider() {
		return provider;
	}

	@Override
	public String toString() {
		// Lists show the alias alone; the provider stays hidden.
		return alias;
	}
}
