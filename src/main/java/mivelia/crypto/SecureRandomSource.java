package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Provides {@link SecureRandom} instances.
 */
public interface SecureRandomSource {
	/**
	 * Gets a secure random generator.
	 * @throws GeneralSecurityException if the generator cannot be created
	 */
	SecureRandom getSecureRandom() throws GeneralSecurityException;
}
