/*
 * Reads a version 3 WZD container: a plain header of tagged fields, a list of wrapped key entries,
 * then an encrypted payload of file entries followed by a stored HMAC. Construction parses the
 * header and key list, gets the AES payload key and the HMAC key from a matching key entry, and
 * stacks a block reader, an AES/CBC decrypting stream, optional inflation and a MAC stream over
 * the file. Callers then alternate nextEntry and read; each entry's bytes feed a checksum that is
 * compared when the entry is left. verifyAndClose comes last: it drains to the end of the entry
 * list, finishes the HMAC, compares it with the stored value and closes. getFacts parses only the
 * header and key list, and a later constructor can resume reading from its result.
 */
package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.util.Pass;
import mivelia.util.PrefixedLogger;
import mivelia.util.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

/**
 * Decrypts and reads an input stream that follows the &lt;act&gt; format, WZD,
 * version 3.
 */
public class WzdInputStreamV3 extends WzdInputStream {

    /**
     * Used by static code such as getFacts and failure; instances log through LOG, which adds a
     * position prefix.
     */
    private static final Logger BASELOG = Log.getFor( Log.Cat.WZDIO,
            WzdInputStreamV3.class);

    /**
     * The header, key list, payload tag, IV and trailing MAC are read from this stream directly;
     * entry data is read only through the stacked streams built on it.
     */
    private InputStream _baseStream;
    /**
     * Top of the decrypting stack; every payload header and entry byte passes through it. It is
     * replaced once when compression is on.
     */
    private MacInputStream _payloadStream;
    /**
     * Non-null only while the current entry has unknown size (-1); in that case this stream, not
     * _currentEntryBytes, decides where the entry ends.
     */
    private BlockInputStream _blockStream;
    /**
     * Running checksum over the current entry's bytes, reset by each nextEntry call.
     */
    private Checksum _checksum;
    private DataIO _dataReader;
    private CipherSource<WzdException> _cipherclerk;
    private MessageDigestSource _digester;
    /**
     * The two halves of the header's version int: index 0 is compared against major 3, index 1
     * against minor 4.
     */
    private short[] _version;
    /**
     * AES key length in bits (128, 192 or 256); it is also the PBKDF2 output length.
     */
    private int _keySize = 0;
    private byte[] _salt = null;
    /**
     * Tells the stream constructor whether the header carried a salt; the peek constructor sets it
     * directly.
     */
    private boolean _saltRead = false;
    /**
     * PBKDF2 iteration count from header tag 4.
     */
    private int _iter = 0;
    private boolean _iterRead = false;
    /**
     * Level from the payload header, 0 to 3; any nonzero value turns on inflation.
     */
    private int _compression = 0;
    /**
     * Origin mark from header tag 7; getFacts copies it out.
     */
    private int _origin = 0;
    /**
     * Scratch space for discardBytes, allocated with 1024 bytes on first use.
     */
    private byte[] _discardBuf = null;
    /**
     * Optional sink for user-facing warnings; it is also handed to every entry created.
     */
    private Consumer<String> _logcallback = null;
    private WzdEntry _currentEntry = null;
    /**
     * Bytes left in the current entry. A positive value counts down, 0 means no entry or nothing
     * left, and -1 marks block mode.
     */
    private long _currentEntryBytes = 0L;
    /**
     * Set once the entry list's end tag is read, so later nextEntry calls return null without
     * touching the stream.
     */
    private boolean _entryListFinished = false;
    private WzdMeta _meta = null;
    /**
     * Current stage of parsing. It supplies the log prefix and lets closeStreams detect a repeated
     * close.
     */
    protected PosStatus _positional_status = PosStatus.INITIAL;

    // create a new WzdException and log a throwable and local message.
    // If the error is a EOFException, drop the exception and set it to null.
    // This just adds a note that we ran into an unexpected read EOF.
    private static final WzdException failure(Throwable t, String format, Object... args) throws WzdException {
        if (t instanceof EOFException) {
            t = null;
            format = "[hit EOF of input file] " + format;
        }
        // The exception is returned, not thrown, so each call site reads "throw failure(...)" and
        // the compiler sees the branch end.
        return WzdException.LT(BASELOG, t, format,  args);
    }

    // Read the header and the key list of the file by creating an actual instance of
    // WzdInputStreamV3 and querying it, without decrypting anything.
    // Negative inoff values report failures: -1 not readable as V3, -2 too short, -3 I/O error.
    static WzdInputFact getFacts( Path p) throws IOException {
        WzdInputFact ret = new WzdInputFact();
        ret.path = p;
        try (FileChannel fc = FileChannel.open( p, StandardOpenOption.READ)) {
            {
                // Only the first 8 bytes are examined. The loop repeats because one channel read
                // may return fewer bytes than asked.
                ByteBuffer bb = ByteBuffer.allocate(8);
                while (bb.remaining() > 0) {
                    if (-1 == fc.read(bb)) {
                        break;
                    }
                }
                // A file shorter than 8 bytes gets -2 and no version.
                if (bb.remaining() > 0) {
                    ret.inoff = -2;
                    return ret;
                }
                bb.flip();
                // Both views start at offset 0 of the flipped buffer in big-endian order, so ival
                // is the first 4 bytes and lval is all 8.
                long lval = bb.asLongBuffer().get();
                int  ival = bb.asIntBuffer().get();
                // The 4-byte value is the same magic that ptsetup checks. The two older formats
                // are told apart by all 8 bytes and get inoff -1 because this class cannot read
                // them. A file matching none falls through and is rejected by the constructor
                // below, also giving -1.
                if (ival == 1163352644) {
                    ret.fver = 3;
                } else if (lval == 4340420381684809278L) {
                    ret.fver = 2;
                    ret.inoff = -1;
                    return ret;
                } else if (lval == -7161960797921896811L) {
                    ret.fver = 1;
                    ret.inoff = -1;
                    return ret;
                }
            }
            // Rewinding lets the private constructor re-read the magic and header from the start.
            // It stops right after the key-list tag and does no key lookup or decryption.
            fc.position(0);
            try (WzdInputStreamV3 wis = new WzdInputStreamV3(Channels.newInputStream(fc))) {
                DataIO dr = wis._dataReader;
                ret.fver = dr.toInt(wis._version[0], wis._version[1]);
                ret.iter = wis._iter;
                ret.keysize = wis._keySize;
                ret.salt = wis._salt;
                ret.meta = wis._meta;
                ret.origin = wis._origin;
                // The position just past the key-list tag is what the peek constructor later seeks
                // to. It must be taken here, before the key entries are skipped.
                ret.inoff = fc.position();
                // Now seek through the WZD file and count the entries of the keylist
                byte blocktype = 0;
                // readByte yields a signed byte, so a stored 0xFF arrives as -1 and ends the loop.
                for ( blocktype = dr.readByte( wis._baseStream);
                        blocktype != -1;
                        blocktype = dr.readByte( wis._baseStream)) {
                    // Type 2 entries are searched by findMatchingPublicKeyEntry and type 1 by
                    // findMatchingPassphraseEntry, so these counts show which unlocking methods
                    // the file offers.
                    if (blocktype == 2) {
                        ++ret.kcount_pkey;
                    } else if (blocktype == 1) {
                        ++ret.kcount_pass;
                    } else {
                        BASELOG.warn( String.format( "Unknown key code type 0x%x, skipping", blocktype));
                    }
                    // Each key entry is a type byte, a length, then that many body bytes. A type
                    // of -1 ends the list.
                    // skipNBytes throws EOFException when the list ends inside an entry.
                    long skipcnt = dr.readShort( wis._baseStream);
                    wis._baseStream.skipNBytes( skipcnt);
                }
                // A major version other than 3 only produces a warning; the facts are still
                // returned.
                if (wis._version[0] != 3) {
                    BASELOG.warn( "File format {} not what was expected!", wis._version[0]);
                }
            } catch (WzdException e) {
                // A header that the V3 parser rejects gives -1. The outer handler sets -3 on any
                // I/O error, including EOF inside a key entry, and this overrides a value already
                // stored.
                ret.inoff = -1;
            }
            BASELOG.trace( "Facts gathered:  {}", ret.toString());
        } catch (IOException e) {
            ret.inoff = -3;
        }
        return ret;
    }

