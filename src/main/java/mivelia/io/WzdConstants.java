package mivelia.io;

/** A collection of constants for dealing with Wizard
 * encrypted data streams.  Not all of these data items are
 * read and written, some are "just" needed for sizing.
 */
public final class WzdConstants {
    /**
     * Sub-tag codes repeat across sections: 0x01 means HDR_VERSION, KEY_SYMMETRIC,
     * PAYLOAD_CHECKSUM or FILE_NAME depending on the section being read.
     */
    public static final int MAGIC = 0x45575a44; // EWZD

    /* Tags
     */
    public static final int TAG_HEADER = 0x48454452;      // HEDR
    public static final int TAG_KEYS = 0x4b455953;        // KEYS
    public static final int TAG_PAYLOAD = 0x50594c44;     // PYLD
    public static final int TAG_MAC = 0x484d4143;         // HMAC
    public static final int TAG_SIGNATURE = 0x5349474e;   // SIGN

    /* Header information tags
     */
    public static final byte HDR_VERSION = 0x01;
    public static final short VERSION_MAJOR = 0x0003;
    public static final short VERSION_MINOR = 0x0004;

    public static final byte HDR_KEY_SIZE = 0x02;
    public static final byte HDR_SALT = 0x03;
    public static final byte HDR_ITER = 0x04;

    public static final byte HDR_PAYLOAD_ALG = 0x05;
    public static final byte PAYLOAD_ALG_AES = 0x01;
    /**
     * Written as four hex digits but stored as bytes, so only values up to 0x7F fit without a
     * cast.
     */
    public static final byte PAYLOAD_MODE_CBC = 0x0001;
    public static final byte PAYLOAD_MODE_CTR = 0x0002;
    public static final byte PAYLOAD_PAD_PKCS5 = 0x0001;        // PKCS5Padding
    public static final byte PAYLOAD_PAD_NONE = 0x0002;         // NoPadding

    public static final byte HDR_META = 0x06;
    public static final byte HDR_ORIGIN = 0x07;

    /**
     * (byte)0xFF is -1 as a signed byte. An int of 255 from InputStream.read() equals none of
     * these *_END markers unless it is first cast to byte.
     */
    public static final byte HDR_END = (byte)0xFF;                           // (end of header sub-tags)


    /* Key tag data.
     */
    public static final byte KEY_SYMMETRIC = 0x01;
    public static final byte KEY_PUBLIC = 0x02;
    public static final byte KEY_END = (byte)0xFF;

    // ----------------

    public static final byte PAYLOAD_CHECKSUM = 0x01;
    public static final byte CHECKSUM_CRC32 = 0x01;

    public static final byte PAYLOAD_COMPRESS = 0x02;
     public static final byte COMPRESS_NONE = 0x00; // no compression applied
     public static final byte COMPRESS_LOW = 0x01;
     public static final byte COMPRESS_MED = 0x02;
     public static final byte COMPRESS_HIGH = 0x03;

    public static final byte PAYLOAD_END = (byte)0xFF;

    // ----------------

    // file attributes

    public static final byte FILE_NAME = 0x01;
    public static final byte FILE_SIZE = 0x02;
    /**
     * Marks an unknown FILE_SIZE. Real sizes are never negative, so -1 cannot clash with one.
     */
    public static final long SIZE_UNKNOWN = -1;
    public static final byte FILE_FLAGS = 0x03;
    public static final byte FILE_FLAG_READONLY = 0x01;      /* yes/no (have write means no) */
    @Deprecated
    public static final byte FILE_FLAG_EXECUTABLE = 0x02;    /* yes/no */
    public static final byte FILE_FLAG_HIDDEN = 0x04;        /* yes/no */
    /**
     * Evaluates to 0x18. Bits 3-4 hold exactly one type, while bits 0-2 are independent yes/no
     * flags. For example, 0x15 is a symlink that is hidden and read-only.
     */
    public static final byte FILE_FLAG_TYPE_MASK =           /* one value */
         0x00 | 0x08 | 0x10 | 0x18;
    public static final byte FILE_FLAG_TYPE_PLAIN = 0x00;
    public static final byte FILE_FLAG_TYPE_DIR = 0x08;
    public static final byte FILE_FLAG_TYPE_SYMLINK = 0x10;
    public static final byte FILE_FLAG_TYPE_SPECIAL = 0x18;  /* any kind of special */
    public static final byte FILE_MODIFIED = 0x04;          /* mod time, mseconds/1970 */
    public static final byte FILE_ACCESSED = 0x05;           /* atime, see above */
    public static final byte FILE_PERMS = 0x06;              /* posix perms/mode string representation */

