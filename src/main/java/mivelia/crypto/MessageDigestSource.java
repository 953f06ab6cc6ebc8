package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Provides {@link MessageDigest} instances to
 * {@link MessageDigestAlgorithm}.
 */
public interface MessageDigestSource {
	/**
	 * Gets a digester by Java algorithm name.
	 * @throws GeneralSecurityException if the digester cannot be created
	 */
	MessageDigest getMessageDigest(String algname) throws GeneralSecurityException;
	/**
	 * Gets a digester for the given algorithm.
	 */
	MessageDigest getMessageDigest(MessageDigestAlgorithm mda);
}