    /**
     * Parses only up to the key-list tag and leaves every crypto field unset. getFacts uses it
     * alone; the stream constructor runs it first.
     */
    private WzdInputStreamV3(InputStream in) throws WzdException {
        ptsetup( in);  // stream input and parsing
    }

    /**
     * Reads the magic, the header tag, the header fields and the key-list tag, in that order,
     * checking each tag against a fixed value. On success the stream sits at the first key entry;
     * any mismatch or short read throws before later stages run.
     */
    private void ptsetup( InputStream in) throws WzdException {
        _baseStream = Objects.requireNonNull( in, "null stream argument");
        // DataIO receives the instance logger, so its messages carry the current position prefix.
        _dataReader = new DataIO( LOG);

        /* KEYWORD:  MAGIC MAGIC NUMBER
         *
         * check magic number
         */
        final int mgc;
        try {
            mgc = _dataReader.readInt( _baseStream);
        } catch (IOException e) {
            throw failure( e, "Unable to read file identifier.");
        }
        if (1163352644 != mgc) {
            throw new WzdException("Not a WZD3 file.");
        }
        LOG.debug( "read magic number");

        /*
         * check the header tag
         */
        final int htag;
        try {
            htag = _dataReader.readInt( _baseStream);
        }   catch (IOException e) {
            throw failure( e, "Unable to read header tag.");
        }
        if (1212499026 != htag) {
            throw new WzdException("Header tag not present--corrupt file.");
        }
        LOG.debug( "read header tag");

        // The status changes before readHeader so that its log lines carry the header prefix.
        _positional_status = PosStatus.FILE_HEADER;  // ready for header

        /*
         * read the header
         */
        readHeader( _baseStream);
        LOG.debug( "finished reading header");

        // Picks at most one warning. A major above 3 is reported as much newer, a major below 3 as
        // a mismatch, and major 3 with a minor above 4 as a newer minor. For example, 3.5 gets the
        // third message and 3.2 gets none.
        if (null != _logcallback) {
            final String fmt = "This file was created by a %s version (%d) of %s; prepare for errors!";
            final String newer = "much newer";
            final String whom = "Encryption Wizard";
            String msg = null;
            if (3 < _version[0]) {
                msg = String.format( fmt, newer, (int)_version[0], whom);
            } else if (3 > _version[0]) {
                msg = String.format( "File version mismatch: V3 path for a V%d file; errors are likely.  Please report this as a bug.", _version[0]);
            } else if (4 < _version[1]) {
                msg = String.format( "This file was created by a newer version of %s; minor inconsistencies may arise.", whom);
            } else if (4 > _version[1]) {
                // older minor versions get no message
            }
            if (null != msg) {
                _logcallback.accept( msg);
            }
        }

        // From here on the stream is inside the key list; log lines use the key-list prefix.
        _positional_status = PosStatus.FILE_KEYS;  // ready for keylist
        /*
         * read the key list tag (section header)
         */
        final int ktag;
        try {
            ktag = _dataReader.readInt( _baseStream);
        }   catch (IOException e) {
            throw failure( e, "Unable to read key tag.");
        }
        if (1262836051 != ktag) {
            throw new WzdException("Key tag not present--corrupt file.");
        }
        LOG.debug( "read key list tag");
    }

    /** When you have already read (peeked at) an encrypted Wizard file, you can
     *  continue with unlocking the (already dearmored and prepped) file.
     *
     * @param peek a WzdInputFact that is reusable
     * @param pw the user supplied passphrase; null when a key pair is used
     * @param pkey the user's key pair, used when no passphrase is given
     * @param streams primative crypto stream providers
     * @param logcallback an optional callback for exceptional hurdles to be called
     */
    public WzdInputStreamV3( WzdInputFact peek, Pass pw, KeyPair pkey,
                             StreamParams streams,
                             Consumer<String> logcallback)
        throws WzdException {
            // An inoff above zero means getFacts parsed this file up to the key list. The header
            // fields are then copied from peek, and a new channel on the same path is positioned
            // at that offset, so reading resumes at the first key entry. Any other inoff,
            // including the negative failure codes, re-parses the file from the start through
            // ptsetup.
            _logcallback = logcallback;
            if (peek.inoff > 0) {
                try {
                    SeekableByteChannel sbc = Files.newByteChannel( peek.path);
                    sbc.position( peek.inoff);
                    _baseStream = Channels.newInputStream( sbc);
                    _dataReader = new DataIO( LOG);
                    // int2shorts reverses the toInt packing that getFacts applied, restoring the
                    // major and minor numbers.
                    _version = _dataReader.int2shorts( peek.fver);
                    _keySize = peek.keysize;
                    _salt    = peek.salt;
                    // Both flags are set because peek carries the salt and iteration count as
                    // getFacts read them.
                    _saltRead = true;
                    _iter    = peek.iter;
                    _iterRead = true;
                    _meta    = peek.meta;
                } catch (IOException e) {
                    throw failure( e, "Unable to set file offset pointer.");
                }
            } else {
                try {
                    ptsetup( Files.newInputStream( peek.path));
                } catch (IOException e) {
                    throw failure( e, "Unable to set (unpeeked) file offset pointer.");
                }
            }
            // Both branches leave the stream at the first key entry, which is where
            // cryptoStreamsInit expects it.
            cryptoStreamsInit( pw, pkey, streams);
        }

