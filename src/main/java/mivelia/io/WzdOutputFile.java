package mivelia.io;

import mivelia.Log;
import mivelia.util.StringUtils;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;

/**
 * Creates a file in WIZED's ZipDecipher format. The payload is enciphered with a random AES file
 * key, which is wrapped for each supplied key: a shared secret AES key, or the public key of an
 * RSA key pair.
 *
 * <h4>File Format</h4>
 *
 * <pre>
 *      [MAGIC_2]
 *      [Header property list]
 *      [Num keys: 4b integer]
 *      keys(
 *          [Key Encoding Type: 2b short]
 *          [Key Identifier Length: 2b short]
 *          [Key Identifier: byte array]
 *          [Wrapped Key Length: 2b short]
 *          [Wrapped Key: byte array]
 *      )
 *      enciphered, optionally deflated payload(
 *          files(
 *              [File property list]
 *              [File data: byte array]
 *          )
 *          [End record: property list with EOF-Record=true]
 *      )
 *      [SHA-256 digest of the header, key list and payload plain text: byte array]
 * </pre>
 *
 *
 * <b>Property List</b>:<br><br>
 *
 * A property list is a {@code 4b integer} entry count, followed by key/value pairs in the format
 * {@code [key_length][key_bytes][value_length][value_bytes]}, where {@code key_length} and {@code
 * value_length} are {@code 2b short} values, followed immediately by the raw bytes of the key and
 * value strings. Currently the {@code UTF-8} character set is hard-coded. Keys are case-sensitive.
 */
@Deprecated
public class WzdOutputFile implements WzdFile {

    /**
     * Key generator to create the file's enciphering key.
     */
    private static KeyGenerator _keyGen;

    /**
     * General metadata for the file, which is mutable.
     */
    private HashMap<String, String> _metaData;

    /**
     * Optional per-file metadata, which exists only during current file.
     */
    private HashMap<String, String> _fileMetaData;

    /**
     * A list of cryptography providers to use for different categories of crypto services.
     * See {@link WzdFile.ProviderClass}.
     */
    private HashMap<WzdFile.ProviderClass, String> _providers;

    /**
     * The random key that enciphers the payload.
     */
    private SecretKey _fileKey;

    /**
     * The WZED file to write.
     */
    private FileOutputStream _fileOut;
    /**
     * Both this stream and its inner close() override only flush, so the nested streams never
     * close the FileOutputStream; close() does that explicitly.
     */
    private DataOutputStream _dataOut;

    /**
     * Running digest for the verification hash written at the end of the file.
     */
    private MessageDigest _verifyDigest;

    /**
     * Flag that designates if the wzed file can hold multiple files.
     */
    private boolean _isArchive;

    /**
     * Deflate compression level of the payload; 0 means no compression.
     */
    private int _compressionLevel;

    /**
     * The initialization vector for cryptography.
     */
    private byte[] _initVec;

    /**
     * The number of files opened in the wzed file so far.
     */
    private int _fileCount;

    /**
     * The stream that meters how many bytes are written for current file;
     */
    private MeteredOutputStream _fileStream = null;

