package mivelia;

/**
 * Constant boolean switches describing the build, which
 * influence operation of the program by activating or
 * deactivating program features and changing messaging.
 */
@SuppressWarnings("ClassNamePrefixedWithPackageName")
public final class BuildConfig{

    /**
     * Source code reference.
     * <p>The second colon-separated field ("m" followed by a
     * number) is parsed as the origin by {@link Constants}.</p>
     */
    @SuppressWarnings("ConstantDeclaredInAbstractClass")
    public static final String source = ">3.5:m62:=RELEASE-3.5.3:^1:@3da98d587f1a:0-0bb319dbceb4";

    /**
     * Development build flag.
     */
    public static final boolean isDevel = false;

    /**
     * Contact information to display, if any.
     */
    public static final String contact = null;

    /**
     * Primary web address.
     */
    public static final String urlPrimary = "https://portal.example/";

    /**
     * Local web address, if any.
     */
    public static final String urlLocal = null;

    /**
     * Escrow key information, if any.
     */
    public static final Object[] escrowKeyInfo = null;

    /**
     * Whether FIPS mode is expected.
     */
    public static final boolean expectFIPS = true;

    /**
     * Logic toggle for FIPS that restricts operation when set.
     */
    public static final boolean enforceStrictFIPS = false;

    /**
     * Ciphering passwords for Keychain entries.
     */
    public static final boolean keyPasswordsCiphering = true;

    /**
     * Enforce-strict complexity passwords.
     * <p> Check description of {@link Mins} for
     * strength levels.</p>
     */
    public static final boolean keyPasswordsEnforce = false;

    /**
     * Detect when a Keychain entry password can be deciphered.
     */
    public static final boolean keyPasswordsDecipherDetect = false;

    /**
     * Enforce minimum password complexity strength levels that
     * cannot be disabled at runtime.
     * <p> Check description of {@link Mins} for
     * strength levels.</p>
     */
    public static final boolean keyPasswordsEnforceHardMinimums = false;

    /**
     * Minimum password complexity levels.
     */
    public static final class Mins{
        public static final int passLength = 14;
        public static final int capLetters = 2;
        public static final int lowerLetters = 2;
        public static final int specialChars = 1;
        public static final int numbers =1;
    }

    /**
     * Debug build variant flag.
     */
    @SuppressWarnings("ConstantDeclaredInAbstractClass")
    public static final boolean debugVariant = false;


    /**
     * Use/Support CAC PKCS#11 library.
     */
    public static final boolean keyCAC = true;
    /**
     * Use/Support GDS PKCS#11 library.
     */
    public static final boolean keyGDS = false;
    /**
     * Allow certificate files
     */
    public static final boolean keyCertFiles = true;
    /**
     * Allow keychains
     */
    public static final boolean keyKeychains = true;

    /**
     * activates 'File Add via Chooser' menu item
     */
    public static final boolean auuFileAddViaChooser = true;

    /**
     * activates 'Gen passphrase' menu items
     */
    public static final boolean auuGenPassphrase = true;

    /**
     * activates 'Gen keypair' menu items
     */
    public static final boolean auuGenKeypair = true;

    /**
     * activates exporting the CAC certificate
     */
    public static final boolean auuExportCACCert = true;

    /**
     * activates 'Configure CAC PKCS#11 Libraries' menu item
     */
    public static final boolean auuConfigureCACLibs = true;

    /**
     * activates 'TPSWinInstaller' menu item and backend
     */
    public static final boolean auuTPSWindowsInst = true;

    /**
     * activates 'TPSLinuxGenScript' menu item and backend
     */
    public static final boolean auuTPSLinuxGenScript = true;

    /**
     * activates 'Help Log' menu item
     */
    public static final boolean auuHelpLog = true;

    /**
     * activates 'Help System Info'
     */
    public static final boolean auuHelpSystemInfo = true;


    // Custom options

    /**
     * activates 'Process inputs as separate batches' option
     */
    public static final boolean aucPostProcInputs = true;

    /**
     * enables user input for metadata to be created for
     * input files
     */
    public static final boolean aucPromptMetadata = true;

    /**
     * Enable the file-style selection.
     */
    public static final boolean aucFileDisplayStyle = true;

    /**
     * Enable display of encrypted files.
     */
    public static final boolean aucFileDisplayEncrypted = true;

    /**
     * Tooltip for displayed files.
     */
    public static final boolean aucFileDisplayTooltip = true;

    /**
     * activates 'Ask for every file' output option
     */
    public static final boolean aucFileAskOutput = true;

    /**
     * activates 'Secure Delete' option for files
     */
    public static final boolean aucSecureDelete = true;

    /**
     * Show Password menu option visibility
     */
    public static final boolean aucKeychainShowPass = true;

    /**
     * Restore archive Attributes menu option visibility
     */
    public static final boolean aucArchiveRestoreAttr = true;

    /**
     * AES key length option visibility
     */
    public static final boolean aucAESKeyLength = true;

    /**
     * Clear Clipboard (Password/Passphrase) menu item.
     */
    public static final boolean aucClipboardAutoClear = true;

    /**
     * Compatibility switch for 3.3 salt iteration handling.
     */
    public static final boolean aucCompat33SIter = false;

    private BuildConfig() {}
};