    /** Create a new reader to read an encrypted Wizard file, with all the locking
     *  and encryption parts. This stream will be positioned at the beginning of
     *  the encrypted data, after the wrapped keys.
     *
     * @param in the &lt;act&gt; file to read, dearmbored, and placed at the beginning
     * @param pw the user supplied passphrase; null when a key pair is used
     * @param streams primative crypto stream providers
     * @param pkey the user's key pair, used when no passphrase is given
     * @param logcallback an optional callback for exceptional hurdles to be called
     */
    public WzdInputStreamV3( InputStream in, Pass pw, KeyPair pkey,
                             StreamParams streams,
                             Consumer<String> logcallback )
        throws WzdException {

        // The header is parsed first, so the salt and iteration flags are known for the checks
        // below.
        this( in);
        _logcallback = logcallback;

        if (pw == null && pkey == null) {
            throw new WzdException( "No key provided");
        }

        // This check fails only when the header had neither a salt nor an iteration count.
        if (pw != null && !_saltRead && !_iterRead) {
            throw new WzdException( "passphrase given but no salt or iteration count were in the header");
        }
        cryptoStreamsInit( pw, pkey, streams);
    }

    // init the crypto stream and ready ourselves to provide raw decrypted bytes
    private void cryptoStreamsInit( Pass pw, KeyPair pkey, StreamParams streams)
        throws WzdException {
        // Expects the stream at the first key entry. It derives or selects the wrapping key, scans
        // the key list for an entry whose id matches, and unwraps the payload and MAC keys. It
        // then reads the payload tag and IV, builds the decrypting stack and consumes the payload
        // header, ending at ENTRY_STREAM ready for nextEntry.
        _cipherclerk = Objects.requireNonNull( streams.getCipherSource(), "null cipher provider");
        Hut8.Hut4 hs = Objects.requireNonNull( streams.getKeyUtils(), "null key utils");
        _digester = Objects.requireNonNull( streams.getMessageDigestSource(), "null digest source");
        MessageDigest dig = null;
        { // use it to identify secret keys
            try {
                // One SHA-256 digest computes the key id on either path.
                dig = _digester.getMessageDigest( "SHA-256");
            } catch (GeneralSecurityException e) {
                throw failure( e, "Unable to search for secret keys.  Algorithm %s not supported.", "SHA-256");
            }
        }

        // Find the encryption identification strings and try to decrypt the various keys
        SecretKey[] keys = null;
        if (null != pw) {
            SecretKey sk = null; // then the as symmetric key to decrypt payload and mac keys
            try {
                // PBKDF2 with SHA-256 over the passphrase, header salt and iteration count yields
                // an AES key of _keySize bits; a size of 256 gives 32 bytes. This key both
                // identifies the key entry and unwraps its keys.
                sk = hs.generatePbkdf2Key( pw.asCharArray(), _salt, _iter, _keySize,
                        "SHA-256", "AES");
            } catch (WzdException e) {
                throw failure( e, "Unable to generate PBKDF2 key from passphrase; %s may not be not supported.",
                        "SHA-256");
            } catch (InterruptedException e) {
                throw failure( e, "Generating PBKDF2 key was interrupted before it could finish.");
            }
            if (Constants.isDebug( "privacy")) {
                LOG.debug( "PRIVACY:  generated key from passphrase <<{}>>", pw.asString());
            }
            keys = findMatchingPassphraseEntry( _baseStream, dig, _salt, sk);
        } else {
            keys = findMatchingPublicKeyEntry( _baseStream, dig, _salt, pkey);
        }
        // Null means the key list ended without an entry whose id matched. The error is tagged
        // with the ancillary value badkey, unlike the corruption errors raised elsewhere.
        if (keys == null) {
            // For this exception, we should pass some cause indicating we failed to
            // find a key.
            WzdException e;
            if (null != pw) {
                e = new WzdException("Invalid passphrase used to decrypt file.");
            } else {
                e = new WzdException("Invalid key used to decrypt file.");
            }
            e.setAncillary("badkey");
            throw e;
        }

        Mac mac1 = null;
        Mac mac2 = null;
        boolean dbg_hmac = Constants.isDebug( "io.hmac");
        if (dbg_hmac) {
            // keys[1] is the MAC key and keys[0] the payload key, in the order
            // findMatchingKeyEntry fills them.
            final byte[] enc = keys[1].getEncoded();
            System.err.format( ">> io.hmac KEY %s\n", StringUtils.toHexString( enc, ':'));
        }
        try {
            // mac1 comes from the default provider. mac2 exists only when io.hmac debugging is on,
            // pinned to the SunJCE provider, so the two results can be printed side by side in
            // verifyAndClose.
            mac1 = Mac.getInstance( "HmacSHA256");
            if (dbg_hmac) {
                mac2 = Mac.getInstance( "HmacSHA256", "SunJCE");
            }
        } catch (NoSuchAlgorithmException|NoSuchProviderException e) {
            throw failure( e, "Unable to create MAC instance for calculating payload HMAC; %s not supported.",
                    "HmacSHA256");
        }
        try {
            // Both Macs use the same unwrapped key, so their results should agree.
            mac1.init( keys[1]);
            if (dbg_hmac) {
                mac2.init( keys[1]);
            }
        } catch (InvalidKeyException e) {
            throw failure( e, "Invalid MAC key read from key list.  File may be modified or corrupted.");
        }

        /*
         * KEYWORD:  AES INITIALIZATION
         *
         * read the payload block tag
         */

        _positional_status = PosStatus.PLD_HEADER;
        // The payload tag and IV are still plaintext and are read straight from the base stream.
        final int ptag;
        try {
            ptag = _dataReader.readInt( _baseStream);
        } catch (IOException e) {
            throw failure( e, "Unable to read payload tag from file");
        }
        if (1348029508 != ptag) {
            throw failure( null, "Payload tag not present.  File may be modified or corrupted.");
        }
        LOG.debug( "read payload tag");

        /*
         * read the Initialization Vector (IV), used to init the AES cipher
         */
        IvParameterSpec ivSpec = null;
        try {
            // The IV length comes from the file as an unsigned 16-bit value, followed by exactly
            // that many bytes.
            byte[] iv = new byte[_dataReader.readUnsignedShort( _baseStream)];
            _dataReader.readBuf( _baseStream, iv);
            ivSpec = new IvParameterSpec( iv);
            LOG.debug( "read the IV");
            iv = null;
        }   catch (IOException e1) {
            throw failure( e1, "Unable to read initialization vector from file.");
        }

        /*
         * KEYWORD:  DATA STREAM
         *
         * create the data input stream for reading blocks
         */
        BlockInputStream gis = null;
        try {
            // BlockInputStream sits between the file and the cipher. The trailing MAC tag is later
            // read from _baseStream directly, once the payload is exhausted.
            gis = new BlockInputStream( _baseStream, Constants.isDebug( "io.block"));
            LOG.debug( "initialized the data block stream");
        }   catch (IOException e) {
            throw failure( e, "Unable to initialize the data block stream.");
        }

        /*
         * create the data cipher stream
         */
        final Cipher cipher = _cipherclerk.DECRYPT( "AES/CBC/PKCS5Padding", keys[0], ivSpec);
        CipherInputStream cis = new CipherInputStream( gis, cipher);
        LOG.debug( "initialized the data cipher stream");

        /*
         * create the data MAC stream
         */
        if (dbg_hmac) {
            // The MAC stream sits above the cipher, so the bytes it sees are decrypted bytes, not
            // ciphertext.
            _payloadStream = new MacInputStream( cis, mac1, mac2);
        } else {
            _payloadStream = new MacInputStream( cis, mac1);
        }
        LOG.debug( "initialized the data MAC stream from {}", mac1.getProvider().getName());

        // The payload header is read through the MAC stream before any inflation is set up,
        // because it is what says whether compression is on.
        readPayloadHeader( _payloadStream);
        LOG.debug( "read the payload header");

        if (0 != _compression) {
            // The inflater wraps the cipher stream, not the previous MAC stream. The new MAC
            // stream reuses mac1 and mac2, so the running HMAC goes on in the same Mac objects
            // that already saw the payload header.
            final InflaterInputStream iis = new InflaterInputStream( cis);
            LOG.debug( "initialized the data decompression stream");
            if (dbg_hmac) {
                _payloadStream = new MacInputStream( iis, mac1, mac2);
            } else {
                _payloadStream = new MacInputStream( iis, mac1);
            }
            LOG.debug( "re-initialized the data MAC stream");
        }

        /* protect invalid checksum specs */
        if (null == _checksum) {
            // The fallback ensures read and nextEntry can always update and compare a checksum.
            _checksum = new CRC32();
        }
        // From here on, nextEntry's assertion that the status is at least ENTRY_STREAM holds.
        _positional_status = PosStatus.ENTRY_STREAM;
        _closed = false;
    }