    /**
     * A stream to write the subfile payload.
     */
    private DataOutputStream _payloadStream = null;

    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdOutputFile.class);

    public WzdOutputFile(File file, Key[] keyList, boolean archive, boolean compress, Map<ProviderClass, String> providers) throws IOException, GeneralSecurityException {
        // Every key's algorithm must be "RSA" or "AES", or writeKeyList throws partway through,
        // after the header is already written.
        init(file, keyList, archive, compress, providers);
    }

    public WzdOutputFile(File file, KeyPair[] keyList, boolean archive, boolean compress, Map<ProviderClass, String> providers) throws IOException, GeneralSecurityException {

        // save copy of public keys separately, enable shared implementation code
        Key[] myList = new Key[keyList.length];
        for (int i = 0; i < keyList.length; ++i) {
            // Only public keys are used for wrapping; the private halves are never stored.
            myList[i] = keyList[i].getPublic();
        }
        init(file, myList, archive, compress, providers);
    }

    protected void init(File file, Key[] keyList, boolean archive, boolean compress, Map<ProviderClass, String> providers) throws IOException, GeneralSecurityException {

        _isArchive = archive;
        _fileCount = 0;
        _compressionLevel = (compress ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);

        // generate key for enciphering data stream
        _fileKey = generateFileKey();

        if (providers != null) {
            setProviders(providers);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", getProvider(ProviderClass.JCE));
        LOG.debug("Initialized payload cipher with provider {}", cipher.getProvider());
        cipher.init(Cipher.ENCRYPT_MODE, _fileKey);
        // The IV goes into the header and into each key identifier hash, so it has to be captured
        // before either is written.
        _initVec = cipher.getIV();

        // initialize main header metadata
        _metaData = new HashMap<>();
        _metaData.put("Archive", Boolean.toString(archive));
        _metaData.put("Compress", Integer.toString(_compressionLevel));

        _metaData.put("Version", "2");
        _metaData.put("Payload-Alg", "AES");
        _metaData.put("Payload-Spec", "AES/CBC/PKCS5Padding");
        _metaData.put("Key-Id-Alg", "SHA1");
        _metaData.put("Key-Wrap-Spec-RSA", "RSA/ECB/PKCS1Padding");
        _metaData.put("Key-Wrap-Spec-AES", "AES/ECB/NoPadding");

        _metaData.put("Init-Vector", StringUtils.toHexString(_initVec));
        _metaData.put("Verification-Hash", Boolean.toString(true));

        // open file for writing, init verify digest
        _verifyDigest = MessageDigest.getInstance("SHA-256");

        _fileOut = new FileOutputStream(file);
        _dataOut = new DataOutputStream(_fileOut) {
            @Override
            public void close() throws IOException {
                LOG.debug("dataOut stream close method called");
                flush();
            }
        };

        // file initialization is complicated enough to require some
        // cleanup. an error during init is the only time we use this
        // flag.
        boolean success = false;

        try {

            // The magic bytes are written outside the digest stream, so they are not part of the
            // verification hash.
            _dataOut.write(MAGIC_2);

            // before writing properties, assign a new digest stream
            DigestOutputStream digServer = new DigestOutputStream(_dataOut, _verifyDigest) {
                @Override
                public void close() throws IOException {
                    // Closing only flushes, so headerStream.close() cannot close the file
                    // underneath it.
                    flush();
                }
            };

            DataOutputStream headerStream = new DataOutputStream(digServer);

            // write the metadata properties block
            writePropertyList(_metaData, headerStream);
            try {
                // A clone is used so that logging the interim digest does not reset the running
                // digest.
                MessageDigest dig = (MessageDigest) _verifyDigest.clone();
                byte[] hvp = dig.digest();
                LOG.debug("Digest after property list written: {}", StringUtils.toHexString(hvp, ' '));
            } catch (CloneNotSupportedException ignored) {
                LOG.warn("Clone not supported");
            }

            // wrap the file key for each key in the list
            writeKeyList(keyList, headerStream);
            headerStream.close();
            try {
                MessageDigest dig = (MessageDigest) _verifyDigest.clone();
                byte[] hvp = dig.digest();
                LOG.debug("Digest after key list written: {}", StringUtils.toHexString(hvp, ' '));
            } catch (CloneNotSupportedException ignored) {
                LOG.warn("Clone not supported");
            }

            // main payload: digest, then deflate, then encipher to the file
            CipherOutputStream cipherOut = new CipherOutputStream(_dataOut, cipher);

            FilterOutputStream payloadStream = cipherOut;
            if (_compressionLevel > Deflater.NO_COMPRESSION) {
                payloadStream = new DeflaterOutputStream(cipherOut, new Deflater(_compressionLevel));
            }

            DigestOutputStream digPayload = new DigestOutputStream(payloadStream, _verifyDigest);
            _payloadStream = new DataOutputStream(digPayload);

            success = true;

        } finally {
            // On failure, the file handle is released and the exception propagates. A partial file
            // may be left on disk.
            if (!success) {

                // close the underlying streams without error, since error
                // is already going to be thrown
                LOG.error("Error creating file; closing internal file handle");

                try {
                    _dataOut.close();
                } catch (IOException ignore) {
                }
                try {
                    _fileOut.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private void setProviders(Map<ProviderClass, String> providers) {

        LOG.debug("Setting providers");
        if (providers == null) {
            throw new NullPointerException();
        }

        for (ProviderClass pc : providers.keySet()) {
            setProvider(pc, providers.get(pc));
        }
    }

    private void setProvider(ProviderClass pc, String provName) {

        if (provName == null) {
            throw new NullPointerException();
        }
        if (_providers == null) {
            _providers = new HashMap<>();
        }

        LOG.debug("Setting provider {} to {}", pc, provName);
        _providers.put(pc, provName);
    }

    public String getProvider(ProviderClass pc) {
        String provider = pc.getDefault();
        if ((_providers != null) && _providers.containsKey(pc)) {
            provider = _providers.get(pc);
        }
        return provider;
    }

    /**
     * Writes the entry count, then each key/value entry as a property with a {@code UTF-8} string
     * encoding, with length denoted by a signed short, followed by the string data with no explicit
     * null character.
     *
     * @param props  a hash map of all metadata key/value pairs
     * @param output the data stream to write to
     * @throws IOException if any underlying I/O error occurs
     */
    protected void writePropertyList(HashMap<String, String> props, DataOutput output) throws IOException {

        LOG.debug("writing properties to file: {}", props.toString());

        output.writeInt(props.size());

        // HashMap iteration order is unspecified, so entry order in the file is not fixed. Readers
        // must look entries up by key.
        for (String key : props.keySet()) {

            // write out key/value pairs, using UTF-8 char set
            byte[] kbytes = key.getBytes("UTF-8");
            // writeShort keeps only the low 16 bits; keys and values must stay under 65536 UTF-8
            // bytes.
            output.writeShort(kbytes.length);
            output.write(kbytes);

            byte[] vbytes = props.get(key).getBytes("UTF-8");
            output.writeShort(vbytes.length);
            output.write(vbytes);
        }
    }

    /**
     * Generates a new cryptographic key to encipher the data stream with.
     *
     * @throws NoSuchAlgorithmException If the selected algorithm is not available
     */
    protected SecretKey generateFileKey() throws NoSuchAlgorithmException, NoSuchProviderException {

        // The generator is static and shared across instances without synchronization. Its
        // provider is fixed by the first call.
        if (_keyGen == null) {
            _keyGen = KeyGenerator.getInstance("AES", getProvider(ProviderClass.JCE));
            LOG.debug("Using KeyGenerator provider {}", _keyGen.getProvider());
            _keyGen.init(128);
        }

        return _keyGen.generateKey();
    }

    /**
     * Writes the number of keys, then for each key an identifying hash and the file key wrapped by
     * a {@code Cipher} built from that key.
     *
     * @throws IOException              if any underlying I/O error occurs
     * @throws GeneralSecurityException if a required cryptographic method is unavailable or when
     *                                  a key of unknown type is encountered
     */
    protected void writeKeyList(Key[] keyList, DataOutput dataOut) throws IOException, GeneralSecurityException {

        // number of keys the file key is wrapped with
        dataOut.writeInt(keyList.length);

        MessageDigest digest = MessageDigest.getInstance("SHA1", getProvider(ProviderClass.JCA));
        LOG.debug("Hashing keys with provider {}", digest.getProvider());
        for (int i = 0; i < keyList.length; ++i) {

            // init cipher according to key type
            Key cur = keyList[i];
            String keyAlg = cur.getAlgorithm();
            Cipher cipher;

            if (keyAlg.equals("RSA")) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", getProvider(ProviderClass.JCE));
            } else if (keyAlg.equals("AES")) {
                // NoPadding works only because the wrapped file key is 16 bytes, one AES block, as
                // generated with a 128-bit key.
                cipher = Cipher.getInstance("AES/ECB/NoPadding", getProvider(ProviderClass.JCE));
            } else {
                throw new GeneralSecurityException("Unknown key type");
            }

            LOG.debug("Initialized payload cipher with provider {}", cipher.getProvider());

            // key encoding type, the same for both key algorithms
            dataOut.writeShort(1);

            // hash each key, to allow identification on reading without having to perform a test decipher
            digest.update(_initVec);
            byte[] hashedKey = digest.digest(cur.getEncoded());
            dataOut.writeShort(hashedKey.length);
            dataOut.write(hashedKey);

            // wrap the file key with the current key and write to file
            cipher.init(Cipher.WRAP_MODE, cur);
            byte[] deciphKey = cipher.wrap(_fileKey);
            dataOut.writeShort(deciphKey.length);
            dataOut.write(deciphKey);
        }
    }

    /**
     * This method should be used only by this class, to enforce calling rules and expected
     * exception behavior. Subfiles require a property list that is written strictly to the
     * encrypted data stream.
     *
     * @param fileProps a property hash-map that will be written as file metadata
     * @return the stream to access the subfile, valid until next call to {@link #closeFile()}
     * @throws IOException if any underlying I/O error occurs
     */
    protected OutputStream internalOpenFile(HashMap<String, String> fileProps) throws IOException {

        // add property list
        writePropertyList(fileProps, _payloadStream);

        // add binary data
        _fileStream = new MeteredOutputStream(_payloadStream);
        return _fileStream;
    }

    /**
     * The returned {@code OutputStream} is intended to be used only once per call, and then closed.
     * Do not store the {@code OutputStream} for later use, or the underlying file contents will
     * become corrupted.
     *
     * @throws IOException If an additional or invalid file is added
     */
    public OutputStream openFile(String name, long b) throws IOException {

        if (_fileMetaData == null) {
            _fileMetaData = new HashMap<>();

        } else {

            // make sure the input is capable of an additional file
            if (!_isArchive) {
                // Archives allow more files; a non-archive rejects a second openFile, and the
                // first file stays open.
                throw new IOException("Cannot open multiple files in a non-archive");
            }

            // close the current file, so we don't lose it
            closeFile();
            _fileMetaData.clear();
        }

        if (b < 0) {
            // Zero is allowed, despite the message; only negative sizes are rejected.
            throw new IllegalArgumentException("File size must be > 0");
        }

        _fileCount++;
        _fileMetaData.put("File-Name", name);
        _fileMetaData.put("File-Size", Long.toString(b));

        return internalOpenFile(_fileMetaData);
    }

    public void closeFile() throws IOException {

        LOG.debug("closing the current file");
        if (_fileStream == null) {
            return;
        }

        // The byte count must equal the declared File-Size exactly, or closing fails and
        // _fileStream stays open.
        long bytesWritten = _fileStream.bytesWritten();

        long bytesAllowed = Long.parseLong(_fileMetaData.get("File-Size"));
        if (bytesWritten != bytesAllowed) {
            throw new IOException(String.format("Invalid number of bytes written for file [%s]: was %d, should have been %d\n", _fileMetaData.get("File-Name"), bytesWritten, bytesAllowed));
        }
        LOG.debug("wrote correct number of bytes");
        try {
            // MeteredOutputStream's close is assumed not to close the shared payload stream, since
            // later files keep writing to it.
            _fileStream.close();
            LOG.debug("closed file stream");
        } catch (IOException ignore) {
            LOG.warn("Error closing filestream", ignore);
        }
        _fileStream = null;
    }

    public void close() throws IOException {

        if (_dataOut == null) {
            return;
        }

        try {
            // close current file, before closing stream
            closeFile();

            // state end-of-stream to decipher
            if (_fileMetaData == null) {
                _fileMetaData = new HashMap<>();
            }
            _fileMetaData.clear();
            // EOF-Record=true
            // File-Count=N
            _fileMetaData.put("EOF-Record", "true");
            _fileMetaData.put("File-Count", Integer.toString(_fileCount));
            _fileMetaData.put("File-Size", Integer.toString(0));
            // The end record is written as an empty file with File-Size 0, so the closeFile that
            // follows passes the size check.
            internalOpenFile(_fileMetaData);
            closeFile();

            // flush and close payload
            try {
                // Closing flushes the deflater and the final cipher padding. This must happen
                // before the digest is taken and before the raw write below.
                _payloadStream.close();
            } catch (IOException closeError) {
                LOG.warn("Error closing the payload", closeError);
                throw closeError;
            }

            // save plain-text verification hash, via underlying stream
            byte[] digest = _verifyDigest.digest();
            // The digest is written in plain text to the raw stream, after the ciphertext.
            _dataOut.write(digest);
            LOG.debug(String.format("Wrote %d byte digest to file: %s", digest.length, StringUtils.toHexString(digest, ' ')));
        } finally {
            try {
                _dataOut.close();
            } catch (IOException ignore) {
            }
            try {
                _fileOut.close();
            } catch (IOException ignore) {
            }

            // this should be enough to render newly freed object as a no-op.
            _dataOut = null;
            // Nulling these makes any later close() return at once.
            _fileOut = null;
        }
    }
}
