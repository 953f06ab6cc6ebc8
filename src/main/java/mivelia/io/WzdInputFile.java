package mivelia.io;

import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.MessageDigestSource;
import mivelia.util.StringUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

/**
 * Wizard 1.x / 2.x File
 * 
 * Supports decryption by either a passphrase-derived AES key or an RSA
 * key pair.  In 2.x files the payload is encrypted with a separate key
 * that is stored wrapped in a key list in the file header.
 * 
 */
public class WzdInputFile implements WzdFile {

	private HashMap<String, String>  _metaData;
	HashMap<String, String> _fileProperties;
	private RandomAccessFile         _input; // input file in either cases
	private MessageDigest  _verifyDigest = null; // v2: used to check hash
	private MessageDigestSource _mdSource = null;
	private CipherSource<WzdException> _ciphers = null;
	private int            _version;  // version of this file
	private boolean        _eofRead;
	private MeteredInputStream _fileStream = null;
	private DataInputStream _payloadStream = null;
	
	private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdInputFile.class);

	/**
	 * Open Wizard file for reading
	 *  
	 * @param file
	 *            file containing data
	 * @param key
	 *            AES key to decrypt, or {@code null} if decryption should be
	 *            performed using RSA private key
	 * @param pair
	 *            RSA key pair to use to decrypt, or {@code null} if decryption
	 *            should be performed using symmetric encryption
	 * @param digestSource
	 *            source of message digests
	 * @param cipherSource
	 *            source of ciphers
	 * @throws WzdException
	 *             if an I/O error occurs
	 */
	public WzdInputFile(File file, 
	        SecretKey key, KeyPair pair, 
	        MessageDigestSource digestSource, 
	        CipherSource<WzdException> cipherSource) throws WzdException 
	{
		// Exactly one decryption source is accepted: a passphrase-derived key or an RSA key pair,
		// never both and never neither.
		if ((key != null) && (pair != null) || ((key == null) && (pair == null))) {
			throw WzdException.LT(LOG, null, "Either a prive key or a passphrase must be used to decrypt.");
		}

		// Open the file.
		try {
			_input = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			throw WzdException.LT(LOG, e, "file %s not found, unable to decrypt", file.toString());
		}
		
		_mdSource = digestSource;
		_ciphers = cipherSource;
		_eofRead = false;
		
		// get the magic number
		byte[] thismagic = new byte[MAGIC_2.length];
		try {
			// The magic bytes are read straight from the file, so they advance the file pointer
			// but are never fed to the verification digest.
			_input.read(thismagic);
		} catch (IOException e) {
			throw WzdException.LT(LOG, e, "Unable to read magic number");
		}

		if (Arrays.equals(thismagic, MAGIC_2))
		{
			LOG.debug("Opening v2 file");
			_version = 2;
			try {
				// This one digest is shared by the header stream and the payload stream. The hash
				// therefore covers the header bytes and the decrypted, inflated payload, in that
				// order.
				_verifyDigest = _mdSource.getMessageDigest("SHA-256");
			} catch (GeneralSecurityException e) {
				throw WzdException.LT(LOG, e, "Unable to generate message digest.  %s not supported.", "SHA-256");
			}
			
			// DataInputStream reads only the bytes each call asks for. The cipher stream, built
			// later on this same adapter, therefore starts at the first byte after the key list.
			FileAdapterInputStream adapter = new FileAdapterInputStream(_input);
			DigestInputStream digestStream = new DigestInputStream(adapter, _verifyDigest);
			DataInputStream datis = new DataInputStream(digestStream);
			
			// get the header properties (keys)
			try {
				// The property list must be read before the key list, because key matching and
				// unwrapping need its Init-Vector and Payload-Alg values.
				_metaData = readPropertyList(datis);
			} catch (IOException e1) {
					throw WzdException.LT(LOG, e1, "Unable to read file properties list from file");
			}
			
			// now that we have the properties, load the payload key
			SecretKey payloadKey;
			if (key != null) {
					payloadKey = loadPayloadKey(key, datis);
			}
			else {
					payloadKey = loadPayloadKey(pair, datis);
			}
			
			// if payload key couldn't be loaded, the data probably won't decrypt
			if (payloadKey == null) {
				throw WzdException.LT(LOG, null, "Invalid passphrase or key given");
			}
			
			String payload_spec = _metaData.get("Payload-Spec");
			// The same IV also salts the hash that matches key entries in findMatchingEntry.
			byte[] payload_init = StringUtils.hexToByteArray(_metaData.get("Init-Vector"));
			Cipher payloadCipher = null;
			try {	
				payloadCipher = _ciphers.DECRYPT(payload_spec, payloadKey, new IvParameterSpec(payload_init));
			} catch (WzdException e) {
				LOG.error("Unable to create cipher to decrypt file contents.",e);
				throw e;
			}
			LOG.debug("Created payload cipher with provider {}", payloadCipher.getProvider());

			// we now have a payload cipher -- pass it up in our payload stream
			Inflater inflater = null;
			// Any positive value turns on inflation. A missing Compress property makes parseInt
			// throw NumberFormatException.
			int comp = Integer.parseInt(_metaData.get("Compress"));
			// The cipher reads the adapter directly, not the digest stream, so ciphertext bytes
			// are never hashed.
			CipherInputStream cis = new CipherInputStream(adapter, payloadCipher);
			FilterInputStream fnis = cis;
			if (comp > 0) {
				inflater = new Inflater();
				fnis = new InflaterInputStream(cis, inflater);
			}
			// The digest sits after decryption and inflation, so it sees the plaintext that
			// callers read.
			_payloadStream = new DataInputStream(new DigestInputStream(fnis, _verifyDigest));
		}

		// or Wizard 1.x payload
		else if (Arrays.equals(thismagic, MAGIC_1))
		{
			LOG.debug("Opening v1 file");
			_version = 1;
			
			// The constructor's first check guarantees that key is non-null whenever pair is null.
			if (pair != null) { // we can't use a key pair with a legacy wizard file! 
				throw new IllegalArgumentException("Legacy Wizard files can only use symmetric keys");
			}
			// create a cipher then wrap our file in a CipherInputStream
			IvParameterSpec IVload = new IvParameterSpec(new byte[] {
				0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
			});
			Cipher legacyCipher = _ciphers.DECRYPT("AES/CBC/PKCS5Padding", key, IVload);
			LOG.debug("Created payload cipher with provider {}", legacyCipher.getProvider());
			FileAdapterInputStream fis = new FileAdapterInputStream(_input);
			// Overrides close so that a padding or block-size failure from the final cipher call
			// reaches the caller as an IOException. The base class close is not called; only the
			// wrapped stream is closed.
			class DoFilterCtis extends CipherInputStream {
					private Cipher payloadCipher;
					public DoFilterCtis(InputStream is, Cipher c) {
							super(is, c);
							payloadCipher = c;
					}

					@Override
					public void close() throws IOException {
							in.close();
							try {
								payloadCipher.doFinal(); // trigger padding check
							} catch (BadPaddingException e) {
								throw new IOException(e.toString());
							} catch (IllegalBlockSizeException e) {
								throw new IOException(e.toString());
							}
					}
			}
			CipherInputStream cis = new DoFilterCtis(fis, legacyCipher);
			_payloadStream = new DataInputStream(cis);

			// fake a version 2-like metadata hash
			_metaData = new HashMap<String, String>();
			_metaData.put("Payload-Spec", "AES/CBC/PKCS5Padding");
			_metaData.put("Archive", "false");
		}
		else {
			LOG.error("Unknown file type");
			throw new WzdException("Not a valid WZD file");
		}
	}

	/**
	 * Given a list of key entries pulled from the given DataInput, return
	 * the correct key to unwrap the file's payload key.  This will skip over
	 * all unmatched entries in the list.
	 * @param key key to use for matching
	 * @param data stream containing the entry count followed by the key entries to search
	 * @return matching or null if no match
	 * @throws WzdException if an I/O error occurs
	 */
	public KeyEntry findMatchingEntry(Key key, DataInput data) throws WzdException {
		
		MessageDigest md = null;
		try 
		{
			md = _mdSource.getMessageDigest("SHA1");
		} 
		catch (GeneralSecurityException e) 
		{
			throw WzdException.LT(LOG, e, "Unsupported algorithm/provider used during key matching.");
		}

		LOG.debug("Finding key entries with digest provider {}", md.getProvider());

		// load the IV and hash our key with it to find our match
		md.update(StringUtils.hexToByteArray(_metaData.get("Init-Vector")));
		// The match value is SHA-1 of the Init-Vector bytes followed by the key's encoding. For
		// RSA that encoding is the public key's.
		byte[] thissum = md.digest(key.getEncoded());
		String enc = key.getAlgorithm();
		short keytype;
		// RSA and AES keys are both matched against entries of type 1
		if (enc.equals("RSA")) {
			keytype = 1;
		}
		else if (enc.equals("AES")) {
			keytype = 1;
		}
		else {
			throw new WzdException("Unknown key type found in given decryption key");
		}
		
		// walk the given list
		KeyEntry ret = null;
		int count;
		try {
			count = data.readInt();
			byte[] garbagebuf = new byte[1024];
			byte[] buf;
			short type;
			short len;
			for (int i = 0; (i < count); i++) {
					type = data.readShort();
					// Only the first matching entry is kept; once ret is set, later type-1 entries
					// are skipped through the else branch.
					if ((type == keytype) && (ret == null)) {
						len = data.readShort();
						buf = new byte[len];
						data.readFully(buf);
						if (Arrays.equals(buf, thissum)) {
							len = data.readShort();
							buf = new byte[len];
							data.readFully(buf);
							ret = new KeyEntry(type, buf);
						}
						else {
							len = data.readShort();
							// The scratch buffer starts at 1024 bytes and only grows, so one
							// buffer serves every skipped field.
							if (garbagebuf.length < len) {
								garbagebuf = new byte[len];
							}
							data.readFully(garbagebuf, 0, len);
						}
					}
					else {
						len = data.readShort();
						if (garbagebuf.length < len) {
							garbagebuf = new byte[len];
						}
						data.readFully(garbagebuf, 0, len);
						len = data.readShort();
						if (garbagebuf.length < len) {
							garbagebuf = new byte[len];
						}
						data.readFully(garbagebuf, 0, len);
					}
			}
		} catch (IOException e) {
			throw WzdException.LT(LOG, e, "Unexpected read error while reading key list from file.");
		}
		return ret;
	}

	/**
	 * @return unwrapped payload key
	 * @throws WzdException
	 *             if an I/O error occurs
	 */
	protected SecretKey unwrapPayloadKey(KeyEntry entry, Key key, String key_alg)
			throws WzdException {
		Cipher ciphaes = null;
		// setup a cipher to decrypt the aes file key
		if (key instanceof PrivateKey) {
			LOG.debug("Using PrivateKey unwrap cipher");
			// A private key unwraps with the asymmetric cipher; a secret key with the symmetric
			// one.
			ciphaes = _ciphers.UNWRAPKEY(key_alg, key);
		}
		else if (key instanceof SecretKey) {
			LOG.debug("Using SecretKey unwrap cipher");
			ciphaes = _ciphers.UNWRAPSYM(key_alg, key);
		}
		else {
			LOG.debug("unexpected unwrap key class");
			throw WzdException.LT(LOG, null, "Unable to initialize cipher to unwrap payload key from key list.");
		}
		LOG.debug("Unwrapping keys with provider {}", ciphaes.getProvider());

		// decrypt it
		SecretKey ret = null;
		// Payload-Alg names the algorithm of the unwrapped key. A missing or unsupported name ends
		// in NoSuchAlgorithmException.
		String payload_alg = _metaData.get("Payload-Alg");
		try {
			ret = (SecretKey) ciphaes.unwrap(entry.data, payload_alg,
					Cipher.SECRET_KEY);
		} catch (InvalidKeyException e) {
			throw WzdException.LT(LOG, e, "Unable to use matching key to decrypt entry from file list");
		} catch (NoSuchAlgorithmException e) {
			throw WzdException.LT(LOG, e, "Unable to decrypt payload key from key list, %s not supported.", payload_alg);
		}

		return ret;
	}

	/**
	 * Load the payload key using a symmetric AES key.
	 * 
	 * @return payload key to use
	 * @throws WzdException
	 *             if an I/O error occurs
	 */
	protected SecretKey loadPayloadKey(SecretKey key, DataInput data)
			throws WzdException {
		// The algorithm name must be exactly "AES"; other names are rejected before any reading.
		if (key.getAlgorithm().equals("AES") == false) {
			throw new WzdException("Invalid key algorithm used.");
		}

		KeyEntry entry = findMatchingEntry(key, data);
		if (entry == null) {
			return null;
		}
		
		// setup a cipher to decrypt the aes file key
		return unwrapPayloadKey(entry, key,
				"AES/ECB/NoPadding");
	}

	/**
	 * @return payload key to use
	 * @throws WzdException
	 *             if an I/O error occurs
	 */
	protected SecretKey loadPayloadKey(KeyPair keypair, DataInput data)
			throws WzdException {
		if ((keypair.getPrivate().getAlgorithm().equals("RSA") == false)) {
			throw new WzdException("Invalid key algorithm used.");
		}

		// Matching uses the public key's hash, while unwrapping uses the private key.
		KeyEntry entry = findMatchingEntry(keypair.getPublic(), data);
		if (entry == null) {
			return null;
		}

		return unwrapPayloadKey(entry,
				keypair.getPrivate(), "RSA/ECB/PKCS1Padding");
	}

	/**
	 * Read a list of key/value string pairs preceded by its entry count.
	 * 
	 * @param data
	 *            input to read the list from
	 * @return the properties read
	 * @throws WzdException
	 *             if an I/O error occurs
	 */
	protected HashMap<String, String> readPropertyList(DataInput data) throws WzdException {
		HashMap<String, String> ret = new HashMap <String, String>();
		int numentries = 0;
		
		try {
			// A zero or negative count yields an empty map. A repeated name keeps the value read
			// last.
			numentries = data.readInt();
		} catch (IOException e) {
		    throw WzdException.LT(LOG, e, "Unable to read number of entries in property list.");
		}
		try {
			for (int i = 0; i < numentries; i++) {
				ret.put(data.readUTF(), data.readUTF());
			}
		} catch (IOException e) {
		    throw WzdException.LT(LOG, e, "Unable to read property list.");
		}

		return ret;
	}

	/** @returns true if the encrypted file contains archived files instead of a single payload */
	public boolean isArchive() {
		String tmp = _metaData.get("Archive");
		if (tmp == null) {
			return false;
		}
		// Missing means false; parseBoolean gives true only for "true", ignoring case.
		return Boolean.parseBoolean(tmp);
	}

	/** @returns true if the file contains a file digest */
	public boolean isVerifiable() {
		String tmp = _metaData.get("Verification-Hash");
		if (tmp == null) {
			return false;
		}
		return Boolean.parseBoolean(tmp);
	}

	/**
	 * @return true if all input has been validated as having a correct hash
	 * @throws WzdException
	 *             if an I/O error occurs
	 */
	public boolean isVerified() throws WzdException {
		if (!isVerifiable()) {
			throw new WzdException("This file doesn't support verification");
		}
		LOG.debug("verifying file data");
		// Every remaining byte, of this file and of all later files up to the EOF record, must
		// pass through the digest before it is finished.
		try {
			while ((_fileStream.read()) != -1) ;
		} catch (IOException e) {
		    throw WzdException.LT(LOG, e, "Unable to read file data for verification");
		}
		InputStream fs;
		fs = nextFile();
		while (fs != null) {
			try {
				while ((fs.read()) != -1) ;
			} catch (IOException e) {
				throw WzdException.LT(LOG, e, "Error occurred while reading additional files in payload.");
			}
			fs = nextFile();
		}
		byte[] actual = _verifyDigest.digest();
		byte[] expected = new byte[actual.length];

		// get the verification hash
		try {
			long curpos = _input.getFilePointer();
			// The expected hash is the last digest-length bytes of the file, 32 for SHA-256. The
			// pointer is restored afterwards.
			_input.seek(_input.length() - expected.length);
			_input.readFully(expected);
			// restore pointer
			_input.seek(curpos);
		} catch (IOException e) {
		    throw WzdException.LT(LOG, e, "Unable to read file hash stored in encrypted file.");
		}
		LOG.debug("Expected digest: " + StringUtils.toHexString(expected, ' '));
		LOG.debug("Actual digest:   " + StringUtils.toHexString(actual,   ' '));
		for (int i = 0; i < actual.length; i++) {
			if (actual[i] != expected[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * return an inputstream for the next file in the payload, or null if
	 * there are no more files
	 */
	public InputStream nextFile() 
		throws WzdException 
	{
		if (_eofRead) {
			return null;
		}
		if (_fileStream != null) {
			try {
				// The payload stream stays open because the next file's property list follows on
				// it.
				_fileStream.close(); // we don't close the _payloadstream on
										// purpose!
			} catch (IOException e1) {
			}
		}
		if (_version == 1) {
			// A version 1 payload is a single unnamed file. The next call returns null and
			// getOpenFileName() returns null.
			_eofRead = true;
			_fileProperties = null;
			return _payloadStream;
		}
		_fileProperties = readPropertyList(_payloadStream);
		// Any EOF-Record entry ends the archive, whatever its value. A missing File-Size makes
		// parseLong throw NumberFormatException.
		if (_fileProperties.get("EOF-Record") != null) {
			_eofRead = true;
			return null;
		}
		long meteredsize = Long.parseLong(_fileProperties.get("File-Size"));
		_fileStream = new MeteredInputStream(_payloadStream, meteredsize);
		return _fileStream;
	}
	
	/**
	 * @return filename of currently open file in the payload (null if
	 *         none/none was ever open/no filename available)
	 */
	public String getOpenFileName() {
		if (_fileProperties == null) {
			return null;
		}
		return _fileProperties.get("File-Name");
	}

	/** Close the given WZD file. */
	public void close() throws IOException {
		try {
		    // For version 1 files this close runs the padding check, so a bad padding surfaces
		    // here. The file is closed in the finally block even if this throws.
		    _payloadStream.close(); 
		}
		finally {
    		try {
                _input.close();
            } catch (IOException e) { }
            
    		_fileProperties = null;
		}
	}
	
	/**
	 * Holds one key-list entry: its type and the wrapped key bytes.
	 */
	class KeyEntry {
		public short type;
		public byte[] data;

		public KeyEntry(short t, byte[] d) {
			type = t;
			data = d;
		}
	}
}