    /**
     * The supplier runs at every log call, so the prefix follows _positional_status as it changes.
     * Field initialisers run before any constructor body, so ptsetup can already use LOG.
     */
    protected final Logger LOG = new PrefixedLogger( BASELOG, ()->_positional_status.prefix);

    /**
     * Tested by ensureOpen; it is set false at the end of cryptoStreamsInit.
     */
    private boolean _closed = false;

    // check to make sure the payload stream is active
    private final void ensureOpen(PosStatus... pos) throws WzdException {
        // read, nextEntry and verifyAndClose all call this check before touching the streams.
        if (_closed) {
            throw new WzdException( "Unexpected closed stream.");
        }
    }

    /*
     * discard bytes from a stream
     *
     * Read in and discard bytes from the given input stream.
     * The bytes are read into the _discardBuf byte array and then dropped.
     *
     * Parameters:
     *      stream        - The input stream to read bytes from.
     *      tobedonebytes - The number of bytes to read in and discard.
     *
     */
    private void discardBytes(InputStream stream, int tobedonebytes) throws IOException {
        // Reads in 1024-byte chunks plus one partial chunk. For 2500 bytes that is two full reads
        // and one read of 452. A count of zero returns at once; a negative count throws
        // IllegalArgumentException, not IOException.
        if (null == _discardBuf) _discardBuf = new byte[1024];
        if (tobedonebytes < 0) {
            throw new IllegalArgumentException("can't discard negative bytes");
        }
        if ( tobedonebytes == 0 ) {
            return;  // no work
        }
        final int num_full_reads = tobedonebytes / 1024;
        for (int i = 0; i < num_full_reads; ++i) {
            _dataReader.readBuf(stream, _discardBuf);
        }
        // and the final parting read
        int leftover = tobedonebytes % 1024;
        if (leftover > 0) {
            _dataReader.readBuf(stream, _discardBuf, leftover);
        }
    }

    /*
     * verify the header
     *
     * Verify and read the header information from this WizardStream.
     * The information is saved in class data elements.
     */
    private void readHeader(InputStream stream) throws WzdException {
        // Reads tag-length-value fields in any order until the -1 end tag. It fills the version,
        // key size, salt, iteration count, metadata and origin fields, and skips unknown tags.
        boolean gotskey = false;
        byte tag = -1;
        try {
            tag = _dataReader.readByte( stream);
        } catch (IOException e) {
            throw failure( e, "Unable to read tag id specified in header.");
        }
        while (-1 != tag) {
            switch (tag) {
                case 1: // format version
                    try {
                        // int2shorts splits the int into the major and minor halves stored in
                        // _version.
                        final int fver = _dataReader.readIntProperty( stream);
                        _version = _dataReader.int2shorts( fver);
                        LOG.debug( "read file format:  {}.{} / {}", _version[0], _version[1], fver);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read header version specified in header.");
                    }
                    break;
                case 2: // key size
                    try {
                        // The field is 16 bits wide, but only the three AES sizes are accepted.
                        final int ksiz = _dataReader.readUnsignedShortProperty( stream);
                        switch (ksiz) {
                            case 128:
                                _keySize = 128;
                                break;
                            case 192:
                                _keySize = 192;
                                break;
                            case 256:
                                _keySize = 256;
                                break;
                            default:
                                throw new WzdException("Invalid key size specified in header");
                        }
                        gotskey = true;
                        LOG.debug( "read key size: {}", _keySize);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read key size specified in header.");
                    }
                    break;
                case 3: // salt
                    try {
                        // The salt length comes from the property's own length prefix.
                        _salt = _dataReader.readBufProperty( stream);
                        _saltRead = true;
                        LOG.debug( "read s{}", (byte) 3);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read salt specified in header.");
                    }
                    break;
                case 4: // iteration count
                    try {
                        _iter = _dataReader.readIntProperty( stream);
                        _iterRead = true;
                        LOG.debug("read {}.{}", (byte) 4, _iter);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read iteration count specified in header.");
                    }
                    break;
                case 6: // metadata
                    try {
                        byte[] md = _dataReader.readBufProperty( stream);
                        _meta = new WzdMeta( md);
                        LOG.debug("read md{}", (byte) 6);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read metadata specified in header.");
                    }
                    break;
                case 7: // origin mark
                    try {
                        _origin = _dataReader.readUnsignedShortProperty( stream);
                        LOG.debug("read mark {}", _origin);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read origin mark specified in header.");
                    }
                    break;
                default:
                    try {
                        LOG.info( String.format("skipping unknown header id 0x%x", tag));
                        // Unknown fields carry an unsigned 16-bit length, so a header with extra
                        // fields still parses; the bytes are discarded.
                        int ukuz = (int)_dataReader.readUnsignedShort( stream);
                        discardBytes( stream, ukuz);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read and skip unknown header info.");
                    }
                    break;
            }
            try {
                tag = _dataReader.readByte( stream);
            } catch (IOException e) {
                throw failure( e, "Unable to read tag id specified in header.");
            }
        }
        // Only the version and key size are required here. The salt and iteration count are
        // checked only on the passphrase path.
        if (null == _version) {
            throw new WzdException("no file format version in header");
        }
        if (!gotskey) {
            throw new WzdException("no key size in header");
        }
    }

