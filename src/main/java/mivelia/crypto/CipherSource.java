package mivelia.crypto;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Provides {@link Cipher} instances, created for a transformation and set up for one use.  A null
 * key leaves the cipher uninitialized.  Failures are reported as the caller's own exception type.
 *
 * @param <E> the exception thrown when a cipher cannot be created or initialized
 */
public interface CipherSource<E extends Exception> {
	/**
	 * Gets a cipher initialized for encryption.
	 * @throws E if the cipher cannot be created or initialized
	 */
	Cipher ENCRYPT(String name, Key key, AlgorithmParameterSpec apsp) throws E;
	/**
	 * Gets a cipher initialized for decryption.
	 * @throws E if the cipher cannot be created or initialized
	 */
	Cipher DECRYPT(String name, Key key, AlgorithmParameterSpec apsp) throws E;
	/**
	 * Gets a cipher initialized for wrapping keys with a symmetric key.
	 * @throws E if the cipher cannot be created or initialized
	 */
	Cipher WRAPSYM(String name, Key key) throws E;
	/**
	 * Gets a cipher initialized for unwrapping keys with a symmetric key.
	 * @throws E if the cipher cannot be created or initialized
	 */
	Cipher UNWRAPSYM(String name, Key key) throws E;
	/**
	 * Gets a cipher initialized for wrapping keys with a public key.
	 * @throws E if the cipher cannot be created or initialized
	 */
	Cipher WRAPKEY(String name, Key key) throws E;
	/**
	 * Gets a cipher initialized for unwrapping keys with a private key.
	 * @throws E if the cipher cannot be created or initialized
	 */
	Cipher UNWRAPKEY(String name, Key key) throws E;
}
