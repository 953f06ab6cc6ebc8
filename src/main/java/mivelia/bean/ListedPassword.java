package mivelia.bean;

import mivelia.util.Pass;

/**
 * A passphrase entry in the list of encryption keys.  The list shows it without revealing it.
 */
public class ListedPassword {

	private final Pass passphrase;

	public ListedPassword(Pass passphrase) {
		this.passphrase = passphrase;
	}

	public Pass getPassphrase() {
		return passphrase;
	}

	@Override
	public String toString() {
		// Shows only the length, never the characters: "Passphrase (1 character)" or "Passphrase
		// (12 characters)".
		final int n = passphrase.length();
		return "Passphrase (" + n + (n == 1 ? " character)" : " characters)");
	}
}