    /**
     * Metadata from header tag 6, or null when the header had none.
     */
    public WzdMeta metadata() {
        return _meta;
    }

    /**
     * In bits; 128, 192 or 256 after a successful header parse.
     */
    public int getAESKeySize() {
        return this._keySize;
    }

    /*
     * find the next key entry of a type
     *
     * Skips key entries until one with the desired type tag is found.
     * Returns the desired tag, or -1 when the end of the key list is reached.
     */
    private byte nextKeyEntry( char keytype, InputStream stream, byte desired_tag) throws WzdException {
        // Expects the stream at a key entry's type byte; keytype only labels log lines. Take types
        // 2, 1, then the end tag, with desired 1. Type 2 is skipped through its signed 16-bit
        // length, and 1 is returned with the stream just past that type byte. Passing -1 as
        // desired skips to the end of the list.
        byte tag = -1;
        try {
            tag = _dataReader.readByte( stream);
            LOG.debug( String.format( "read(%c) initial key tag 0x%02x", keytype, tag));
        }   catch (IOException e1) {
            throw failure( e1, "Unable to read(%c) initial key type tag from key list.", keytype);
        }
        for (; tag != -1;) {
            if (desired_tag == tag) {
                break;
            }
            LOG.debug( String.format( "skipping(%c) key type 0x%x", keytype, tag));
            short ktsz = -1;
            try {
                // The length is signed, and discardBytes rejects a negative value with
                // IllegalArgumentException rather than IOException.
                ktsz = _dataReader.readShort( stream);
                discardBytes(stream, (int)ktsz);
            }   catch (IOException e) {
                throw failure( e, "Unable to read(%c) key entry from key list.", keytype);
            }
            try {
                tag = _dataReader.readByte( stream);
                LOG.debug( String.format( "read(%c) key tag 0x%02x", keytype, tag));
            }   catch (IOException e) {
                throw failure( e, "Unable to read(%c) key type tag from key list.", keytype);
            }
        }
        return tag;
    }

    /*
     * unwrap the keys
     */
    private SecretKey[] findMatchingKeyEntry(
                InputStream stream,
                byte[] keyid,
                Key wrappingKey,
                byte wrapMethod,
                String wrapAlgorithm)
            throws WzdException {
        // Expects the stream just past a type byte equal to wrapMethod. It checks entries of that
        // type one by one until an id matches or the list ends. After a match it skips the rest of
        // the list, so the payload tag comes next on the stream.
        SecretKey[] mkeys = null;
        // The buffer has the id's length: 32 bytes for a SHA-256 id.
        byte[] sid = new byte[keyid.length];
        byte ktype = 0;
        for (;;) {
            final int kidlen;
            try {
                // This first short is the entry's body length, id included. For a 300-byte body
                // with a 32-byte id, a mismatch discards the remaining 268 bytes.
                kidlen = _dataReader.readUnsignedShort( stream);
                _dataReader.readBuf( stream, sid);
            }   catch (IOException e) {
                throw failure( e, "Unable to read in stored id in the key entry.");
            }
            // A matching entry continues with the wrapped payload key, then the wrapped MAC key,
            // each preceded by an unsigned 16-bit length.
            if (Arrays.equals( keyid, sid)) {
                byte[] bencPayloadKey = null;
                try {
                    bencPayloadKey = new byte[_dataReader.readUnsignedShort( stream)];
                    _dataReader.readBuf( stream, bencPayloadKey);
                }   catch (IOException e) {
                    throw failure( e, "Unable to read encrypted payload key in the key entry.");
                }
                byte[] bencMacKey = null;
                try {
                    bencMacKey = new byte[_dataReader.readUnsignedShort( stream)];
                    _dataReader.readBuf( stream, bencMacKey);
                }   catch (IOException e) {
                    throw failure( e, "Unable to read encrypted MAC key in the key entry.");
                }
                Cipher cipher;
                // wrapMethod 2 unwraps with a private key and 1 with the symmetric passphrase key;
                // any other value throws.
                if (2 == wrapMethod) {
                    // decrypt keys using RSA private key
                    cipher = _cipherclerk.UNWRAPKEY( wrapAlgorithm, wrappingKey);
                } else if (1 == wrapMethod) {
                    // decrypt keys using user passphrase.
                    cipher = _cipherclerk.UNWRAPSYM( wrapAlgorithm, wrappingKey);
                } else {
                    throw new WzdException("Unknown key unwrapping code " + wrapMethod);
                }
                Key pk = null;
                // unwrap the payload key
                try {
                    pk = cipher.unwrap( bencPayloadKey, "AES", Cipher.SECRET_KEY);
                } catch (InvalidKeyException e) {
                    throw failure( e, "Key stored in key entry and key used to decrypt payload key do not match.  File may have been modified or corrupted.");
                }   catch (NoSuchAlgorithmException e) {
                    throw failure( e, "Unable to decrypt payload key from key entry.  %s not supported.", "AES");
                }
                // after unwrapping, the cipher has to be reset.  Unwrap mutates the cipher such that
                // we have to reset it.
                try {
                    cipher.init( Cipher.UNWRAP_MODE, wrappingKey);
                } catch (InvalidKeyException e) {
                    throw failure( e, "Key stored in key entry and key used to decrypt MAC key do not match (1).  File may have been modified or corrupted.");
                }
                // unwrap the MAC key
                Key mk = null;
                try {
                    mk = cipher.unwrap( bencMacKey, "HmacSHA256", Cipher.SECRET_KEY);
                } catch (InvalidKeyException e) {
                    throw failure( e, "Key stored in key entry and key used to decrypt MAC key do not match (2).  File may have been modified or corrupted.");
                }   catch (NoSuchAlgorithmException e) {
                    throw failure( e, "Unable to decrypt MAC key from key entry.  %s not supported.", "AES");
                }
                // Index 0 holds the AES payload key and index 1 the HMAC key, the order
                // cryptoStreamsInit relies on.
                mkeys = new SecretKey[2];
                mkeys[0] = (SecretKey)pk;
                mkeys[1] = (SecretKey)mk;
            } else {
                try {
                    // On a mismatch the rest of the entry is skipped and the search moves to the
                    // next entry with the same wrap method. Reaching the end of the list leaves
                    // mkeys null.
                    discardBytes( stream, kidlen - keyid.length);
                }   catch (IOException e) {
                    LOG.warn( "Unable to read additional keys.", e);
                }
                // ktype becomes -1 only when the list end is reached, so no further skipping is
                // needed.
                if (-1 == (ktype = nextKeyEntry( 'L', stream, wrapMethod))) {
                    break;
                }
            }
            if (null != mkeys) {
                break;
            }
        }
        if (null != mkeys) {
            LOG.debug("Found keys in the key entry list.");
        }
        // After a match the remaining entries are still unread. Skipping them puts the stream at
        // the payload tag; otherwise the payload tag read would land inside the key list.
        if (-1 != ktype) {
            // skip the rest of the key list
            nextKeyEntry( 'S', stream, (byte)-1);
        }
        return mkeys;
    }

