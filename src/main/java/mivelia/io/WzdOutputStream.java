/*
 * Writes an encrypted archive in one pass. The constructor derives the passphrase keys and
 * generates the payload and MAC keys. It then writes the header, the wrapped key records, the
 * payload tag and the IV to the base stream, and builds the payload chain: MacOutputStream, an
 * optional DeflaterOutputStream, CipherOutputStream, BlockOutputStream and NonClosingOutputStream
 * over the base stream. Callers start each entry with newEntry and then feed its bytes through the
 * write methods. Each entry ends with a byte count and a CRC32 value. close ends the entry list,
 * closes the payload chain and appends the MAC tag directly to the still-open base stream.
 */
package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.util.Pass;
import mivelia.util.StringUtils;
import mivelia.util.task.Jobs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

/**
 * Allows for creating an encrypted .wzd archive.
 * <p>
 * The file header and the wrapped keys are written on construction; entries are
 * then written to an encrypted, MAC-protected payload, and the MAC is appended
 * when the stream is closed.
 */
@SuppressWarnings("resource")
public class WzdOutputStream extends OutputStream {

	/**
	 * One logger shared by all instances; newException routes its messages through it as well.
	 */
	private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdOutputStream.class);

	/**
	 * Builds the exception through WzdException.LT and returns it, so call sites write "throw
	 * newException(...)" themselves.
	 */
	private static final WzdException newException(Throwable cause, String msg, Object... args) throws WzdException {
		return WzdException.LT(LOG, cause, msg, args);
	}


	/**
	 * Factory that builds everything from the active Hut8: one salt, a stretching bundle using
	 * SHA-256 and AES, and a StreamParams with no compression and no metadata. It starts
	 * stretching each passphrase on that bundle before the constructor collects the results, and
	 * passes can be null.
	 */
	public static WzdOutputStream mkRandUniques(OutputStream os, int payloadStrength, Pass[] passes, PublicKey[] pks)
			throws WzdException
	{
		final int numSalts = 1;
		final String hashAlg  = "SHA-256";

		final Hut8 hut8 = Hut8.getActive();
		final Hut8.SaltMine smine = hut8.prepareSalts(32, numSalts);
		// Every passphrase stretched here uses this single bundle, so they all share the salt
		// later fetched through getSalt.
		final Hut8.Hut4.StretchBundle sbundle = hut8.keyUtils().bundleStretchingParameters(
				smine, 128, Jobs.newManager("wzdOS"), hashAlg, "AES");

		// Start stretching the passphrases
		if (passes != null) {
			for (int z = 0; z < passes.length; z++) {
				final Pass pass = passes[z];

				// already stretched with other salts; leave it alone
				if (pass.hasStartedStretching()) {
					LOG.error("Passphrase #{} already stretched using unrelated salts, this testsuite has problems!", z);
					continue;
				}

				pass.startStretching(sbundle);
			}
		}

		// Anonymous parameters: compression 0 means no deflater and no compression property in the
		// payload header, and a null WzdMeta means no metadata property in the file header.
		StreamParams sp = new StreamParams() {
			@Override public int getCompression() {
				return 0;
			}
			@Override public WzdMeta getWzdMeta() {
				return null;
			}
			@Override public CipherSource<WzdException> getCipherSource() {
				return hut8.getCiphers(WzdException.class);
			}
			@Override public SecureRandomSource getSecureRandomSource() {
				return hut8;
			}
			@Override public MessageDigestSource getMessageDigestSource() {
				return hut8;
			}
			@Override public byte[] getSalt()
				throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException
			{
				// The salt index is the bound value, so the result depends on bind having been
				// called first.
				return smine.getSalt(getBoundValue());
			}
			@Override public Hut8.Hut4 getKeyUtils() {
				return hut8.keyUtils();
			}
		};
		// The constructor calls getSalt and getBoundValue, so binding to 0 must come before
		// construction; with a single salt, index 0 is the only one prepared.
		sp.bind(0);
		return new WzdOutputStream(os, payloadStrength, passes, pks, sp);
	}


	private final OutputStream _baseStream;
	/**
	 * Head of the payload chain that all entry data and framing bytes go through; it is replaced
	 * once when compression is enabled.
	 */
	private MacOutputStream _payloadStream;
	/**
	 * Only meaningful while _blockMode is true; a fresh instance is created for each entry of
	 * unknown length.
	 */
	private BlockOutputStream _blockStream;
	private boolean _blockMode;
	/**
	 * Names of entries written so far, used to reject duplicates.
	 */
	private final Set<String> _entries;
	/**
	 * CRC32 over one entry's data bytes; reset at each newEntry and read in closeEntry.
	 */
	private final Checksum _checksum;
	private final DataIO _dataWriter;
	private CipherSource<WzdException> _cipherclerk;
	private final int _compression;

	private WzdEntry _currentEntry;
	private long _bytesWritten;

	/** Instantiates an archive on an output stream. */
	public WzdOutputStream(OutputStream stream, int payloadStrength,
			Pass[] passes, PublicKey[] publicKeys,
			StreamParams sp) throws WzdException
	{
		// All parameters are checked here, before anything is written, so a null argument leaves
		// the base stream untouched.
		_baseStream = Objects.requireNonNull(stream, "null stream argument");
		_compression = sp.getCompression();
		_cipherclerk = Objects.requireNonNull(sp.getCipherSource(), "null cipher provider");
		_dataWriter = new DataIO(LOG);
		// When this debug flag is on, passphrases, the salt and checksums are logged in clear.
		_breaking_privacy = Constants.isDebug("privacy");

		final Hut8.Hut4 hut4 = Objects.requireNonNull(sp.getKeyUtils(), "null key utils");
		final MessageDigestSource mds = Objects.requireNonNull(sp.getMessageDigestSource(), "null digest source");
		final SecureRandomSource srs = Objects.requireNonNull(sp.getSecureRandomSource(), "null random source");

		// random source
		SecureRandom random;
		try {
			// This one generator supplies the payload key, the MAC key, the fallback salt and the
			// IV.
			random = srs.getSecureRandom();
		} catch (GeneralSecurityException e) {
			throw newException(e, "Cannot fetch a secure pseudorandom generator.");
		}

		// generate a new encryption key
		SecretKey key;
		try {
			// writeHeader accepts only 128, 192 or 256 here and throws on any other strength.
			key = hut4.generateKey("AES", payloadStrength, random);
		} catch (GeneralSecurityException e) {
			throw newException(e, "Unable to generate payload key.");
		}

		// generate a new MAC key
		SecretKey macKey;
		try {
			// The MAC key is always 256 bits, whatever the payload strength.
			macKey = hut4.generateKey("HmacSHA256", 256, random);
		} catch (GeneralSecurityException e) {
			throw newException(e, "Unable to generate MAC key.");
		}

		LOG.debug("generated random keys for payload ({} bits) and MAC ({} bits)", payloadStrength, 256);
		// With the io.hmac debug flag, the raw MAC key is printed in hex to standard error.
		if (Constants.isDebug("io.hmac")) {
			byte[] mkbytes = macKey.getEncoded();
			System.err.format(">> io.hmac KEY %s\n", StringUtils.toHexString(mkbytes, ':'));
		}

		byte[] salt;
		try {
			// A null salt is allowed and triggers the 32-byte random fallback below.
			salt = sp.getSalt();
		} catch (GeneralSecurityException | IndexOutOfBoundsException | InterruptedException e) {
			throw newException(e, "Unable to get generated passphrase salts.");
		}

		// True when the salt came from the parameters; while false, a passphrase's own salt may
		// replace the fallback salt.
		boolean isSaltUsable = false;
		if (salt != null) {
			LOG.debug("accepted random salt ({} bits)", salt.length<<3);
			isSaltUsable = true;
		}
		else  {
			salt = new byte[32];
			random.nextBytes(salt);
			LOG.warn("generated fallback random salt ({} bits)", salt.length<<3);
		}

		if (_breaking_privacy && LOG.isDebugEnabled())
			LOG.debug("salt to be stored {}", StringUtils.toHexString(salt));

		// Stored in the header when no passphrases are given; otherwise it is replaced by the
		// first passphrase's count.
		int iterations = 2048;

		// get password, generate PBKDF2 key
		SecretKey[] passwordKeys = new SecretKey[0];

		// A non-null but empty passes array makes passes[0] throw ArrayIndexOutOfBoundsException.
		// Every passphrase must match the first one's iteration count, because the header stores a
		// single count.
		if (passes != null) {
			SecretKey sk;
			LOG.debug("{} passphrase(s) supplied", passes.length);
			final boolean compatStretching = sp.doCompatStretching();

			final LinkedList<SecretKey> stretches = new LinkedList<>();
			iterations = passes[0].getNumberOfStretchIterations();
			for (int z = 0; z < passes.length; z++) {
				try {
					final Pass pass = passes[z];
					if (iterations != pass.getNumberOfStretchIterations())
						throw newException(null, "Iteration count has changed from %d to %d for entry %d.",
								iterations, pass.getNumberOfStretchIterations(), z);

					// The same bound value is used for every passphrase, so every stretched key is
					// derived with one salt index.
					final int passVal = sp.getBoundValue();

					// Each passphrase adds one key, or two when compat stretching is on, so three
					// passphrases with compat give six key records.
					sk = pass.getStretched(passVal);
					stretches.add(sk);

					if (compatStretching) {
						sk = pass.getStretchedCompat(passVal);
						stretches.add(sk);
					}

					if (_breaking_privacy)
						LOG.debug("PRIVACY:  generated key from passphrase <<{}>> (compat33 {})",
								pass.asString(), compatStretching);

					byte[] stskSalt = pass.getUsedSalt(passVal);
					// Example: the fallback salt is in use and passphrase 0 was salted with S, so
					// S is adopted and marked usable; passphrase 1 salted with T (not S) then
					// throws. A salt taken from the parameters never gives way.
					if (!Arrays.equals(salt, stskSalt)) {
						LOG.error("salt for this filestream {}", StringUtils.toHexString(salt));
						LOG.error("salt for this passphrase {}", StringUtils.toHexString(stskSalt));
						if (isSaltUsable)
							throw newException(null, "Random salt mismatch for entry %d.", z);
						LOG.warn("Test fallback preferring the latter over the former.");
						salt = stskSalt;
						isSaltUsable = true;
					}
				} catch (IllegalStateException | InterruptedException | ExecutionException e) {
					throw newException(e, "Unable to generate PBKDF2 key from passphrase.");
				} finally {
					// Clears the local reference after each iteration, on success or failure
					// alike.
					sk = null;
				}
			}

			// toArray with a zero-length array allocates one of exactly the list's size, in
			// insertion order.
			passwordKeys = stretches.toArray(passwordKeys);
			LOG.debug("{} pass key(s) derived", passwordKeys.length);
		}


		// write header
		// write magic number to file
		try {
			_dataWriter.writeInt(_baseStream, 0x45575A44); // "EWZD"
			LOG.debug("wrote magic number");
		} catch (IOException e) {
			throw newException(e, "Unable to write magic number to file.");
		}

		// write header to file
		try {
			// The version is packed into one int from two shorts by DataIO.toInt and stored as
			// header property 0x01.
			writeHeader(_baseStream, _dataWriter.toInt((short)0x0003, (short)0x0004),
					payloadStrength, salt, iterations, sp.getWzdMeta());
		} catch (IOException e) {
			throw newException(e, "Unable to write header to file.");
		}
		LOG.debug("wrote header");

		// write wrapped keys to file
		try {
			// The salted SHA-256 digest lets each key record be matched to its wrapping key
			// without unwrapping.
			writeKeys(_baseStream, mds.getMessageDigest("SHA-256"), salt, publicKeys, passwordKeys, key, macKey);
		} catch (IOException | GeneralSecurityException e) {
			throw newException(e, "Unable to write keys list to file.");
		}
		LOG.debug("wrote keys");

		// write payload tag
		try {
			_dataWriter.writeInt(_baseStream, 0x50594C44); // "PYLD"
			LOG.debug("wrote payload tag");
		} catch (IOException e) {
			throw newException(e, "Unable to write payload tag to file.");
		}

		// encrypt payload
		// generate IV
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		LOG.debug("generated initialization vector ({} bits)", iv.length<<3);

		// write IV to file
		try {
			_dataWriter.writeShort(_baseStream, iv.length);
			_dataWriter.writeBuf(_baseStream, iv);
			LOG.debug("wrote initialization vector");
		} catch (IOException e) {
			throw newException(e, "Unable to write initialization vector to file.");
		}

		// initialize cipher
		Cipher cipher = _cipherclerk.ENCRYPT("AES/CBC/PKCS5Padding", key,
				new IvParameterSpec(iv));

		LOG.debug("initialized cipher with spec {}", "AES/CBC/PKCS5Padding");

		// data writer with cipher
		NonClosingOutputStream ncos = new NonClosingOutputStream(_baseStream);
		BlockOutputStream blockos = new BlockOutputStream(ncos, 1024, Constants.isDebug("io.block"));
		LOG.debug("initialized the data block stream");
		CipherOutputStream cos = new CipherOutputStream(blockos, cipher);
		LOG.debug("initialized the data cipher stream");

		// add MAC object
		Mac mac = null, tmac = null;
		String failure = null;
		GeneralSecurityException failureCause = null;
		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(macKey);

			if (Constants.isDebug("io.hmac")) {
				tmac = Mac.getInstance("HmacSHA256", "SunJCE");
				tmac.init(macKey);
			}
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			failure = "Unable to initialize file verification MAC. HmacSHA256 not supported.";
			failureCause = e;
		} catch (InvalidKeyException e) {
			failure = "Unable to initialize file verification MAC. Invalid MAC key.";
			failureCause = e;
		} finally {
			// On failure, closing the cipher stream ends the chain but leaves the base stream open
			// through the non-closing wrapper, and the recorded cause is thrown.
			if (failure != null) {
				try {
					cos.close();
				} catch (IOException e) {}
				throw newException(failureCause, failure);
			}
		}

		// The MAC stream sits in front of the cipher stream, so bytes written to _payloadStream
		// pass through it before they are encrypted.
		if (Constants.isDebug("io.hmac"))
			_payloadStream = new MacOutputStream(cos, mac, tmac);
		else
			_payloadStream = new MacOutputStream(cos, mac);
		LOG.debug("initialized the data MAC stream from {} (is {})",
				mac.getProvider().getName(), mac.getClass().getName());

		// write payload header
		try {
			// The payload header is written before the deflater is installed, so it is encrypted
			// but never compressed; a reader has to consume it before inflating.
			writePayloadHeader(_payloadStream);
		} catch (IOException e) {
			throw newException(e, "Unable to write payload header to file.");
		}

		// 1, 2 and 3 select fastest, default and best compression. writePayloadHeader already
		// rejected values whose low byte is outside 0 to 3. So the default branch is reached by
		// values such as 257: its low byte is 1, which passes the header check, but the int is not
		// 1 here.
		if (_compression > 0) {
			Deflater df = null;
			switch (_compression) {
			case 1:
				df = new Deflater(Deflater.BEST_SPEED);
				break;
			case 2:
				df = new Deflater(Deflater.DEFAULT_COMPRESSION);
				break;
			case 3:
				df = new Deflater(Deflater.BEST_COMPRESSION);
				break;
			default:
				throw new WzdException("Invalid value for compression");
			}

			DeflaterOutputStream defos = new DeflaterOutputStream(cos, df);
			LOG.debug("initialized the data compression stream");

			// The earlier MacOutputStream is dropped without closing, but the same Mac object
			// carries on, so the MAC already covers the payload header and then everything written
			// before the deflater.
			if (Constants.isDebug("io.hmac"))
				_payloadStream = new MacOutputStream(defos, mac, tmac);
			else
				_payloadStream = new MacOutputStream(defos, mac);
			LOG.debug("re-initialized the data MAC stream");
		}

		// create hashset for entries
		_entries = new HashSet<>();
		_checksum = new CRC32();

		_closed = false;
	}


	/**
	 * Header layout: the tag, then id-tagged properties, then a single -1 byte. The iteration
	 * count is stored only with a salt, metadata only when present, and the origin only when
	 * positive.
	 */
	private void writeHeader(OutputStream os, int version,
			int payloadRequestedStrength, byte[] salt, int iterations, WzdMeta meta)
			throws IOException
	{
		// header tag
		_dataWriter.writeInt(os, 0x48454452); // "HEDR"
		// version number
		_dataWriter.writeIntProperty(os, 0x01, version);

		// The strength is checked after the tag and version have been written, so a rejected value
		// leaves a partly written header.
		switch (payloadRequestedStrength) {
		case 128:
		case 192:
		case 256:
			break;
		default:
			throw new WzdException("invalid key size specified");
		}

		// requested payload key strength
		_dataWriter.writeShortProperty(os, 0x02, (short)payloadRequestedStrength);

		if (salt != null) {
			_dataWriter.writeBufProperty(os, 0x03, salt);
			_dataWriter.writeIntProperty(os, 0x04, iterations);
		}

		if (meta != null) {
			byte[] buf = meta.toByteArray();
			_dataWriter.writeBufProperty(os, 0x06, buf);
		}

		if (Constants.ORIGIN > 0)
			_dataWriter.writeShortProperty(os, 0x07, Constants.ORIGIN);

		// terminator
		_dataWriter.writeByte(os, -1);
	}

	/**
	 * Builds one key record. key is the wrapping key (a public key or a passphrase key), wrapKey
	 * is the payload key and hkey is the MAC key. The record holds the salted hash of key's
	 * encoding, followed by both keys wrapped with key.
	 */
	private void writeKey(OutputStream os, byte[] salt, Key key,
			MessageDigest dig, Cipher sk, SecretKey wrapKey, SecretKey hkey)
			throws WzdException {
		// salted key hash
		dig.update(salt);
		// digest finishes and resets the MessageDigest, so one instance can be reused for every
		// record.
		byte[] keyHash = dig.digest(key.getEncoded());

		// encrypted keys
		byte[] edk;
		try {
			// Mode 3 is Cipher.WRAP_MODE; the cipher is re-initialised before each wrap.
			sk.init(3, key);
			edk = sk.wrap(wrapKey);
			wrapKey = null;
		} catch (InvalidKeyException | IllegalBlockSizeException e) {
			throw newException(e, "Unable to encrypt payload key.");
		}
		byte[] ehk;
		try {
			sk.init(3, key);
			ehk = sk.wrap(hkey);
		} catch (InvalidKeyException | IllegalBlockSizeException e) {
			throw newException(e, "Unable to encrypt HMAC key.");
		}

		// write to file
		int size = keyHash.length + 2 + edk.length + 2 + ehk.length;
		try {
			_dataWriter.writeShort(os, size);
			_dataWriter.writeBuf(os, keyHash);
			_dataWriter.writeShort(os, edk.length);
			_dataWriter.writeBuf(os, edk);
			_dataWriter.writeShort(os, ehk.length);
			_dataWriter.writeBuf(os, ehk);
		} catch (IOException e) {
			throw newException(e, "Failed to write encrypted keys to output file.");
		}
	}

	/** Writes the wrapped keys for each public key and password key to stream. */
	private void writeKeys(OutputStream os, MessageDigest dig,
			byte[] salt,
			PublicKey[] pks, SecretKey[] sks,
			SecretKey key, SecretKey hkey)
			throws IOException, WzdException
	{
		// cipher variable
		Cipher sk;

		// write tag
		_dataWriter.writeInt(os, 0x4B455953); // "KEYS"

		// for each key, generate hash, encrypt keys and write to file
		if (pks != null && pks.length > 0) {
			// init cipher object
			sk = _cipherclerk.WRAPKEY("RSA/ECB/PKCS1Padding", null);

			// for each public key
			for (PublicKey pk : pks) {
				// write public key flag
				_dataWriter.writeByte(os, 2);
				// write key
				writeKey(os, salt, pk, dig, sk, key, hkey);
			}
		}

		// for each password key, generate hash, encrypt keys and write to file
		if (sks != null && sks.length > 0) {
			// init cipher object
			sk = _cipherclerk.WRAPSYM("AES/ECB/NoPadding", null);

			// Compat-stretched keys get records of their own, so the archive can be opened with
			// either derivation.
			for (SecretKey s : sks) {
				// write password key flag
				_dataWriter.writeByte(os, 1);
				// write key
				writeKey(os, salt, s, dig, sk, key, hkey);
			}
		}

		// write terminator
		_dataWriter.writeByte(os, -1);
	}

	/** Writes payload header to stream. */
	private void writePayloadHeader(OutputStream os) throws IOException {
		// Compression 0 writes no property; 1 to 3 are stored as property 2. The header always
		// ends with a -1 byte.
		byte bytevalue = (byte)_compression;
		switch (bytevalue) {
		case 0:
			// don't write the property
			break;
		case 1:
		case 2:
		case 3:
			_dataWriter.writeByteProperty(os, 2, bytevalue);
			break;
		default:
			throw new WzdException("Invalid compression specified.");
		}

		_dataWriter.writeByte(os, -1);
	}

	/** Throws an exception if the archive is closed. */
	private void ensureOpen() throws IOException {
		if (_closed)
			throw new IOException("Stream is closed");
	}

	/**
	 * Starts a new entry for writing to the archive.
	 */
	public void newEntry(WzdEntry entry) throws WzdException {
		try {
			ensureOpen();
		} catch (IOException e) {
			throw newException(e, "Unable to write new entry to file; unexpected closed output stream.");
		}

		// The name is recorded before the previous entry is closed and before the header is
		// written, so it stays reserved even if either step fails.
		if (_entries.contains(entry.name()))
			throw newException(null,
					"Unable to write new entry ('{}'); duplicate file entries are not allowed.",
					entry.name());
		_entries.add(entry.name());

		// Writes the previous entry's trailer (byte count and CRC) before this entry's header
		// starts.
		if (_currentEntry != null)
			closeEntry();

		_currentEntry = entry;
		_blockMode = false;

		try { // write header
			// A length of -1 marks an entry of unknown size, which switches the data to block mode
			// below.
			_dataWriter.writeLongProperty(_payloadStream, 2, entry.length());
			LOG.trace("wrote file size: {}", entry.length());

			byte[] fname = entry.name().getBytes(StandardCharsets.UTF_8);
			_dataWriter.writeBufProperty(_payloadStream, 1, fname);
			LOG.trace("wrote file name: {}", entry.name());

			_dataWriter.writeByteProperty(_payloadStream, 3, entry.flags());
			LOG.trace("wrote file flags: {}", entry.flags());

			long lastAccessMS = entry.lastAccessedMillis();
			// The access and modification times are written only when positive; zero or negative
			// values leave the property out.
			if (lastAccessMS  > 0) {
				_dataWriter.writeLongProperty(_payloadStream, 5, lastAccessMS);
				LOG.trace("wrote file access time: {}", lastAccessMS);
			}

			long lastModMS = entry.lastModifiedMillis();
			if (lastModMS > 0) {
				_dataWriter.writeLongProperty(_payloadStream, 4, lastModMS);
				LOG.trace("wrote file modification time: {}", lastModMS);
			}

			String perms = entry.permissions();
			if (perms != null) {
				_dataWriter.writeBufProperty(_payloadStream, 6, perms.getBytes(StandardCharsets.UTF_8));
				LOG.trace("wrote file POSIX permission string: {}", perms);
			}

			_dataWriter.writeByte(_payloadStream, -1);
			LOG.trace("wrote payload file header end");
		} catch (IOException e) {
			throw newException(e, "Unable to write entry header to file.");
		}

		if (-1 == entry.length()) {
			LOG.debug("switching to block mode");
			_blockMode = true;
			// The non-closing wrapper lets closeEntry close the per-entry block stream without
			// closing the payload chain.
			NonClosingOutputStream ncos
				= new NonClosingOutputStream(_payloadStream);
			_blockStream = new BlockOutputStream(ncos, 1024, true);
		}

		// Counters are reset after the header, so only data bytes are counted and checksummed.
		_bytesWritten = 0;
		_checksum.reset();
	}

	/** Closes entry, writes checksum hash value. */
	private void closeEntry() throws WzdException {
		if (_currentEntry == null)
			return;

		if (_blockMode) {
			try {
				_blockStream.close();
			} catch (IOException e) {
				throw newException(e, "Unable to close entry in file; unable to close block stream.");
			}
		}
		else if (_bytesWritten != _currentEntry.length())
			throw newException(null,
					"Invalid number of bytes in current entry; was %d, should have been %d.",
					_bytesWritten, _currentEntry.length());

		// write number of bytes
		try {
			_dataWriter.writeLong(_payloadStream, _bytesWritten);
			LOG.trace("closed entry with {}", _bytesWritten);
		} catch (IOException e) {
			throw newException(e, "Unable to close entry in file; error in writing file size.");
		}

		// write checksum hash value
		long value = _checksum.getValue();
		try {
			// CRC32 values fit in 32 bits, so the int cast keeps all of them.
			_dataWriter.writeInt(_payloadStream, (int) value);
			LOG.debug("wrote file checksum {}",
					(_breaking_privacy)? "PRIVACY:  "+value+"]" : "[suppressed]");
		} catch (IOException e) {
			throw newException(e,"Unable to close entry in file; error writing file checksum hash value.");
		}
	}

	/** Writes file data, updating checksum, to stream. */
	@Override public void write(byte[] b, int off, int len) throws IOException {
		// In both modes every data byte is checksummed and counted; in block mode the bytes go
		// through the entry's block stream.
		ensureOpen();

		if (_blockMode)
			_blockStream.write(b, off, len);
		else
			_payloadStream.write(b, off, len);

		_checksum.update(b, off, len);
		_bytesWritten += len;
	}

	/** Same as {@code write(b, 0, b.length)}. */
	@Override public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/** Writes a byte to stream. */
	@Override public void write(int b) throws IOException {
		ensureOpen();

		if (_blockMode)
			_blockStream.write(b);
		else
			_payloadStream.write(b);

		// Checksum.update(int) uses only the low eight bits, just as the stream writes only one
		// byte.
		_checksum.update(b);
		++_bytesWritten;
	}

	private final byte[] _intBuf = new byte[8];
	private boolean _closed;
	private final boolean _breaking_privacy;

	/**
	 * Generates the MAC and adds it to the stream (after its tag).
	 */
	private byte[] prepareToClose() throws IOException, GeneralSecurityException {
		// close the last entry (if exists)
		closeEntry();

		// end of list
		_dataWriter.writeByte(_payloadStream, -1);
		LOG.debug("wrote end-of-list");

		// close the CipherOutputStream to trigger the doFinal() of the ENC cipher
		_payloadStream.close();
		LOG.debug("cipher stream closed");

		// once here, all payload data have passed through the MAC stream;
		// the finalized tag is obtained from its MAC object
		byte[] mac = _payloadStream.getMAC().doFinal();

		if (Constants.isDebug("io.hmac")) {
			byte[] sMac = _payloadStream.getMAC2().doFinal();

			System.err.println("WOS.prepareToClose MAC length " + mac.length);
			System.err.println("WOS.prepareToClose MAC stats " + _payloadStream.getdebugstats());
			System.err.println("WOS.prepareToClose primary MAC string");
			System.err.println(StringUtils.toHexString(mac, ':'));
			System.err.println("WOS.prepareToClose secondary MAC string");
			System.err.println(StringUtils.toHexString(sMac, ':'));
		}

		// write MAC to file
		_dataWriter.writeInt(_baseStream, 0x484D4143); // "HMAC"
		_dataWriter.writeShort(_baseStream, mac.length);
		_dataWriter.writeBuf(_baseStream, mac);
		LOG.debug("wrote MAC");

		return mac;
	}

	/** Closes the stream, creates a  MAC for it and adds it to the stream. */
	@Override public void close() throws IOException {
		String STREAMDESC = "stream";

		// Repeated calls return at once. The finally block closes the base stream and sets _closed
		// even if finishing fails, so a failed close cannot be retried.
		if (_closed)
			return;

		LOG.debug("closing the {}", STREAMDESC);

		try {
			prepareToClose();
		}
		catch (GeneralSecurityException e) {
			// A GeneralSecurityException is rethrown as a WzdException carrying only its message.
			throw new WzdException("File error: " + e.getMessage());
		} finally {
			_baseStream.close();
			_closed = true;
			LOG.debug("{} is closed", STREAMDESC);
		}
	}

	// Let the stream be closed at error time
	public void abortAndClose() {
		// Closes the payload chain and the base stream without writing the end-of-list byte or the
		// MAC, so the output ends without its trailer. Setting _closed makes a later close return
		// immediately.
		LOG.debug("closing the stream early due to external halt");
		try {
			_payloadStream.close();
			_baseStream.close();
		} catch (IOException ioe) {
			// possibly spurious
			LOG.trace("output stream early close error; possibly spurious, not propagating:  ", ioe);
		} finally {
			_closed = true;
		}
	}

	public void signAndClose(PrivateKey pk)
		throws IOException, GeneralSecurityException
	{
	}

}