    public static final byte FILE_END = (byte)0xFF;

    // ----------------

    /**
     * The default symmetric encryption algorithm; AES.
     * 
     */
    public static final String DEFAULT_PAYLOAD_ALG = "AES";

    /**
     * The default symmetric encryption cipher spec; CBC PKCS5Padding.
     * 
     */
    public static final String DEFAULT_PAYLOAD_SPEC = "AES/CBC/PKCS5Padding";

    /**
     * The default encryption block size, in bits, for the payload.  DEFAULT_PAYLOAD_ALG
     * requires 128 (16 * 8), so this is a given.
     * 
     */
    public static final int DEFAULT_PAYLOAD_ALG_BLOCK_BITS = 128;

    /**
     * The encryption key size, in bits, for the payload.
     *
     */
    public static final int DEFAULT_PAYLOAD_ALG_KEY_BITS = 128;

    /**
     * The Java SE default algorithm for PKI-based key wrapping.
     * 
     */
    public static final String DEFAULT_WRAP_PKI_ALG = "RSA";

    /**
     * The Java SE default cipher spec for PKI-based key wrapping.
     * 
     */
    public static final String DEFAULT_WRAP_PKI_SPEC = "RSA/ECB/PKCS1Padding";

    /**
     * The default algorithm for symmetric key wrapping.
     * 
     */
    public static final String DEFAULT_WRAP_SYM_ALG = "AES";

    /**
     * The default cipher spec for symmetric key wrapping.
     * 
     */
    public static final String DEFAULT_WRAP_SYM_SPEC = "AES/ECB/NoPadding";

    /**
     * The default algorithm for identifying keys in "who to encrypt for"
     * key items.
     * 
     */
    public static final String DEFAULT_KEY_ID_ALG = "SHA-256";

    /**
     * The default algorithm for verifying and authenticating data.
     * 
     */
    public static final String DEFAULT_MAC_ALG = "HmacSHA256";

    /**
     * The default number of secret key bits when signing via a MAC.
     * 
     */
    public static final int DEFAULT_MAC_KEY_BITS = 256;


    /**
     * The default algorithm for signing and authenticating data via
     * asymmetric encryption.
     * 
     */
    public static final String DEFAULT_SIGNATURE_ALG = "SHA256withRSA";

    /**
     * Default number of iterations to stretch keys.
     * 
     */
    public static final int DEFAULT_KEY_STRETCH_ITER = 2048;

    /**
     * Default algorithm for stretching keys.
     * 
     */
    public static final String DEFAULT_KEY_STRETCH_ALG = "SHA-256";

    /**
     * Default number of bits of salt in keys.
     * 
     */
    public static final int DEFAULT_SALT_BITS = 256;

    /**
     * Default number of bytes to use as block size when blocking payload
     * data.  1k, same as file blocking.
     *
     */
    public static final int DEFAULT_PAYLOAD_BLOCK_BYTES = 1024;

    /**
     * Default number of bytes to put in each data block before writing
     * it.  1k.
     * 
     */
    public static final int DEFAULT_FILE_BLOCK_BYTES = 1024;

    /**
     * The default provider for support functions to JCA engine classes.
     * 
     */
    static public final String DEFAULT_JCA_PROVIDER = "SUN";
    /**
     * The default provider for support functions to JCE engine classes.
     * 
     */
    static public final String DEFAULT_JCE_PROVIDER = "SunJCE";

    /**
     * The default PKCS#11 provider to use.
     * 
     */
    static public final String DEFAULT_PKCS11_PROVIDER = "SunPKCS11-ActivCard";
}