    // Looks for a passphrase key entry whose id is the salted digest of the
    // key derived from the passphrase.
    private SecretKey[] findMatchingPassphraseEntry
            (   InputStream stream, MessageDigest dig, byte[] salt, SecretKey sk)
        throws WzdException {
        // Returns null at once if the list has no passphrase entry.
        byte keylisttag = nextKeyEntry( 'P', stream, (byte) 1);
        if (-1 == keylisttag) {
            return null;
        }
        // update followed by digest(bytes) hashes the salt and then the key. With a 256-bit key
        // the input is the salt plus 32 key bytes, and the id is 32 bytes.
        dig.update( salt);
        byte[] keyid = dig.digest( sk.getEncoded());
        return findMatchingKeyEntry(
                stream, keyid, sk, (byte) 1, "AES/ECB/NoPadding");
    }

    // Looks for a public key entry whose id is the salted digest of the public key.
    private SecretKey[] findMatchingPublicKeyEntry
            (   InputStream stream, MessageDigest dig, byte[] salt, KeyPair kpkey)
        throws WzdException {
        // The id is built from the public key's encoded form, while the keys are unwrapped with
        // the matching private key.
        PublicKey pub = kpkey.getPublic();
        byte keylisttag = nextKeyEntry( 'K', stream, (byte) 2);
        if (-1 == keylisttag) {
            return null;
        }
        dig.update( salt);
        byte[] keyid = dig.digest( pub.getEncoded());
        return findMatchingKeyEntry(
                stream, keyid, kpkey.getPrivate(), (byte) 2, "RSA/ECB/PKCS1Padding");
    }

