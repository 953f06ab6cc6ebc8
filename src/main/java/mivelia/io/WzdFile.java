/*
 * Holds shared constants for reading and writing Wizard data: two eight-byte magic markers, each
 * also given as a long, default algorithm names for payload, key ID, verification and key
 * wrapping, and an enum that gives each provider class a default provider name.
 */
package mivelia.io;

/** A collection of constants for dealing with Wizard
 * encrypted data streams and information.
 */
public interface WzdFile {
    public static final byte[] MAGIC_1 =
        {
            (byte)0x9c, (byte)0x9b, (byte)0x9a, (byte)0x99,
            (byte)0x98, (byte)0x97, (byte)0x96, (byte)0x95
        };
    /**
     * Holds the same eight bytes as MAGIC_1 packed big-endian, so it can be compared with a value
     * from a big-endian readLong.
     */
    public static final long MAGIC_1_LONG = 0x9c9b9a9998979695L;
    public static final byte[] MAGIC_2 =
        { // <<EW20>>
            (byte)0x3c, (byte)0x3c, (byte)0x45, (byte)0x57,
            (byte)0x32, (byte)0x30, (byte)0x3e, (byte)0x3e
        };
    /**
     * Big-endian long form of MAGIC_2, byte for byte.
     */
    public static final long MAGIC_2_LONG = 0x3c3c455732303e3eL;

    public static final String DEFAULT_KEY_ID_ALG = "SHA1";
    public static final String DEFAULT_PAYLOAD_ALG = "AES";
    public static final String DEFAULT_PAYLOAD_MODE = "CBC";
    public static final String DEFAULT_PAYLOAD_PAD = "PKCS5Padding";
    /**
     * A compile-time constant joined from the three parts above, giving "AES/CBC/PKCS5Padding" as
     * a Cipher transformation string.
     */
    public static final String DEFAULT_PAYLOAD_SPEC =
        DEFAULT_PAYLOAD_ALG + "/" +
        DEFAULT_PAYLOAD_MODE + "/" +
        DEFAULT_PAYLOAD_PAD;
    public static final int DEFAULT_PAYLOAD_KEY_SIZE = 128;

    public static final String DEFAULT_VERIFY_ALG = "SHA-256";

    public static final String KEY_WRAP_RSA_SPEC = "RSA/ECB/PKCS1Padding";
    public static final short KEY_WRAP_RSA_ID = 1;

    public static final String KEY_WRAP_AES_SPEC = "AES/ECB/NoPadding";
    public static final short KEY_WRAP_AES_ID = 1;


    /**
     * Each constant stores the provider name passed to its constructor, and getDefault returns it
     * unchanged; for example, PKCS11.getDefault() yields "SunPKCS11-ActivCard".
     */
    public static enum ProviderClass {
        JCE("SunJCE"),
        JCA("SUN"),
        PKCS11("SunPKCS11-ActivCard");
        
        private String _defaultValue;
        ProviderClass(final String defaultValue) {
            this._defaultValue = defaultValue;
        }
        
        public String getDefault() {
            return _defaultValue;
        }
    }
}
