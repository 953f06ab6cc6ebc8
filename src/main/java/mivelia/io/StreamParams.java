package mivelia.io;

import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;

import java.security.GeneralSecurityException;

/**
 * The parameters and crypto sources a WZD stream is built with. A set of parameters is bound to
 * an index (for example the number of the file being processed) which picks its salt.
 */
public abstract class StreamParams {

	/** The index these parameters are bound to; 0 until {@link #bind(int)} is called. */
	protected int uniq;

	/** @return 0 for no compression, else 1 (fastest) to 3 (best) */
	public abstract int getCompression();

	/** @return the metadata to store, or null */
	public abstract WzdMeta getWzdMeta();

	/**
	 * Cipher failures are reported as WzdException.
	 */
	public abstract CipherSource<WzdException> getCipherSource();

	public abstract SecureRandomSource getSecureRandomSource();

	public abstract MessageDigestSource getMessageDigestSource();

	/** @return the salt for the bound index, or null when there is none */
	public abstract byte[] getSalt() throws InterruptedException, GeneralSecurityException;

	public abstract Hut8.Hut4 getKeyUtils();

	/**
	 * Binds these parameters to an index.
	 * @return this
	 */
	public StreamParams bind(int index) {
		// Changes this object and returns it, not a copy, so an instance bound in turn to several
		// indexes keeps only the last.
		uniq = index;
		return this;
	}

	/** @return the index these parameters are bound to */
	public int getBoundValue() {
		return uniq;
	}

	/** @return true to also derive keys with the old-style stretching; false by default */
	public boolean doCompatStretching() {
		// Subclasses override this to turn on the old-style stretching.
		return false;
	}
}