    /*
     * read the payload header
     *
     * KEYWORD:  PAYLOAD HEADER
     * Verify and read the data headers from this WizardStream.
     * The information is saved in class data elements.
     */
    private void readPayloadHeader( InputStream stream) throws WzdException {
        // Uses the same tag-value layout as the file header, but reads decrypted bytes through the
        // MAC stream. It sets _compression and may choose the checksum.
        byte tag = -1;
        try {
            tag = _dataReader.readByte( stream);
        } catch (IOException e) {
            throw failure( e, "Unable to read tag in payload header.");
        }
        while (-1 != tag) {
            switch (tag) {
                case 2: // compression
                    LOG.trace( "read compression tag");
                    byte comp = -1;
                    try {
                        comp = _dataReader.readByteProperty( stream);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read compression level from payload header.");
                    }
                    // Levels 0 through 3 are accepted; here only zero versus nonzero matters.
                    switch (comp) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            _compression = comp;
                            break;
                        default:
                            throw new WzdException("unknown compression specified in header: " + comp);
                    }
                    break;
                case 1: // checksum
                    LOG.trace( "read payload checksum tag");
                    int cscm = 0;
                    try {
                        cscm = _dataReader.readUnsignedShortProperty( stream);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read payload checksum from payload header.");
                    }
                    // The high byte of the 16-bit value picks the algorithm: 0x0100 selects CRC32.
                    // Other values leave _checksum as it was, and the low byte is not used here.
                    if (1 == ((cscm >> 8) & 0xff)) {
                        _checksum = new CRC32();
                    }
                    break;
                default:
                    try {
                        LOG.trace( "read unknown tag {}", tag);
                        // Unknown data is skipped one byte at a time, each byte passing through
                        // the MAC stream.
                        int ukuz = _dataReader.readUnsignedShort( stream);
                        while (ukuz-->0) {
                            _dataReader.readByte( stream);
                        }
                    } catch (IOException e) {
                        throw failure( e, "Unable to read and skip unknown tag data from payload header.");
                    }
                    break;
            }
            try {
                tag = _dataReader.readByte( stream);
            } catch (IOException e) {
                throw failure( e, "Unable to read tag in payload header.");
            }
        }
    }

    /*
     * move to the next entry
     *
     * KEYWORD:  INDIVIDUAL ENTRIES
     *
     * If some of the current entry's data has not been read yet, it is skipped,
     * and the entry's checksum is verified. Then the header of the next entry
     * is read. Returns null at the end of the entry list.
     *
     * Note that the entirety of all files in the wizard file must be read and
     * discarded because the streams remain encrypted.
     */

    @Override
    public WzdEntry nextEntry() throws WzdException {
        // Leaving an entry drains its remaining bytes, then reads a trailing 8-byte length and a
        // 4-byte checksum that must equal the running checksum. A new entry's header fields are
        // read until the -1 tag; the file name and size are required.
        ensureOpen();
        assert (_positional_status.compareTo( PosStatus.ENTRY_STREAM) >= 0);
        String curname;
        if (null != _currentEntry) {
            // Long names are cut to their last 10 characters for logging: "archive/data.bin"
            // becomes "...e/data.bin".
            curname = _currentEntry.name(); // shortened for logging
            if (curname.length() > 10) {
                curname = "..." + curname.substring( curname.length() - 10);
            }
            LOG.trace( "nextEntry preparing to skip out of current '{}'", curname);

            long skip_discards = 0;
            try {
                // this.read() updates the checksum and stops at the entry's end in both fixed-size
                // and block mode, so the checksum covers the whole entry.
                while (-1 != read()) { ++skip_discards; }
                if (skip_discards > 0) {
                    LOG.trace( "Skipped {} remaining bytes in current entry '{}'", skip_discards, curname);
                }
            }   catch (IOException e1) {
                throw failure( e1, "Error occurred after reading %d additional bytes from entry '%s'.",
                            skip_discards, curname);
            }

            LOG.trace( "nextEntry preparing to read fallback size for '{}'", curname);
            try {
                // the value is not used; it only has to be present
                _dataReader.readLong( _payloadStream);
            } catch (IOException e1) {
                throw failure( e1, "Unable to read terminating file length from entry '%s'.", curname);
            }
            final long actualsuffixcrc;
            try {
                // readUnsignedInt yields a long in the range 0 to 2^32-1, the same range as
                // CRC32.getValue, so the two compare directly.
                actualsuffixcrc = _dataReader.readUnsignedInt( _payloadStream);
            }   catch (IOException e) {
                throw failure( e, "Unable to read 32-bit checksum from entry '%s'.", curname);
            }
            if (_checksum.getValue() != actualsuffixcrc) {
                throw WzdException.LT( LOG, null, "Checksums for entry '%s' do not match. Stream or file has been corrupted.", curname);
            }
            LOG.trace( "nextEntry finished with current '{}'", curname);
        }
        // The reset also runs on the first call, when there was no current entry.
        _currentEntry = null;
        _currentEntryBytes = 0;
        _blockStream = null;
        _checksum.reset();
        _positional_status = PosStatus.ENTRY_STREAM;
        // After the end tag, further calls such as the one in verifyAndClose return null without
        // reading.
        if (_entryListFinished) {
            return null;
        }

        byte tag = -1;
        try {
            tag = _dataReader.readByte( _payloadStream);
        } catch (IOException e) {
            throw failure( e, "Unable to read tag from entry.");
        }
        // A -1 here means there are no more entries. Any other tag is the first field of the next
        // entry's header.
        if (-1 == tag) {
            _positional_status = PosStatus.ENTRY_END;
            _entryListFinished = true;
            LOG.trace( "end of file entry list");
            return null;
        }
        long fs = 0;
        long md = 0;
        long am = 0;
        String fname = null;
        String fperms = null;
        byte fflags = 0;
        boolean fs_read = false;
        boolean fn_read = false;
        while (tag != -1) {
            switch (tag) {
                case 1:
                    LOG.trace( "tag was FILE_NAME");
                    try {
                        fname = _dataReader.readStringProperty( _payloadStream);
                        // For files with minor version 0, backslash separators become slashes:
                        // "dir\a.txt" becomes "dir/a.txt".
                        if (_version[1] < 1) {
                            if (fname.indexOf( '\\') != -1) {
                                fname = fname.replace( '\\', '/');
                            }
                        }
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read filename from entry.");
                    }
                    fn_read = true;
                    LOG.trace( "FILE_NAME is {}", fname);
                    break;
                case 2:
                    LOG.trace( "tag was FILE_SIZE");
                    try {
                        fs = _dataReader.readLongProperty( _payloadStream);
                        fs_read = true;
                        LOG.trace( "FILE_SIZE is {}", fs);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read file size from entry.");
                    }
                    break;
                case 3:
                    LOG.trace( "tag was FILE_FLAGS");
                    try {
                        fflags = _dataReader.readByteProperty( _payloadStream);
                        LOG.trace( "FILE_FLAGS are {}", fflags);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read file flags from entry.");
                    }
                    break;
                case 4:
                    LOG.trace( "tag was FILE_MODIFIED");
                    try {
                        md = _dataReader.readLongProperty( _payloadStream);
                        LOG.trace( "FILE_MODIFIED is {}", md);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read file modification time from entry.");
                    }
                    break;
                case 5:
                    LOG.trace( "tag was FILE_ACCESSED");
                    try {
                        am = _dataReader.readLongProperty( _payloadStream);
                        LOG.trace( "FILE_ACCESSED is {}", am);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read file access time from entry.");
                    }
                    break;
                case 6:
                    LOG.trace( "tag was FILE_PERMS");
                    try {
                        fperms = _dataReader.readStringProperty( _payloadStream);
                        LOG.trace( "FILE_PERMS is {}", fperms);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read file permissions from entry.");
                    }
                    break;
                default:
                    LOG.trace( "Unknown tag: {}", tag);
                    try {
                        final int tukuz = (int)_dataReader.readUnsignedShort( _payloadStream);
                        discardBytes( _payloadStream, tukuz);
                        LOG.trace( "Discarded {} bytes", tukuz);
                    }   catch (IOException e) {
                        throw failure( e, "Unable to read and skip bytes from unknown tag in entry.");
                    }
                    break;
            }
            try {
                tag = _dataReader.readByte( _payloadStream);
            }   catch (IOException e) {
                throw failure( e, "Unable to read tag from entry.");
            }
        }
        // The name is checked first, so an entry missing both fields reports the missing name.
        if (!fn_read) {
            throw new WzdException("No file name specified.");
        } else if (!fs_read) {
            throw new WzdException("No file size specified.");
        }
        // switch to block mode if the size is unknown (-1)
        if (-1 == fs) {
            LOG.debug("switching to block mode");
            final InputStream nci = new NonClosingInputStream( _payloadStream);
            try {
                _blockStream = new BlockInputStream( nci, true);
            }  catch (IOException e) {
                throw failure( e, "Unable to create block input stream to read in data.");
            }
        }
        _positional_status = PosStatus.ENTRY_BLOCK;
        _currentEntry = WzdEntry.newEntryStoredData( fname, fs, md, am, fflags, fperms, _logcallback);
        // In block mode this is -1. Being nonzero, it keeps read from treating the entry as empty,
        // while the block stream supplies the end.
        _currentEntryBytes = fs;
        LOG.trace( "finished reading file header, new entry prepared for reading {} bytes", _currentEntryBytes);
        return _currentEntry;
    }

    /*
     * read the data
     */
    @Override
    public int read( byte[] b, int off, int len) throws IOException {
        // Returns -1 when there is no entry or the entry is used up. In fixed-size mode len is
        // clamped to the bytes left, so a read never runs into the trailer: with 100 bytes left
        // and len 4096, at most 100 are read.
        ensureOpen();
        if (0 == _currentEntryBytes) {
            LOG.debug("read {} but current entry is empty", len);
            return -1;
        }
        int rc = 0;
        if (null != _blockStream) {
            rc = _blockStream.read( b, off, len);
            // The block stream's end is the entry's end; nothing is added to the checksum.
            if (-1 == rc) {
                return -1;
            }
        } else {
            // _currentEntryBytes != 0, so we can safely cast [0, int.max] +> int
            if (len > _currentEntryBytes) {
                len = (int)_currentEntryBytes;
            }
            rc = _payloadStream.read( b, off, len);
            if (-1 == rc) {
                // The payload ended before the declared size was reached.
                throw new EOFException("Unexpected EOF in current entry.");
            } else {
                _currentEntryBytes -= rc;
            }
        }
        // Only the rc bytes actually returned go into the checksum.
        _checksum.update( b, off, rc);
        return rc;
    }

    /*
     * read a byte
     */
    @Override
    public int read() throws IOException {
        // Single-byte form of read(byte[], int, int), with the same end and EOF rules.
        ensureOpen();
        int rc = 0;
        if (null != _blockStream) {
            rc = _blockStream.read();
            if (-1 == rc) {
                LOG.debug("read1(b) but current entry is empty");
                return -1;
            }
        } else {
            if (0 == _currentEntryBytes) {
                LOG.debug("read1 but current entry is empty");
                return -1;
            }
            rc = _payloadStream.read();
            if (-1 == rc) {
                throw new EOFException("Unexpected EOF in current entry.");
            } else {
                --_currentEntryBytes;
            }
        }
        // rc is in 0..255 here, and Checksum.update(int) uses its low 8 bits.
        _checksum.update( rc);
        return rc;
    }

    // This closes the open stream, without testing it against the recorded MAC.
    private void closeStreams(boolean expected_errors, boolean throw_errors)
            throws IOException {
        // 1) close the MacInputStream, if open, and set it to null
        // 2) otherwise close the base stream (file) and set it to null
        if (_positional_status.closed()) {
            // A second close, or a close after verifyAndClose, does nothing.
            return;
        }
        try {
            // Once cryptoStreamsInit has built the stack, the payload stream is closed. Otherwise,
            // as in the instance getFacts creates, the base stream is closed.
            if (null != _payloadStream) {
                try {
                    _payloadStream.close();
                } catch (IOException e) {
                    if (expected_errors) {
                        LOG.info( "Saw expected payload early-close errors.");
                    } else {
                        LOG.warn( "Payload closing error, "+Log.d( e), e);
                    }
                    if (throw_errors) {
                        throw e;
                    }
                } finally {
                    _payloadStream = null;
                }
            } else {
                // 2) close the base stream and set it to null
                if (null != _baseStream) {
                    try {
                        _baseStream.close();
                    } finally {
                        _baseStream = null;
                    }
                }
            }
        } finally {
            // The status becomes CLOSED even if closing threw, so a later close does not try
            // again.
            _positional_status = PosStatus.CLOSED;
            LOG.debug( "stream is now closed");
        }
    }

    private void closeStreamsAllowErrors() throws IOException {
        // A normal close: errors are logged as warnings and rethrown.
        closeStreams( false, true);
    }


    private void closeStreamsNoThrow() {
        try {
            // An early close: errors are logged as expected and swallowed.
            closeStreams( true, false);
        } catch (IOException e) {
            // squelched
        }
    }

    /*
     * close the stream
     */

    @Override
    public void close() throws IOException {
        LOG.debug("normal closing");
        closeStreamsAllowErrors();
    }

    /**
     * Closes the stream early, ignoring any errors.
     */
    @Override
    public void abortAndClose() {
        LOG.debug("closing the stream early due to external halt");
        closeStreamsNoThrow();
    }


    /*
     * verify the MAC
     */
    @Override
    public boolean verifyAndClose() throws WzdException {
        // Steps, in order: drain and check the last entry, finish the HMAC, read the stored MAC
        // from the base stream, close, then compare. A mismatch returns false instead of throwing,
        // so callers must check the result.
        boolean ret = true;
        LOG.debug("verifying and closing");
        ensureOpen();
        // Make sure we reach the end of the file
        if (null != this.nextEntry()) {
            throw new WzdException("File is an archive. Use 'Expand' to decrypt.");
        }
        // Get the current MAC
        byte[] curMac = _payloadStream.getMAC().doFinal();
        if (Constants.isDebug( "io.hmac")) {
            byte[] MacHex2 = _payloadStream.getMAC2().doFinal();
            System.err.println( "WIS.verifyAndClose calculated MAC length "+curMac.length);
            System.err.println( "WIS.verifyAndClose MAC stats "+_payloadStream.getdebugstats());
            System.err.println( "WIS.verifyAndClose calculated MAC string");
            System.err.println( StringUtils.toHexString(curMac, ':'));
            System.err.println( "WIS.verifyAndClose calculated MAC second string");
            System.err.println( StringUtils.toHexString(MacHex2, ':'));
        }
        int mtag = -1;
        try {
            // The MAC tag follows the payload and is read from the base stream, outside the
            // decrypting stack.
            mtag = _dataReader.readInt( _baseStream);
        } catch (IOException e) {
            throw failure( e, "Unable to read MAC tag from file.");
        }
        /*
         * read the file MAC
         */
        if (1213022531 != mtag) {
            throw new WzdException("MAC tag not present");
        }
        int maclen = 0;
        try {
            // The MAC length is an unsigned 16-bit value, followed by exactly that many bytes.
            maclen = _dataReader.readUnsignedShort( _baseStream);
            LOG.debug("read MAC length: {}", maclen);
        } catch (IOException e) {
            throw failure( e, "Unable to read MAC length from file.");
        }
        byte[] sMac = new byte[maclen];
        LOG.debug("initialized MAC buffer");
        try {
            _dataReader.readBuf( _baseStream, sMac);
            LOG.debug("read MAC");
        } catch (IOException e) {
            throw failure( e, "Unable to read MAC from file.");
        }
        if (Constants.isDebug( "io.hmac")) {
            System.err.println( "WIS.verifyAndClose stored MAC length "+sMac.length);
            System.err.println( "WIS.verifyAndClose stored MAC string");
            System.err.println( StringUtils.toHexString(sMac, ':'));
        }
        // Close the stream to clean up the buffer
        try {
            // The stream is closed before the comparison, so it ends up closed whether or not the
            // MACs match.
            close();
        } catch (IOException e) {
            throw failure( e, "Unable to close input file stream.");
        }
        // Compare the MACs
        if (!Arrays.equals( curMac, sMac)) {
            LOG.warn("Stored MAC does not match calculated MAC (potential error 17).");
            ret = false;
        }
        return ret;
    }

    /**
     * Reading positions within the file, used as log prefixes.
     */
    protected enum PosStatus {
        /**
         * Declaration order matters: nextEntry asserts a status at least ENTRY_STREAM, and
         * closed() tests for CLOSED or later, so CLOSED must stay last.
         */
        INITIAL( "INIT"),       // before the file header
        FILE_HEADER( "FHDR"),   // in unencrypted header
        FILE_KEYS( "FKEY"),     // in encryption keylist
        PLD_HEADER( "PHDR"),    // start PAYLOAD section
        ENTRY_STREAM( "ESTR"),// entered entry
        ENTRY_BLOCK( "EBLK"),  // in data of entry
        ENTRY_END( "EEND"),    // all entries complete
        CLOSED( "CLOSED");      // file is closed
        public final String prefix;
        PosStatus( String pre) {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale.
            prefix = pre.toUpperCase( Locale.ENGLISH);
        }
        boolean closed() {
            // True only for CLOSED, which is the last constant.
            return (compareTo( CLOSED) >= 0);
        }
    }

}
