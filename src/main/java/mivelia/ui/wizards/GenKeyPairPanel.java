/*
 * Runs a six-page Swing wizard that collects a PKCS#12 key storage file, its password, key
 * parameters, an X.500 name and a certificate path. It then generates a key pair, self-signs an
 * X.509 certificate with Bouncy Castle, saves the private key into the key store and writes the
 * certificate to a file. The class is a SwingWorker: doInBackground drives go(), which walks the
 * STATE enum page by page through popup() and each page's ButtonGatekeeper callback, and at
 * FINISHED hands doKeyWork() to a JobManager. Answers are kept in instance fields, so a restart
 * from INIT pre-fills the pages with earlier values. Progress text goes through publish(), reaches
 * process() on the event thread and is printed into a non-modal output dialog; PublishProcessSync
 * lets the worker wait until earlier lines are printed before it writes to that stream directly.
 */
package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.Constants.LocalStatus;
import mivelia.Log;
import mivelia.Self;
import mivelia.crypto.Hut8;
import mivelia.crypto.SecureRandomSource;
import mivelia.ui.UIU;
import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.CommentClickField;
import mivelia.ui.bits.ConstrainedLabel;
import mivelia.ui.bits.GlassButton;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.bits.TextAreaOutputStream;
import mivelia.util.CertUtils;
import mivelia.util.FileUtils;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.util.DefaultJcaJceHelper;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;

/**
 * A SwingWorker whose final result is the LocalStatus of the whole run and whose intermediate
 * values are output lines; publish() from any thread queues them and process() prints them on the
 * event thread.
 */
public class GenKeyPairPanel extends SwingWorker<LocalStatus,String> {

    private static final Logger LOGGER = Log.getFor(GenKeyPairPanel.class);

    // Enumerate general steps; informational text is organized by
    // the outer index matching the ordinal()-1 of the STATE which uses it

    /*
     * General flavor of each stage:
     * - 0:   stage name / visual instruction
     * - 1:   a little discussion
     * - 2:   more discussion
     * - 3+:  sporadic additional discussion
     */
    private enum STATE {
        /**
         * Pages in order: ordinal() is both the step number shown in the title and, minus one, the
         * TEXTS row the page uses. INIT overrides prev() to return itself, so prev() never indexes
         * position -1.
         */
        INIT(null) { public STATE prev() { return this; } },
        EXPLANATION(TEXTS[0]),
        GET_KEY_STORE(TEXTS[1]), GET_PASSWORDS(TEXTS[2]),
        GET_KEY_PARAMS(TEXTS[3]), GET_DNAME(TEXTS[4]),
        GET_CERT_FILE(TEXTS[5]),
        /**
         * FINISHED overrides next() to return itself, so values() is never indexed past its end;
         * together with INIT this bounds both directions.
         */
        FINISHED(null) { public STATE next() { return this; } };

        private final String[] _texts ;
        private STATE(String[] texts) { _texts = texts; }
        public String[] texts() { return _texts; }
        /**
         * Steps by ordinal, e.g. GET_PASSWORDS (3).prev() is GET_KEY_STORE (2) and .next() is
         * GET_KEY_PARAMS (4).
         */
        public STATE prev() { return values()[this.ordinal()-1]; }
        public STATE next() { return values()[this.ordinal()+1]; }
        /**
         * True only for EXPLANATION through GET_CERT_FILE (ordinals 1 to 6); go() loops while this
         * holds, so reaching INIT or FINISHED ends the loop.
         */
        public boolean inProgress() { return compareTo(INIT)>0 && compareTo( FINISHED )<0 ; }
    }

    /**
     * Row n belongs to the state with ordinal n+1; index 0 of each row is the page title and later
     * indices are picked by the show methods, e.g. the password page uses [2] or [3] depending on
     * whether the file exists. The last row, index 6, belongs to no state and holds the restart
     * prompt. Many entries are HTML fragments for labels built by newJLabel.
     */
    private static String[][] TEXTS = {
        new String[] {
            "New Key Pair",

            "This utility walks you through the process of creating a new public/private keypair.  When finished, you will have a public certificate usable for encryption and a private key usable for decryption.",

"Your private key <b>must be protected!</b>&nbsp;&nbsp;If it is stolen, other people can decrypt your files.  If you lose it, you will not be able to decrypt your own files.",
"The public certificate will be &quot;self-signed&quot; and will not be trusted by browsers and other security software.  This makes no difference for Encryption Wizard but may impact how you use the certificate with other software or other people.&nbsp; (You can get your certificate signed by trusted authorities to address those issues, but generating a Certificate Signing Request from your keypair is beyond the scope of this tool.)",
 "Each step requires you to enter information before the <b>Next</b> button will become usable.  If you are ever uncertain as to what information is still missing, hover the mouse over the grayed-out <b>Next</b> button.",

        },

        new String[] {
            "Private Key Storage",

            "Choose a file in which to store your private key.",

            "If the file does not exist, it will be created with your key.  If you choose an existing file, your key will be added to it.",

"Be aware that the private key being created will almost certainly not meet FIPS&nbsp;140-2 specifications.  This will only be a problem if you attempt to use the private key to decrypt under a Government edition of Encryption Wizard.  Decrypting with this private key will only be permitted under non-Government editions, but will otherwise function normally.##This is an unexpected limitation and should be reported as a bug.  More details are in the log.",

"This platform reports no PKCS#12 support <b>at all</b>, and as a result no private key storage is possible.  Without being able to store your private key, this utility serves no purpose.##This is a very unusual situation and should be reported as a bug.  More details are in the log."

        },

        new String[] {
            "Passwords",

            "The key storage file is password-protected.  ",

            "Because you are creating this file (<i>%s</i>&nbsp; from step 2), you must also create a password.",

            "Because you are adding a key to an existing file (<i>%s</i>&nbsp; from step 2), you must provide its password.",

            "That password does not open the key storage file."
        },

        new String[] {
            "Private Key Parameters",

            "The <b>friendly name</b> is a short alias by which this key will be listed in the private key storage and on Encryption Wizard's various key selection screens.  It must not already exist in the private key storage. The <b>expiration</b> does not affect Encryption Wizard but may determine how long other software can work with this certificate.",

            "My %s Encryption Key",

            "The remaining parameters should not be changed if you are unfamiliar with them.&nbsp; The exact choices available depend on your edition of Encryption Wizard, and not all combinations necessarily make good sense for your intended use.&nbsp; Do not mix and match at random!",

            "\u2192 These choices have been limited due to the constraints of FIPS&nbsp;140-2!",

            "\u2192 These choices have been limited due to <font color=red>strong but limited</font> jurisdiction policy files!"
        },

        new String[] {
            "Distinguished Name",

            "These are some potential elements making up an <i>X.500 Distinguished Name</i>.<br><br>The <b>CN</b> element (<i>Common Name</i>) is required; the rest are optional but can be helpful when other people are examining your public certificate.  The Common Name is free-form text but should make sense within the context of its organization, if any.",
            "J. Random User",
            "your.address@example.com",
            "Coffee Consumption Directorate",
            "<i>Organizational Unit</i>, such as a department name",
            "Example DotCom, Inc.",
            "<i>Organization</i>, such as a corporate or division name",
            "The two-letter ISO country code"

        },

        new String[] {
            "Public Certificate",

            "Choose a file in which to save your X.509 public certificate.  It will be stored as plain text (Base64 encoded \"PEM\" format).",

            "If you choose an existing file, it will be <b>replaced</b> with your new certificate."
        },

        new String[] {
            "Try again?",

            "At least one of the errors that just happened seems to be platform-specific, and could potentially be avoided by changing your responses in one or more of the question stages.##No guarantees can be made, but if you would like to restart the process now, the questions can be pre-filled with your previous answers.  Which fields should be changed, and which should be left alone, is best left to a human being like yourself.",
            "Adjust answers"
        }

    };

    static {
        // Forces STATE to initialize now, while TEXTS is still set; its constants read TEXTS in
        // their constructors, so if STATE were first touched after TEXTS is nulled below,
        // initialization would fail with a NullPointerException.
        STATE.values() ;
        // FINISHED has ordinal 7, so this picks TEXTS[6], the "Try again?" row that no state owns.
        RESTART_TEXTS = TEXTS[ STATE.FINISHED.ordinal() - 1 ] ;
        // After this point each row is reachable only through its state or RESTART_TEXTS.
        TEXTS = null;
    }

    private static final String[] RESTART_TEXTS ;
    /**
     * Label for the copy shortcut shown in the output instructions; set once by the static block
     * below.
     */
    private static String COPY_KEYSTROKE ;

    static {
        // Fallback kept when the look and feel has no text field input map or no matching binding;
        // any Throwable, including one from a null map, leaves this value.
        String def = "Ctrl+C" ;
        try {
            InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
            for (KeyStroke keys : im.keys()) {
                int code = keys.getKeyCode();
                int mods = keys.getModifiers();
                // Letter key codes equal their uppercase characters (VK_C is 'C'), so the
                // isUpperCase test keeps only letter keys bound to copy; a Ctrl+C binding yields
                // the modifier text, a plus sign and the key text, such as "Ctrl+C".
                if (Character.isUpperCase(code) && "copy-to-clipboard".equals(im.get(keys).toString())) {
                    def = KeyEvent.getKeyText(code) ;
                    if (mods != 0) {  
                        def = KeyEvent.getKeyModifiersText(mods) + '+' + def ;
                    }
                    break ;
                }
            }
        } catch (Throwable t) {
        } finally {
            // Assigned in finally, so the field is set whether the search succeeds, finds nothing
            // or throws.
            COPY_KEYSTROKE = def ;
        }
    }

    // Just a little more than the bare minimum ...
    private static final Pattern VAGUE_EMAIL_REGEX =
        Pattern.compile( "\\S+@\\S+\\.\\p{Alpha}{2,4}",
                         Pattern.CASE_INSENSITIVE) ;

    /**
     * Bouncy Castle provider used for key generation and the preferred key store type; it stays
     * null if construction failed, and getPanel() then refuses to build a wizard.
     */
    private static final Provider BC ;

    static {

        BouncyCastleProvider temp = null ;

        try {
            temp = new BouncyCastleProvider() ;
        } catch ( Throwable t ) {
            t.printStackTrace( System.err ) ;
        } finally {
            BC = temp ;
            if ( BC != null ) {
                // Also registers the provider with the JCA, so code that looks providers up by
                // name or order rather than passing BC can find it.
                Security.addProvider( BC ) ;
            }
        }
    }

    /**
     * Owner for dialogs; it may be null, in which case the output dialog is placed relative to the
     * screen.
     */
    private final JFrame _parent ;
    private final SecureRandom _random ;
    /**
     * Runs the keytool search started at construction and doKeyWork() at the end; done() shuts it
     * down, and closing the output dialog during key work does too.
     */
    private final JobManager _taskmaster ;
    /**
     * Current page; only go() moves it, and done() logs its ordinal when the run ends unusually.
     */
    private STATE _state ;

    private final PublishProcessSync _ppsync ;

    /**
     * Non-modal output window; it stays hidden until key work starts, and on success done() shows
     * it again and brings it to the front.
     */
    private final JDialog _output_dialog ;
    private final JScrollPane _output_scroll ;
    private final JTextArea _output_textarea ;
    private PrintStream _os ; // cleared by done()

    /**
     * Supplies combo box models for key algorithms, key sizes per algorithm and signature
     * algorithms per size, read from "keygen.properties"; showGetKeyParams chains them together.
     */
    private final KA2M _algs ;

    /**
     * Answers from the pages. They persist across a restart from INIT, so each page pre-fills its
     * fields from them, and doKeyWork reads them all.
     */
    private Path _keystore_path, _cert ;
    private KeyStore _keystore ;
    private String _alias, _key_alg, _key_size, _sig_alg ;
    private String _x500_cn, _x500_email, _x500_ou, _x500_o, _x500_c, _x500_dn ;
    /**
     * Kept as a char array because doKeyWork needs it again, after the password page has closed,
     * to protect the key entry and to write the store.
     */
    private char[] _keystore_pass ;
    /**
     * Initial expiry shown by the spinner on the first visit; replaced by the user's choice when
     * the key parameters page completes.
     */
    private int _validity_months = 6 ;

    /**
     * Filled in doKeyWork from the keytool finder job; used only in the reference command lines.
     */
    private String _cached_keytool_path ;

    // kludgy interface with popup() and callbacks

    private static final int iBACK = 5, iCANCEL = 12, iNEXT = 42 ;

    private static final String
        sBACK = "<< Back", sCANCEL = "Cancel", sNEXT = "Next >>" ;

    /**
     * Builds the hidden output dialog and its text area, starts the background keytool search and
     * loads the algorithm choices; nothing is shown to the user until go() runs.
     */
    private GenKeyPairPanel( JFrame parent, SecureRandomSource srs, int outrows, int outcols ) throws GeneralSecurityException {
        _parent = parent ;
        _random = srs.getSecureRandom() ;
        _taskmaster = Jobs.newManager( "gkpp" );
        _state = STATE.INIT ;

        _ppsync = new PublishProcessSync();

        JLabel sticky = new JLabel( "Key pair creation:" ) ;

        _output_textarea = new JTextArea( outrows, outcols );
        _output_textarea.setFont( sticky.getFont() ) ;
        _output_textarea.setLineWrap( true );
        _output_textarea.setWrapStyleWord( true ) ;
        _output_textarea.setEditable( false ) ; // for now

        _output_scroll = new JScrollPane( _output_textarea ) ;
        _output_scroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS ) ;
        _output_scroll.setPreferredSize(null) ; // don't propagate size to transient dialog
        
        java.awt.Point p ;

        // Places the output dialog 50 pixels right of and below the owner, or below a point one
        // third of the way across the screen; on a 1920x1080 screen with no owner that gives (690,
        // 410).
        if ( _parent != null ) {
            p = _parent.getLocation() ;
        } else {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize() ;
            p = new java.awt.Point( dim.width / 3, dim.height / 3 );
        }
        p.translate(50, 50);

        // The false argument makes the dialog non-modal, so the wizard pages and the output window
        // can be open at the same time.
        _output_dialog = new JDialog( _parent, "New Key Pair ("+Constants.EWFULL+')', false );
        _output_dialog.setVisible(false);
        _output_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // go() stores the job manager under "job manager" only while doKeyWork runs and done()
        // clears it, so closing this window interrupts key work in progress and does nothing once
        // it has ended.
        _output_dialog.addWindowListener( new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    Object o = _output_textarea.getClientProperty( "job manager" );
                    if ( o != null ) {
                        ((JobManager)o).shutdownNow() ;
                    }
                }
            }
        );

        UIU.setEWIcons( _output_dialog );

        _output_dialog.setLayout( new BorderLayout() );
        _output_dialog.add( sticky, BorderLayout.NORTH );
        _output_dialog.add( _output_scroll, BorderLayout.CENTER );
        _output_dialog.pack();
        _output_dialog.setLocation( p );
        _output_dialog.setResizable( true );

        // Starts the search for a keytool executable in the background under the name "keytool
        // finder"; doKeyWork later looks the job up by that same name to put its path into the
        // reference command lines.
        _taskmaster.work( "keytool finder", this::findKeyTool, FindKeyTool );

        // Every output line reaches the text area through this stream, from process() on the event
        // thread and, for the progress text and dots, directly from worker threads.
        _os = new PrintStream( new TextAreaOutputStream( _output_textarea ) ) ;

        _algs = new KA2M( "keygen.properties", LOGGER ) ;
    }

    /**
     * Runs on the worker thread and turns failures of go() into a status. IllegalStateException
     * from a bad page state and Error, which go() throws when a password callback reports UNKNOWN
     * or CANCEL, become ERRORHARD; anything else is dumped and reported as UNKNOWN.
     */
    protected LocalStatus doInBackground() {

        LocalStatus status = LocalStatus.UNKNOWN ;

        try {
            status = go();
        } catch (IllegalStateException e) {
            status = LocalStatus.ERRORHARD;
            LOGGER.error("GKPP go() erroneous state value");
        } catch (Error e) {
            status = LocalStatus.ERRORHARD ;
            LOGGER.error("GKPP go() Error -- stage callback unprepared result", e);
        } catch (Throwable t) {
            status = LocalStatus.UNKNOWN;
            EncryptionWizard.dumpFailure("GKPP go() invocation failure", t, false );
        } finally {
            try {
                Thread.sleep( 100 ) ;
            } catch ( java.lang.InterruptedException e ) {
            }
        }

        return status ;
    }

    /**
     * Runs on the event thread after doInBackground returns. It releases the job manager, the
     * output stream and the key store before it reads the result. An okay status then shows the
     * output dialog scrolled back to the top, CANCEL is only logged, and any other result logs the
     * page ordinal where the wizard stopped.
     */
    protected void done() {

        // Cleared before the shutdown, so the dialog's close handler no longer reaches this job
        // manager.
        _output_textarea.putClientProperty( "job manager", null );
        _taskmaster.shutdownNow() ;
        _os.close() ;
        _os = null ;
        _keystore = null ;

        LocalStatus status ;
        try {
            status = get();
        } catch ( InterruptedException | ExecutionException e ) {
            // A get() that is interrupted or wraps an exception is treated as a user cancel.
            status = LocalStatus.CANCEL ;
        }

        if ( status.okay() ) {
            LOGGER.info("GKPP completed");
            _output_dialog.setVisible(true);
            _output_dialog.toFront();
            JScrollBar bar = _output_scroll.getVerticalScrollBar();
            bar.setValue( bar.getMinimum() );
        } else if ( status == LocalStatus.CANCEL ) {
            LOGGER.info("GKPP done() reports user cancel");
        } else {
            LOGGER.info("GKPP done() reports atypical state {}", _state.ordinal());
        }

        try {
            Thread.sleep( 100 ) ;
        } catch ( java.lang.InterruptedException e ) {
        }
        System.gc();
    }

    /**
     * Formats in an English locale and prefixes "*** " for progress lines or "!!! " for errors;
     * the line is queued through publish() and printed later by process().
     */
    private final void msg( String msgFmt, Object ... args ) {
         publish( String.format( Locale.ENGLISH, "*** "+msgFmt, args ) );
    }

    private final void error( String msgFmt, Object ... args ) {
         publish( String.format( Locale.ENGLISH, "!!! "+msgFmt, args ) );
    }

    /**
     * Appends a fixed block of error lines asking for a report, names the copy shortcut found at
     * startup, and ends with three blank lines.
     */
    private final void postbug() {
        error( "This is an unexpected error.  Please consider emailing us a bug report" ) ;
        error( "about it at <%s>, and", "support@mail.example" ) ;
        error( "include as much information as you can.  The log may be viewed and stored" ) ;
        error( "via Help -> Log, and any errors above may be copied out:  use the mouse" ) ;
        error( "to highlight the appropriate text, then use %s to copy to the clipboard.", COPY_KEYSTROKE ) ;
        publish( "", "", "" ) ;
    }

    /**
     * Prints each chunk as a line, except the PublishProcessSync sentinel. The sentinel is not
     * printed: it flushes the stream and wakes the worker waiting in awaitProcessing(), which
     * shows that every chunk published before it has been written.
     */
    protected void process( List<String> chunks ) {

        for ( String chunk: chunks ) {
            if ( chunk.equals(_ppsync.sentinel) ) {
                _os.flush();
                _ppsync.notifyProcessed() ;
            } else {
                _os.println(chunk);
            }
        }
    }

    /**
     * Drives the pages in order until the state leaves the in-progress range, then runs the key
     * work. Each show method builds its component and registers a gatekeeper callback. popup()
     * gives -1 (Back), -100 (Cancel or close) or 1 (Next), some pages revise that from their
     * callback result, and the sign then picks prev(), INIT or next(). A result of 0 leaves the
     * state unchanged, so the same page is rebuilt and shown again.
     */
    private LocalStatus go() {

        // Must start from INIT; the restart path sets INIT before its recursive call.
        if ( _state != STATE.INIT ) {
            throw new IllegalStateException( "go() begins with invalid " + _state ) ;
        }

        _state = _state.next() ;

        do {
            final Component component ;
            int result = 0 ;
            String[] texts = _state.texts() ;
            // The step number is the state ordinal, so EXPLANATION is step 1 and GET_CERT_FILE is
            // step 6.
            String title = String.format( "%s (step %d of 7)",
                                          texts[0],
                                          _state.ordinal() ) ;
            ButtonGatekeeper gk ;

            // The explanation page has nothing to validate and so no gatekeeper; the last page
            // labels its gated button Finish instead of Next.
            switch ( _state ) {
            case EXPLANATION:
                gk = null ;
                break ;
            case GET_CERT_FILE:
                gk = new ButtonGatekeeper( "Finish" ) ;
                break ;
            default:
                gk = new ButtonGatekeeper( sNEXT ) ;
                break ;
            }

            switch ( _state ) {
            case EXPLANATION:
                component = showExplanation( texts ) ;
                break ;
            case GET_KEY_STORE:
                component = showGetKeystore( texts, gk ) ;
                break ;
            case GET_PASSWORDS:
                component = showGetPasswords( texts, gk ) ;
                break ;
            case GET_KEY_PARAMS:
                component = showGetKeyParams( texts, gk ) ;
                break ;
            case GET_DNAME:
                component = showGetDName( texts, gk ) ;
                break ;
            case GET_CERT_FILE:
                component = showGetCertFile( texts, gk ) ;
                break ;
            default:
                throw new IllegalStateException( "GKPP state " + _state ) ;
            }

            // The explanation page offers only Cancel and a plain Next. Later pages add Back and
            // use the gatekeeper's own button, which stays disabled while any of its reasons is
            // prevented.
            if ( _state == STATE.EXPLANATION ) {
                result = popup( title,
                                component,
                                iCANCEL, sCANCEL,
                                iNEXT, sNEXT ) ;
            } else {
                result = popup( title,
                                component,
                                iBACK, sBACK,
                                iCANCEL, sCANCEL,
                                iNEXT, gk.jbutton() ) ;
            }

            // adjust result
            if ( result > 0 ) {

                try {
                    // some of the pages return at a later
                    //   time and a callback is used
                    switch ( _state ) {
                    // A null result means no PKCS#12 key store type could be created, so the
                    // wizard ends as if cancelled; FALSE means the fallback type was used, and
                    // only a warning is shown before moving on.
                    case GET_KEY_STORE:
                        Boolean bool = gk.callbackResult( Boolean.class ) ;
                        if ( bool == null ) {
                            InformInquire.informErrorHTML( "Keystore failure", texts[4] ) ;
                            result = -100 ;
                        } else if ( ! bool ) {
                            InformInquire.informErrorHTML( "Keystore warning", texts[3] ) ;
                        }
                        break ;
                    case GET_PASSWORDS:
                        // ERRORSOFT (wrong password) shows the password page again; ERRORHARD
                        // steps back to the file choice; OKAY leaves the result at 1. UNKNOWN and
                        // CANCEL are not expected from this callback and raise an Error, which
                        // doInBackground turns into ERRORHARD.
                        switch ( gk.callbackResult( LocalStatus.class ) ) {
                        case ERRORSOFT:
                            result = 0 ;
                            InformInquire.informErrorText( "Password error", texts[4] );
                            break;
                        case ERRORHARD:
                            result = -1 ;
                            InformInquire.informErrorText( "Keystore error", "The selected key storage file could not be accessed, and may not be usable.  More information is in the log.  Please consider choosing a different key storage file." );
                            break;
                        case UNKNOWN:
                        case CANCEL:
                            throw new Error() ;
                        }
                        break;
                    case GET_DNAME:
                        // FALSE here means the user chose Back at the email check, so the name
                        // page is shown again instead of the previous page.
                        bool = gk.callbackResult( Boolean.class ) ;
                        result = ( bool ) ? 1 : 0 ;
                        break ;
                    }
                } catch ( InterruptedException e ) {
                    LOGGER.warn( "go() thread received interrupt while waiting on callback result", e ) ;
                    // An interrupt while waiting for a callback steps back one page.
                    result = -1 ;
                }
            }

            // and branch
            if ( result == -100 ) {
                // Cancel, window close or a missing key store type all set INIT, which ends the
                // loop so that go() returns CANCEL.
                _state = STATE.INIT ;
            } else if ( result > 0 ) {
                _state = _state.next() ;
            } else if ( result < 0 ) {
                _state = _state.prev() ;
            }

        } while ( _state.inProgress() ) ;

        if ( _state == STATE.INIT ) {
            return LocalStatus.CANCEL ;
        } else if ( _state != STATE.FINISHED ) {
            LOGGER.error( "go() exited loop with unfinished {}", _state.ordinal() ) ;
            return LocalStatus.UNKNOWN ;
        }

        LocalStatus status = LocalStatus.UNKNOWN ;

        try {
            // Published so the output dialog's close handler can shut the job manager down while
            // doKeyWork runs.
            _output_textarea.putClientProperty( "job manager", _taskmaster ); 
            _output_dialog.setVisible(true);
            // Blocks this worker thread until doKeyWork, run by the job manager, returns its
            // status.
            status = (LocalStatus) _taskmaster.work( () -> { return doKeyWork(); } )
                                .get() ;
        } catch ( InterruptedException e ) {
            _os.flush() ;
            status = LocalStatus.CANCEL ;
            error( "Interrupted." ) ;
            // Restores the interrupt flag after reporting, so code further up can still see it.
            Thread.currentThread().interrupt();
        } catch ( ExecutionException e ) {
            _os.flush() ;
            status = LocalStatus.ERRORHARD ;
            Throwable t = e.getCause() ;
            LOGGER.error( "generating and extraction failure, stack trace follows", t );
            error( "Error generating keypair:  %s", Log.d( t ) ) ;
        } finally {
            // Statuses for which error() is true are followed by the report request from
            // postbug().
            if ( status.error() ) {
                postbug();
            }
        }

        // After a soft error, offer to restart the questions
        //   with the previous answers kept.

        int choice ;

        // Only a soft error, which doKeyWork returns for problems that changed answers may avoid,
        // offers the restart prompt; only its third button, labelled from RESTART_TEXTS[2],
        // returns iNEXT and restarts.
        if ( status == LocalStatus.ERRORSOFT &&
             ( choice = InformInquire.inquire( _parent,
                                               RESTART_TEXTS[0],
                                               iCANCEL, RESTART_TEXTS[1],
                                               iCANCEL, sCANCEL,
                                               iNEXT, RESTART_TEXTS[2] ) ) == iNEXT ) {

            // A blank line, 80 dashes and another blank line separate the new attempt's output
            // from the old one.
            publish( "", String.join("",Collections.nCopies(80,"-")), "" ) ;
            
            // go back to start; fields should come out
            //   prefilled with previous responses
            _state = STATE.INIT ;
            // Recursion rather than a loop: each restart nests one more go() call, and the status
            // returned is that of the last attempt.
            return go() ;
        }

        return status ;
    }

    /**
     * Runs on a job manager thread after all pages are done. It prints reference keytool commands,
     * generates the key pair, builds and self-signs a certificate, checks the signature and stores
     * the key entry. It then writes the key store and certificate files and rereads the
     * certificate file to print its details. Each failure prints an error and returns at once:
     * ERRORSOFT where changed answers might help, such as a bad name, an unknown key algorithm, a
     * key entry or certificate file problem, and ERRORHARD otherwise.
     */
    private LocalStatus doKeyWork() {

        // optional; reference keytool command lines
        String key_gen_command = null, cer_gen_command = null ;

        try {

            StringBuilder sb = new StringBuilder(200) ;

            // Appending a whole CharSequence adds a trailing space, so chained calls become
            // space-separated arguments; the char and range overloads add nothing. Expressions
            // like '"' + path are String concatenation, so each goes through the spaced overload
            // as one quoted argument.
            Appendable ap = new Appendable() {
                    public Appendable append(CharSequence csq, int start, int end) throws IOException {
                        return sb.append( csq, start, end ) ;
                    }

                    public Appendable append(char c) throws IOException {
                        return sb.append( c ) ;
                    }

                    public Appendable append(CharSequence csq) throws IOException {
                        sb.append(csq).append(' ') ;
                        return this ;
                    }
                };

            // The keytool search started in the constructor may have finished by now; if the job
            // is found, its result, a path or null, is taken from it.
            Job look = _taskmaster.lookup( "keytool finder", String.class );
            if ( look != null ) {
                _cached_keytool_path = (String) look.getNT();
            }

            // The password never appears in the reference line; only the shared store options up
            // to the alias are captured next, for reuse by the export command.
            ap.append(_cached_keytool_path).append( "-v" )
              .append( "-storetype pkcs12" )
              .append( "-keystore").append( '"' + _keystore_path.toString() + '"' )
              .append( "-storepass [REDACTED]" )  // hide password
              .append( "-alias").append( '"' + _alias + '"' );

            String partial_store_args = sb.toString();

            // Validity is given in days at 30 per month, so the initial 6 months becomes 180,
            // which only approximates the calendar months used for the real certificate.
            ap.append( "-genkeypair" )
              .append( "-keyalg").append( _key_alg )
              .append( "-keysize").append( _key_size )
              .append( "-sigalg").append( _sig_alg )
              .append( "-dname" ).append( '"' + _x500_dn + '"' )
              .append( "-validity" ).append( Integer.toString( 30*_validity_months ) )
              .append( "-ext" ).append( "\"KeyUsage=digitalSignature,keyEncipherment,dataEncipherment\"" );

            if ( _x500_email != null ) {
                ap.append( "-ext" ).append( "\"SubjectAlternativeName=EMAIL:"+_x500_email+'"' );
            }

            key_gen_command = sb.toString() ;

            // Resets the builder to the shared store options, so the export command does not carry
            // the generation options.
            sb.setLength(0);
            sb.append(partial_store_args) ;
            ap.append( "-exportcert" )
              .append( "-rfc" )
              .append( "-file" ).append( '"' + _cert.toString() + '"' );

            cer_gen_command = sb.toString() ;

        } catch ( IOException e ) {
            // Appendable declares IOException even though StringBuilder never throws it; after a
            // failure the commands stay null and are not shown.
            LOGGER.warn( "could not build strings of reference keytool commands", e ) ;
        }

        if ( key_gen_command != null) {
            msg("For reference, a similar keypair could be constructed on the current platform using a command line similar to:");
            publish(key_gen_command);
            publish("");
        }

        X500Principal x500Sub ;

        //----------------------------------------------------------
        // Immediate Prep...
        //----------------------------------------------------------

        // trap early

        try {
            // The name is parsed before any costly work, so a malformed Distinguished Name fails
            // early with a soft error, which allows a restart to correct the name page.
            x500Sub = new X500Principal( _x500_dn );
        } catch ( IllegalArgumentException e ) {
            LOGGER.error( "failed to create X.500 principal", e ) ;
            error( "There was an error creating the Distinguished Name from step 5." );
            return LocalStatus.ERRORSOFT ;
        }

        // This is backwards -- could have generated the key pair
        //   earlier, and used missing information for self-signing.
        // Anyhow.

        KeyPairGenerator keygen ;

        try {
            // Passing BC explicitly binds generation to Bouncy Castle instead of to the installed
            // provider order.
            keygen = KeyPairGenerator.getInstance( _key_alg, BC );
            msg( "Prepared a key generator using %s algorithm.", _key_alg ) ;
        } catch ( NoSuchAlgorithmException e ) {
            LOGGER.error( "failed to create a key generator", e ) ;
            error( "The key algorithm selected in step 4 isn't available on this platform." );
            return LocalStatus.ERRORSOFT ;
        }

        int intKeySize = 0 ;

        try {
            // Key sizes come from a combo box as strings; a non-numeric entry comes from the
            // algorithm list, not from the user, so it is a hard error.
            intKeySize = Integer.parseUnsignedInt(_key_size) ;
        } catch ( NumberFormatException e ) {
            LOGGER.error("key size string '{}' is not parsable as a number", _key_size);
            error( "The key size '%s' is not recognized as a number.", _key_size );
            return LocalStatus.ERRORHARD ;
        }

        try {
            // The wizard's SecureRandom supplies randomness for key generation; the same instance
            // later produces the serial number and is given to the signer.
            keygen.initialize(intKeySize, _random) ;
            msg( "Initialized source of random bits from %s using %s algorithm.",
                 _random.getProvider(),
                 _random.getAlgorithm() ) ;
        } catch ( InvalidParameterException e ) {
            LOGGER.error( "failed to initialize keypair generator", e ) ;
            error( "The key size '%s' is reported as not acceptable for the", _key_size );
            error( "key generator algorithm '%s', but we offered it to", _key_alg );
            error( "you anyhow by mistake." );
            return LocalStatus.ERRORHARD ;
        }

        //----------------------------------------------------------
        // Generate the Key Pair...
        //----------------------------------------------------------

        _ppsync.awaitProcessing( 2000 ) ;
        // The wait just before this lets process() print every queued message first; this text and
        // the dots are written straight to the stream and would otherwise appear ahead of them.
        _os.print( "*** Generating public/private key pair... " );

        ScheduledFuture<?> progressTimer = null;
        try {
            // A one-element array lets the lambda decrement the counter; a space follows every
            // tenth dot, so 23 seconds of generation shows ten dots, a space, ten dots, a space
            // and three dots.
            final int pd_count[] = { 10 } ;
            // Dots start after one second and repeat every second on a scheduler thread while
            // generateKeyPair blocks this one; if they cannot be started, generation goes on
            // without them.
            ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor() ;
            progressTimer = ses.scheduleAtFixedRate( () -> { _os.print('.');
                                                             if ( --pd_count[0] == 0 ) {
                                                                 _os.print(' ');
                                                                 pd_count[0] = 10;
                                                             }
                                                             _os.flush() ; }, 1, 1, TimeUnit.SECONDS );
        } catch ( java.lang.Throwable t ) {
        }

        KeyPair pair = keygen.generateKeyPair();
        PublicKey pubK = pair.getPublic() ;
        PrivateKey priK = pair.getPrivate(); 

        // Cancelling without interrupting stops further dots, and the newline ends the dotted line
        // before the next message.
        if ( progressTimer != null ) {
            progressTimer.cancel( false ) ;
            progressTimer = null;
            _os.println();
        }

        LOGGER.info( "Generated key pair ({}-bit {}).", _key_size, _key_alg );

        // The certificate builder works from the public key's encoding; a key that reports another
        // format, or none, ends the run with a hard error.
        if ( ! "X.509".equalsIgnoreCase( pubK.getFormat() ) ) {
            String format = pubK.getFormat();
            if ( format == null ) {
                format = "[does not suppport encoding]" ;
            }
            LOGGER.error( "generated public key format is {}", format );
            error( "The key pair was successfully generated, but the public half should" ) ;
            error( "have been encoded with X.509 and instead reports %s.", format ) ;
            return LocalStatus.ERRORHARD ;
        }

        //----------------------------------------------------------
        // Craft the X.509 Certificate...
        //----------------------------------------------------------

        msg( "...done!  Creating the public certificate next." ) ;

        if ( cer_gen_command != null ) {
            publish("");
            msg("For reference, this step could also be done on the current platform using a command line similar to:");
            publish(cer_gen_command);
            publish("");
        }

        // 30 random bits plus one gives a positive serial number from 1 to 2^30, never zero.
        BigInteger bi = new BigInteger( 30, _random ) ;
        bi = bi.add( BigInteger.ONE ) ;
        // Validity runs from now to the same moment the chosen number of calendar months later;
        // the clone keeps the start date unchanged.
        Calendar startCal = Calendar.getInstance( Locale.US );
        Date startDate = startCal.getTime();
        Calendar endCal = (Calendar) startCal.clone();
        endCal.add( Calendar.MONTH, _validity_months );
        Date endDate = endCal.getTime();

        X509v3CertificateBuilder xb ;

        try {

            // Subject and issuer are the same name, which makes the certificate self-signed. The
            // extensions are basic constraints marked critical and not a CA, critical key usage
            // for signatures and for key and data encipherment, and non-critical extended key
            // usage for email protection.
            xb = new JcaX509v3CertificateBuilder( x500Sub, bi, startDate, endDate, x500Sub, pubK )
                     .addExtension( Extension.basicConstraints, true, new BasicConstraints(false) )
                     .addExtension( Extension.keyUsage, true,
                                    new KeyUsage( KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment ) )
                     .addExtension( Extension.extendedKeyUsage, false,
                                    new ExtendedKeyUsage( KeyPurposeId.id_kp_emailProtection ) ) ;

            // A subject alternative name carrying the email is added only when one was entered;
            // showGetDName stores an empty email as null.
            if ( _x500_email != null && ! _x500_email.isEmpty() ) {
                GeneralNames email = new GeneralNames( new GeneralName( GeneralName.rfc822Name, _x500_email ) );
                xb.addExtension( Extension.subjectAlternativeName, false, email );
            }

            msg( "Prepared to create an X.509 certificate using the Distinguished Name previously entered:  %s", _x500_dn );

        } catch ( CertIOException e ) {
            LOGGER.error( "Error from certificate creation package", e );
            error( "The public key could not be built into an X.509 public certificate due" ) ;
            error( "to \"%s\".  Further details are in the log.", Log.d(e) ) ;
            return LocalStatus.ERRORHARD ;
        }

        //----------------------------------------------------------
        // Craft the Certificate Content Signer...
        //----------------------------------------------------------

        ContentSigner cs ;

        String sigProvReport = null ;
        try {
            // Resolves the signature algorithm name to its OID and asks the default JCA helper
            // which provider supplies it; the provider name is used only to choose a matching
            // certificate loader below.
            AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find( _sig_alg );
            ASN1ObjectIdentifier oid = algId.getAlgorithm() ;
            Provider p =
                    new DefaultJcaJceHelper()
                            .createSignature( oid.getId() )
                            .getProvider() ;
            sigProvReport = p.getName() ;
            LOGGER.trace( "signing algorithm {} provided by {}", _sig_alg, sigProvReport ) ;
        } catch ( NoSuchAlgorithmException e ) {
            LOGGER.error( "no provider can support {} sigalg {}", _sig_alg, e );
            error( "The signature algorithm '%s' is reported as not acceptable", _sig_alg );
            error( "for the key generator algorithm '%s', but we offered it to", _key_alg );
            error( "you anyhow by mistake." );
            return LocalStatus.ERRORHARD ;
        }

        try {
            // Signs with the new private key using the wizard's SecureRandom; an AssertionError is
            // handled the same way as OperatorCreationException.
            cs = new JcaContentSignerBuilder( _sig_alg )
                        .setSecureRandom( _random )
                        .build(priK) ;
            msg( "Prepared to self-sign the certificate using %s algorithm.",
                 _sig_alg );
        } catch ( OperatorCreationException | AssertionError e ) {
            LOGGER.error( "Error from certificate signing package", e );
            error( "The digital signature capabilities could not be activated due" ) ;
            error( "to \"%s\".  Further details are in the log.", Log.d(e) ) ;
            return LocalStatus.ERRORHARD ;
        }

        //----------------------------------------------------------
        // Finalize and Verify the Certificate...
        //----------------------------------------------------------

        X509Certificate cert = null ;

        try {
            // Building applies the signature; the encoded result is then read back as a JCA
            // X509Certificate through a loader for the signing provider, or through the default
            // loader if that provider cannot supply one.
            X509CertificateHolder xch = xb.build( cs );
            // prefer a loader from the signing provider, else the default one
            CertUtils.CertLoader loader ;
            try {
                loader = CertUtils.loadCert( sigProvReport );
            } catch ( CertificateException e ) {
                loader = CertUtils.loadCert();
            }
            cert = loader.from( xch.getEncoded() ) ;

            msg( "Exported the public half of the key into a self-signed certificate." );

        } catch ( GeneralSecurityException e ) {
            LOGGER.error( "Error from certificate extraction package", e );
            error( "The self-signed certificate could not be created." );
        } catch ( IOException e ) {
            LOGGER.error( "I/O error extracting certificate", e );
            error( "The self-signed certificate could not be extracted." );
        } finally {
           // Both catch branches leave cert null, so this is the shared exit for every failure in
           // building or loading the certificate.
           if ( cert == null ) {
               error( "Further details are in the log." );
               return LocalStatus.ERRORHARD;
           }
        }

        // now double check the signature
        try {
            // Checks the self-signature against the matching public key; a failure here is a hard
            // error.
            cert.verify( pubK );
            msg( "Verified that the certificate was properly self-signed.");
        } catch ( InvalidKeyException|CertificateException|NoSuchAlgorithmException|NoSuchProviderException|SignatureException e ) {
            // should never happen
            LOGGER.error( "Should-not-happen error happened after all", e );
            error( "The self-signed certificate has failed its own signature check!" ) ;
            return LocalStatus.ERRORHARD ;
        }

        //----------------------------------------------------------
        // Save the Key Pair into the KeyStore...
        //----------------------------------------------------------

        try {
            // A chain of one certificate, since it is self-signed; the key entry is protected with
            // the same password as the store.
            X509Certificate[] chain = { cert } ;
            _keystore.setKeyEntry( _alias, priK, _keystore_pass, chain ) ;
            msg( "Assigned the new key pair into the private key storage under the '%s' friendly name, using the password from earlier.", _alias ) ;
        } catch (KeyStoreException e) {
            LOGGER.error( "setKeyEntry failure", e ) ;
            error( "The generated public/private pair could not be stored into the key storage due" ) ;
            error( "to \"%s\".  Further details are in the log.", Log.d(e) ) ;
            return LocalStatus.ERRORSOFT ;
        }

        Exception saved_failure = null;

        publish( "" ) ;
        String past = null ;

        try {
            // The store is serialized into memory first and the file is opened only after that
            // succeeds, so a failing store() leaves an existing file as it was. The buffer starts
            // at 2048 bytes, plus the current file size when updating, so a 3000-byte file gives
            // 5048.
            int sizeEstimate = 2048;
            String active ;
            // The wording is chosen before writing, because afterwards the file always exists.
            if ( Files.notExists( _keystore_path ) ) {
                active = "Creating"; past = "Created";
            } else {
                active = "Updating"; past = "Updated";
                sizeEstimate = (int) (sizeEstimate + Files.size(_keystore_path));
            }
            msg( "%s '%s'...", active, _keystore_path ) ;

            try ( ByteArrayOutputStream baos = new ByteArrayOutputStream( sizeEstimate ) ) {

                _keystore.store( baos, _keystore_pass );

                // Files.newOutputStream with no options creates the file or truncates an existing
                // one, so the complete serialized store replaces the old content.
                try ( OutputStream oo = Files.newOutputStream( _keystore_path ) ) {
                    oo.write( baos.toByteArray() ) ;
                }
            } catch ( java.security.KeyStoreException
                      | java.security.NoSuchAlgorithmException
                      | java.security.cert.CertificateException
                      | java.io.IOException
                    ioe ) {
                saved_failure = ioe;
            }
        } catch ( java.io.IOException ioe ) {
            saved_failure = ioe;
        } finally {
            if ( saved_failure != null ) {
                LOGGER.error( "Error saving the keystore", saved_failure );
                error( "The private key storage file could not be stored due" ) ;
                error( "to \"%s\".  Further details are in the log.", Log.d(saved_failure) ) ;
                return LocalStatus.ERRORHARD;
            } else {
                LOGGER.info( "Stored keystore at {}", _keystore_path ) ;
                msg("%s '%s'", past, _keystore_path);
            }
        }

        //----------------------------------------------------------
        // Store the Public Certificate to File...
        //----------------------------------------------------------

        try {
            // saved_failure is still null here, because any earlier failure has already returned;
            // it is reused for the certificate write.
            String active ;
            if ( Files.notExists( _cert ) ) {
                active = "Creating"; past = "Created";
            } else {
                active = "Replacing"; past = "Replaced";
            }
            msg( "%s '%s'...", active, _cert ) ;

            // Opening with default options creates the file or truncates an existing one, which
            // matches the page's warning that an existing file is replaced.
            try ( PrintStream o = new PrintStream(Files.newOutputStream(_cert)) ) {
                CertUtils.storeCertTo(cert, o, true) ;
                LOGGER.info( "Stored certificate at {}", _cert ) ;
            } catch ( IOException | CertificateEncodingException cee ) {
                saved_failure = cee;
            }

            FileUtils.sanePermissions( _cert, false ) ;

        } finally {
            if ( saved_failure != null ) {
                LOGGER.error( "Error saving the certificate file", saved_failure );
                error( "The public certificate file could not be stored due" ) ;
                error( "to \"%s\".  Further details are in the log.", Log.d(saved_failure) ) ;
                return LocalStatus.ERRORSOFT;
            } else {
                msg("%s '%s'", past, _cert) ;
                publish("") ;
            }
        }

        //----------------------------------------------------------
        // Display Certificate 'Factlets' from the File...
        //----------------------------------------------------------

        msg( "Certificate factlets follow.  These are read from '%s' on disk, not from the certificate data in memory.", _cert.getFileName() );

        // Parses the file just written with a fresh X.509 factory, so the printed name, expiry and
        // fingerprint reflect what is on disk; the finally prints two blank lines whether or not
        // this succeeds.
        try {
            try ( InputStream i = Files.newInputStream(_cert) ) {
                CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
                X509Certificate xc = (X509Certificate) cf.generateCertificate(i);
                msg( "X.500 Distinguished Name (Subject/Issuer) is:" );
                publish( xc.getSubjectX500Principal().getName(), "" );
                msg( "Certificate expires:" );
                // Full date and time style in the default locale.
                publish( DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL ).format( xc.getNotAfter() ), "" );
                msg( "SHA-1 fingerprint is:" );
                publish( CertUtils.createFingerprint( xc ) ) ;
            }
        } catch ( IOException | java.security.cert.CertificateException e ) {
            EncryptionWizard.logFailure( "GKPP could not open new cert", e );
            error( "Tried to display the new certificate, but encountered problems." );
            error( "Complete error text is in the log." );
            return LocalStatus.ERRORSOFT;
        } finally {
            publish( "", "" ) ;
        }

        msg("Finished!  This window may be closed at your convenience.  The information above may be copied out if you need");
        msg("to preserve it; use the mouse to highlight the appropriate text, then use %s to copy to the clipboard.", COPY_KEYSTROKE ) ;

        return LocalStatus.OKAY ;
    };

    /**
     * Builds the first page: the first text, then the second beside a warning icon at the narrower
     * width of 360, then each remaining text after a 10-pixel gap; for the explanation row those
     * are texts 3 and 4.
     */
    private Component showExplanation( String texts[] ) {

        JPanel jp = new JPanel( false ) ;
        jp.setLayout( new BoxLayout( jp, BoxLayout.PAGE_AXIS ) ) ;

        int i = 1 ;

        jp.add( newJLabel( texts[i++] ) ) ;
        jp.add( Box.createRigidArea( new Dimension( 0, 10 ) ) ) ;

        JLabel warnLabel = newJLabel( texts[i++], 360 ) ;
        Icon warnIcon = UIManager.getIcon( "OptionPane.warningIcon" ) ;
        warnLabel.setIcon( warnIcon ) ;
        warnLabel.setHorizontalAlignment( SwingConstants.LEADING ) ;
        jp.add( warnLabel ) ;

        for ( ; i < texts.length ; i++ ) {
            jp.add( Box.createRigidArea( new Dimension( 0, 10 ) ) ) ;
            jp.add( newJLabel( texts[i] ) ) ;
        }
        jp.add( Box.createRigidArea( new Dimension( 0, 10 ) ) ) ;

        return jp ;
    }

    /**
     * Builds the key store file page. Each reason registered on the gatekeeper keeps the button
     * disabled while it is prevented, and its text explains why. Only the missing-name reason
     * starts prevented, and every edit of the field runs checkFile again. The whendone callback
     * runs when the page completes and hands TRUE, FALSE or null to go().
     */
    private Component showGetKeystore( String[] texts, ButtonGatekeeper gk ) {

        int KS_NOFILE   = gk.reason( "A filename must be entered" ) ;
        int KS_NOTEMPTY = gk.reason( "The file already exists, but is empty" ) ;
        int KS_CANREAD  = gk.reason( "The file already exists, but permissions prohibit access" ) ;
        int KS_ISFILE   = gk.reason( "The selected name exists, but it's not a file" ) ;

        gk.prevent(KS_NOFILE);

        JPanel jp = new JPanel( new BorderLayout( 10, 15 ) ) ;

        jp.add( newJLabel( texts[1] ), BorderLayout.NORTH ) ;

        JTextField keystorefilename = new JTextField() ;
        jp.add( keystorefilename, BorderLayout.CENTER ) ;

        // Classifies the trimmed path: empty blocks on the missing name; a path that does not
        // exist clears the other reasons because the file will be created; an existing directory,
        // a file without read and write access, or a zero-length file each blocks the button.
        final Consumer<String> checkFile = (String s) -> {

            if ( s.length() == 0 ) {
                gk.prevent( KS_NOFILE );
            } else {
                gk.satisfied( KS_NOFILE );
                File f = new File(s) ;
                if ( f.exists() ) {
                    if ( f.isFile() ) {
                        gk.satisfied( KS_ISFILE );
                        if ( f.canRead() && f.canWrite() ) {
                            gk.satisfied( KS_CANREAD ) ;
                            if ( f.length() == 0 ) {
                                gk.prevent( KS_NOTEMPTY ) ;
                            } else {
                                gk.satisfied( KS_NOTEMPTY ) ;
                            }
                        } else {
                            gk.prevent( KS_CANREAD ) ;
                        }
                    } else {
                        gk.prevent( KS_ISFILE );
                    }
                } else {
                    gk.satisfied( KS_NOTEMPTY );
                    gk.satisfied( KS_CANREAD );
                    gk.satisfied( KS_ISFILE );
                }
            }
        };

        JButton selector = new GlassButton( "Location..." );
        selector.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    SafeFileChooser sfc = SafeFileChooser.pkcs12();

                    sfc.setSafeSelectedFile( keystorefilename.getText() );

                    // Only an approved selection copies the chosen path into the field; the
                    // document listener then validates it.
                    int result = sfc.showOpenDialog(jp);
                    switch ( result ) {
                    case JFileChooser.APPROVE_OPTION :
                        File f = sfc.getSafeSelectedFile();
                        keystorefilename.setText( f.getPath() );
                        // fall thru
                    default:
                        return;
                    }
                }
            } );

        jp.add( selector, BorderLayout.EAST );

        jp.add( newJLabel( texts[2] ), BorderLayout.SOUTH );

        DocumentListener kasp = new DocumentListener() {

                public void removeUpdate( DocumentEvent e ) {

                    String last = keystorefilename.getText().trim() ;

                    checkFile.accept(last);
                }

                public void insertUpdate( DocumentEvent e ) {
                    removeUpdate( e ) ;
                }

                public void changedUpdate( DocumentEvent e ) {
                    removeUpdate( e ) ;
                }
            };

        keystorefilename.getDocument().addDocumentListener( kasp );

        // Set after the listener is attached, so a path kept from an earlier attempt is validated
        // at once and can enable the button right away.
        if ( _keystore_path != null ) {
            keystorefilename.setText( _keystore_path.toString() );
        }

        gk.whendone( Boolean.class,
                     () -> {

            // Stored as an absolute path, so later pages and the reference commands show the full
            // location.
            _keystore_path = Paths.get(keystorefilename.getText().trim()).toAbsolutePath() ;

            // Try to preferentially use the 3DES based keystore format.

            Boolean bool = null ;

            try {
                // The store is only created here; the password page loads or initializes it.
                // Bouncy Castle's "PKCS12-3DES-3DES" type is tried first and gives TRUE. If it
                // fails, the platform's "PKCS12" type gives FALSE, and if neither exists bool
                // stays null.
                _keystore = KeyStore.getInstance( "PKCS12-3DES-3DES", BC );

                bool = Boolean.TRUE ;

            } catch ( IllegalArgumentException | KeyStoreException e ) {
                LOGGER.warn( "Could not use 3DES for certbag, falling back to Sun", e );
                try {
                    _keystore = KeyStore.getInstance( "PKCS12" );
                    bool = Boolean.FALSE ;
                 } catch (KeyStoreException e2) {
                    LOGGER.error( "The current platform cannot use PKCS#12 files!", e2);
                }
            } finally {
                if ( _keystore != null ) {
                    LOGGER.info( "Private key storage {}", _keystore.getProvider().getName() );
                }
            }

            return bool ;
        } );

        return jp ;
    }

    /**
     * Builds the password page. Its mode is fixed once, when the page is built, by whether the
     * file exists: creating a file asks for the password twice, while an existing file asks once
     * and must open with it.
     */
    private Component showGetPasswords( String[] texts, ButtonGatekeeper rc ) {

        final int RC_KS_NOPASS = rc.reason( "A key store password must be entered" ),
                  RC_KS_SHORT  = rc.reason( "The key store password is too short" ) ;
        final int RC_MATCH     = rc.reason( "The key store passwords do not match" ) ;

        rc.prevent( RC_KS_NOPASS ) ;

        final boolean creating = ! Files.exists(_keystore_path);

        GridBagLayout gbl = new GridBagLayout() ;
        GridBagConstraints gbc = new GridBagConstraints() ;

        JPanel jp = new JPanel( gbl );

        gbc.gridx = 0 ;
        gbc.gridy = 0 ;
        gbc.weightx = 1 ;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        gbc.fill = GridBagConstraints.BOTH ;
        gbc.insets = new Insets(0,0,10,0) ;

        int idx = 2 ;

        if ( ! creating ) {
            idx = 3 ;
        }

        // Joins texts[1] with texts[2] or texts[3], which is formatted with the file name only.
        jp.add( newJLabel( texts[1] + String.format( texts[idx], _keystore_path.getFileName() ), 400 ), gbc ) ;

        gbc.gridy++ ;

        LocalPasswordPanel lpp = new LocalPasswordPanel( "Key Storage Password:", ( creating ) ? "Verify Password:" : null ) ;
        jp.add( lpp, gbc ) ;

        JPasswordField pf = lpp.getPass() ;
        JPasswordField pf2 = lpp.getVerify() ;

        if ( creating ) {

            // Listens to both fields and blocks the button while their contents differ. Both start
            // empty and therefore equal, which is why the match reason is not prevented at first.
            // The password copies are zero-filled after each comparison.
            class PairDocumentListener implements DocumentListener {
                final JPasswordField a, b ;
                final int penalty ;
                public PairDocumentListener( JPasswordField a, JPasswordField b, int penalty ) {
                    this.a = a ;
                    this.b = b ;
                    this.penalty = penalty ;
                    this.a.getDocument().addDocumentListener(this);
                    this.b.getDocument().addDocumentListener(this);
                }

                public void removeUpdate( DocumentEvent e ) {
                    char[] c1 = a.getPassword(),
                           c2 = b.getPassword();
                    if ( java.util.Arrays.equals( c1, c2 ) ) {
                        rc.satisfied( penalty ) ;
                    } else {
                        rc.prevent( penalty ) ;
                    }
                    java.util.Arrays.fill(c1, (char) 0);
                    java.util.Arrays.fill(c2, (char) 0);
                }

                public void insertUpdate( DocumentEvent e ) {
                    removeUpdate( e );
                }

                public void changedUpdate( DocumentEvent e ) {
                    removeUpdate( e );
                }
            };

            // Monitor password fields and add (or clear) the
            //   "passwords do not match error message

            new PairDocumentListener( pf, pf2, RC_MATCH ) ;
        }

        DocumentListener dl = new DocumentListener() {

                // Applies the length rule to the first field only. Empty blocks on the missing
                // password and clears the too-short reason, so only one explanation shows; one to
                // five characters block as too short; six or more pass, so "abc" is too short and
                // "abcdef" passes.
                public void removeUpdate( DocumentEvent e ) {
                    if ( e.getDocument().getLength() > 0 ) {
                        if ( e.getDocument().getLength() > 5 ) {
                            rc.satisfied( RC_KS_SHORT ) ;
                        } else {
                            rc.prevent( RC_KS_SHORT );
                        }
                        rc.satisfied( RC_KS_NOPASS ) ;
                    } else {
                        rc.satisfied( RC_KS_SHORT ) ;
                        rc.prevent( RC_KS_NOPASS ) ;
                    }
                }

                public void insertUpdate( DocumentEvent e ) {
                    removeUpdate( e ) ;
                }

                public void changedUpdate( DocumentEvent e ) {
                    removeUpdate( e ) ;
                }
            };

        pf.getDocument().addDocumentListener( dl ) ;

        rc.whendone( LocalStatus.class,
                     () -> {

            // Saved for doKeyWork, which uses it again for the key entry and for writing the
            // store.
            _keystore_pass = pf.getPassword() ;

            InputStream in = null ;
            if ( ! creating ) {
                try {
                    in = Files.newInputStream(_keystore_path) ;
                } catch ( IOException e ) {
                    // shouldn't happen at this point
                    LOGGER.error( "The keystore file is unreadable!", e ) ;
                    return LocalStatus.ERRORHARD;
                }
            }

            try {
                // A null stream, used when creating, initializes an empty store; otherwise the
                // file is read with the password. An IOException caused by
                // UnrecoverableKeyException is taken as a wrong password and gives ERRORSOFT, so
                // go() shows the password page again; any other failure gives ERRORHARD.
                _keystore.load( in, _keystore_pass ) ;
            } catch ( IOException e ) {
                Throwable t = e.getCause() ;
                if ( t instanceof UnrecoverableKeyException ) {
                    // password is probably bad
                    return LocalStatus.ERRORSOFT ;
                } else {
                    LOGGER.error( "Error opening keystore", e ) ;
                    return LocalStatus.ERRORHARD ;
                }
            } catch ( Exception e ) {
                LOGGER.error( "Error opening keystore", e ) ;
                return LocalStatus.ERRORHARD;
            } finally {
                if ( in != null ) {
                    // The stream is closed on every path, and a failure to close is ignored.
                    try { in.close(); } catch ( IOException e2 ) {}
                }
            }

            return LocalStatus.OKAY ;
        } );

        return jp ;
    }

    /**
     * Builds the key parameters page: friendly name, months of validity and three chained
     * algorithm choices. It has to follow the password page, because the name check queries the
     * loaded key store.
     */
    private Component showGetKeyParams( final String texts[], ButtonGatekeeper rc ) {

        final int RC_ALIAS = rc.reason( "The <i>&quot;friendly name&quot;</i> must be entered" ),
                  RC_EXISTS = rc.reason( "That <i>&quot;friendly name&quot;</i> is already present" ) ;

        rc.prevent(RC_ALIAS) ;

        GridBagLayout gbl = new GridBagLayout() ;
        GridBagConstraints gbc = new GridBagConstraints() ;

        JPanel panel = new JPanel( gbl ) ;

        gbc.gridx = 0 ;
        gbc.gridy = 0 ;
        gbc.weightx = 1 ;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        gbc.fill = GridBagConstraints.BOTH ;
        gbc.insets = new Insets(0,0,10,0) ;

        panel.add( newJLabel( texts[1], 500 ), gbc );

        GridBagConstraints gbc2 = new GridBagConstraints() ;
        gbc2.gridx = 0 ;
        gbc2.gridy = 1 ;
        gbc2.insets = new Insets(5,0,5, 10) ;

        JLabel l = newJLabel( "Friendly Name" ) ;
        panel.add( l, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.gridwidth = GridBagConstraints.REMAINDER ;
        gbc2.fill = GridBagConstraints.HORIZONTAL ;

        // The weekday name in the default locale fills the placeholder, giving "My Monday
        // Encryption Key" on a Monday.
        String date = new SimpleDateFormat( "EEEE" ).format( new Date() ) ;
        final String blank = String.format( texts[2], date );

        final JTextField aliasfield = new CommentClickField( blank ) ;
        panel.add( aliasfield, gbc2 ) ;

        gbc2.gridx = 0 ;
        gbc2.gridy++ ;
        gbc2.gridwidth = 1 ;
        gbc2.anchor = GridBagConstraints.EAST ;
        gbc2.fill = GridBagConstraints.NONE ;

        l = newJLabel( "Expiration in..." ) ;
        panel.add( l, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.fill = GridBagConstraints.HORIZONTAL ;
        gbc2.anchor = GridBagConstraints.CENTER ;

        // Whole months from 1 to 120 in steps of 1.
        SpinnerModel sm = new SpinnerNumberModel( 1, 1, 120, 1 ) ;
        JSpinner spinner = new JSpinner( sm ) ;
        panel.add( spinner, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.gridwidth = GridBagConstraints.REMAINDER ;
        gbc2.fill = GridBagConstraints.HORIZONTAL ;
        gbc2.anchor = GridBagConstraints.WEST ;

        l = newJLabel( "...months, beginning now." ) ;
        panel.add( l, gbc2 ) ;

        GridBagConstraints gbc3 = (GridBagConstraints) gbc2.clone() ;
        gbc3.gridx = 0 ;
        gbc3.gridy++ ;
        gbc3.weightx = 1 ;
        gbc3.gridwidth = GridBagConstraints.REMAINDER ;
        gbc3.fill = GridBagConstraints.BOTH ;
        gbc3.insets = new Insets(10,0,5,0) ;

        l = newJLabel( texts[3], 500 ) ;
        panel.add( l, gbc3 );

        // clear the selection until the listeners are in place

        _algs.keysBox().setSelectedItem(null);

        gbc2.gridx = 0 ;
        gbc2.gridy += 2 ;
        gbc2.gridwidth = 1 ;
        gbc2.anchor = GridBagConstraints.EAST ;
        gbc2.fill = GridBagConstraints.NONE ;

        l = newJLabel( "Key Algorithm" ) ;
        panel.add( l, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.anchor = GridBagConstraints.WEST ;

        final JComboBox keyalgbox = new JComboBox( _algs.keysBox() ) ;
        keyalgbox.setPrototypeDisplayValue( "XXXXX" ) ;  // approx "adequate" width
        panel.add( keyalgbox, gbc2 ) ;
        
        gbc2.gridx++ ;
        gbc2.anchor = GridBagConstraints.EAST ;

        l = newJLabel( "Keysize" ) ;
        panel.add( l, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.anchor = GridBagConstraints.WEST ;

        final JComboBox keysizebox = new JComboBox() ;
        keysizebox.setPrototypeDisplayValue( "123456" ) ;
        panel.add( keysizebox, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.anchor = GridBagConstraints.EAST ;

        l = newJLabel( "Signing Algorithm" ) ;
        panel.add( l, gbc2 ) ;

        gbc2.gridx++ ;
        gbc2.anchor = GridBagConstraints.WEST ;

        final JComboBox sigalgbox = new JComboBox() ;

        // rendering hack -- hide the "with KEYALG" suffix
        final ListCellRenderer oldAnnoyingSauce =
            sigalgbox.getRenderer() ;

        sigalgbox.setRenderer( new ListCellRenderer<String>() {

                @Override
                public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
                    // Cuts each signature name at the first "with" found from index 3, so
                    // "SHA256withRSA" displays as "SHA256" and names without it show in full. Only
                    // the display changes: the selected item, and so the saved signature
                    // algorithm, keeps the full name.
                    int where = value.indexOf( "with", 3);
                    String revised = value;
                    if ( where > 0 ) {
                        revised = value.substring(0, where);
                    }
                    return oldAnnoyingSauce.getListCellRendererComponent(list, revised, index, isSelected, cellHasFocus);
                }
            } ) ;

        sigalgbox.setPrototypeDisplayValue( "XXXX12345withXXXXX" ) ;
        panel.add( sigalgbox, gbc2 ) ;

        // Extra notes appear only when Hut8 reports a loaded FIPS module or limited key sizes,
        // each on its own full-width row below the choices.
        if ( Hut8.getActive().isFIPSLoaded() ) {

            gbc2.gridx = 0 ;
            gbc2.gridy++ ;
            gbc2.gridwidth = GridBagConstraints.REMAINDER ;
            gbc2.anchor = GridBagConstraints.EAST ;
            gbc2.fill = GridBagConstraints.BOTH ;
            gbc2.insets = new Insets(10,0,5,0) ;

            l = newJLabel( texts[4], 500 ) ;
            panel.add( l, gbc2 ) ;
        }

        if ( ! Hut8.unlimitedKeys() ) {

            gbc2.gridx = 0 ;
            gbc2.gridy++ ;
            gbc2.gridwidth = GridBagConstraints.REMAINDER ;
            gbc2.anchor = GridBagConstraints.EAST ;
            gbc2.fill = GridBagConstraints.BOTH ;
            gbc2.insets = new Insets(10,0,5,0) ;

            l = newJLabel( texts[5], 500 ) ;
            panel.add( l, gbc2 ) ;
        }

        // Code smell, action live updating keysize/sisgalg lists
        
        keyalgbox.addItemListener( (ieu -> {
                    // Choosing a key algorithm installs that algorithm's key size model, keeps its
                    // mapping on the size box for the size listener, and installs the signature
                    // model for whichever size is now selected.
                    if ( ieu.getID() == ItemEvent.ITEM_STATE_CHANGED &&
                         ieu.getStateChange() == ItemEvent.SELECTED ) {
                        String algorithm = (String) ieu.getItem();
                        KS2SA ks2a = _algs.get(algorithm);

                        keysizebox.putClientProperty("current selection mapping", ks2a);
                        keysizebox.setModel(ks2a.keysBox());

                        // hopefully this works; shouldn't be necessary to call 
                        //   removeItem() or removeAllItems(), right?
                        sigalgbox.setModel((ComboBoxModel) ks2a.get(keysizebox.getSelectedItem()));
                    }
                }) );

        keysizebox.addItemListener( (ieu -> {
                    if ( ieu.getID() == ItemEvent.ITEM_STATE_CHANGED &&
                         ieu.getStateChange() == ItemEvent.SELECTED ) {
                        String keysize = (String) ieu.getItem();
                        // Uses the mapping stored by the algorithm listener to swap in the
                        // signature choices for the newly selected size.
                        KS2SA ks2a = (KS2SA) keysizebox.getClientProperty("current selection mapping");
                        sigalgbox.setModel((ComboBoxModel) ks2a.get(keysize));
                    }
                }) );

        // Restores an earlier algorithm or the configured default. The shared model was cleared
        // before the listeners were added, so this selection fires a SELECTED event; setting the
        // item that is already selected would fire none and leave the size and signature boxes
        // empty.
        _algs.keysBox().setSelectedItem( (_key_alg!=null) ? _key_alg : _algs.getKeyDefault() );

        DocumentListener dl =
            new DocumentListener() {

                // The button stays blocked until the field reports isChanged(); after that, the
                // trimmed name is checked against the loaded key store and blocked if present. A
                // KeyStoreException leaves the existing-name reason as it was.
                public void removeUpdate( DocumentEvent e ) {
                    CommentClickField ccf = (CommentClickField) aliasfield ;
                    if ( ccf.isChanged() ) {
                        rc.satisfied(RC_ALIAS) ;
                        try {
                            if ( _keystore.containsAlias( aliasfield.getText().trim() ) ) {
                                rc.prevent(RC_EXISTS) ;
                            } else {
                                rc.satisfied(RC_EXISTS) ;
                            }
                        } catch ( KeyStoreException e2 ) {}

                    } else {
                        rc.prevent(RC_ALIAS) ;
                    }
                }

                public void insertUpdate( DocumentEvent e ) {
                    removeUpdate( e ) ;
                }

                // changedUpdate reports attribute changes only, so this listener ignores it.
                public void changedUpdate( DocumentEvent e ) {
                }
            } ;

        aliasfield.getDocument().addDocumentListener( dl );
        // Set after the listener, so a name from an earlier attempt is checked again.
        aliasfield.setText( _alias ); // nulls are fine here

        spinner.setValue( _validity_months );

        // Runs when the page completes and copies the trimmed name, the months and the three
        // selections; String.valueOf turns a missing selection into the text "null".
        rc.whendone( () -> {
            _alias = aliasfield.getText().trim() ;
            _validity_months = ((SpinnerNumberModel) spinner.getModel()).getNumber().intValue() ;
            _key_alg = String.valueOf( keyalgbox.getSelectedItem() ) ;
            _key_size = String.valueOf( keysizebox.getSelectedItem() ) ;
            _sig_alg = String.valueOf( sigalgbox.getSelectedItem() ) ;
            LOGGER.debug("key params {}, {}, {}", _key_alg, _key_size, _sig_alg ) ;
        } ) ;

        return panel ;
    }

    /**
     * Escapes commas so they stay inside one value when the name string is parsed, turning "Acme,
     * Inc." into "Acme\, Inc.".
     */
    private String escapeComma( String s ) {
        return s.replace( ",", "\\," ) ;
    }

    /**
     * Builds the Distinguished Name page. Only CN is required; placeholder texts from the row fill
     * the fields until they are changed, and earlier answers are restored after the listener is
     * attached.
     */
    private Component showGetDName( String[] texts, ButtonGatekeeper rc ) {

        final int RC_CN = rc.reason( "The CN (<i>Common Name</i>) must be entered" ) ;

        rc.prevent(RC_CN) ;

        GridBagLayout gbl = new GridBagLayout() ;
        GridBagConstraints gbc = new GridBagConstraints() ;

        JPanel panel = new JPanel( gbl ) ;

        gbc.gridx = 0 ;
        gbc.gridy = 0 ;
        gbc.weightx = 1 ;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        gbc.fill = GridBagConstraints.BOTH ;
        gbc.insets = new Insets(0,0,10,0) ;

        int idx = 1 ;
        panel.add( newJLabel( texts[idx++], 400 ), gbc );

        GridBagConstraints gb2 = new GridBagConstraints() ;
        gb2.gridx = 0 ;
        gb2.gridy = 1 ;
        gb2.gridwidth = 1 ;
        gb2.anchor = GridBagConstraints.EAST ;
        gb2.insets = new Insets(5,0,5,10) ;

        JLabel l = newJLabel( "CN" ) ;
        panel.add(l, gb2);

        gb2.gridx++ ;
        gb2.gridwidth = GridBagConstraints.REMAINDER ;
        gb2.anchor = GridBagConstraints.WEST ;

        // idx walks the row in display order: the CN and EMAIL placeholders, then for OU and O a
        // placeholder and a side note each, then the country note.
        final JTextField cnfield = new CommentClickField( texts[idx++], 30 ) ;
        panel.add( cnfield, gb2 ) ;

        gb2.gridx = 0 ;
        gb2.gridy++ ;
        gb2.gridwidth = 1 ;
        gb2.anchor = GridBagConstraints.EAST ;

        l =  newJLabel( "EMAIL" ) ;
        panel.add(l, gb2);

        gb2.gridx++ ;
        gb2.gridwidth = GridBagConstraints.REMAINDER ;
        gb2.anchor = GridBagConstraints.WEST ;

        final JTextField emailfield = new CommentClickField( texts[idx++], 30 ) ; 
        panel.add( emailfield, gb2 ) ;

        gb2.gridx = 0 ;
        gb2.gridy++ ;
        gb2.gridwidth = 1 ;
        gb2.anchor = GridBagConstraints.EAST ;

        l =  newJLabel( "OU" ) ;
        panel.add(l, gb2);

        gb2.gridx = GridBagConstraints.RELATIVE ;
        gb2.gridwidth = 2 ;
        gb2.anchor = GridBagConstraints.WEST ;

        final JTextField oufield = new CommentClickField( texts[idx++], 20 ) ;
        panel.add(oufield, gb2);

        gb2.gridwidth = GridBagConstraints.REMAINDER ;

        l = newJLabel( texts[idx++], 200 ) ;

        panel.add(l, gb2);

        gb2.gridx = 0 ;
        gb2.gridy++ ;
        gb2.gridwidth = 1 ;
        gb2.anchor = GridBagConstraints.EAST ;

        l =  newJLabel( "O" );
        panel.add(l, gb2);

        gb2.gridx = GridBagConstraints.RELATIVE ;
        gb2.gridwidth = 2 ;
        gb2.anchor = GridBagConstraints.WEST ;

        final JTextField ofield = new CommentClickField( texts[idx++], 20 ) ;
        panel.add(ofield, gb2) ;

        gb2.gridwidth = GridBagConstraints.REMAINDER ;
        l = newJLabel( texts[idx++], 200 ) ;
        panel.add(l, gb2) ;

        gb2.gridx = 0 ;
        gb2.gridy++ ;
        gb2.gridwidth = 1 ;
        gb2.anchor = GridBagConstraints.EAST ;

        l =  newJLabel( "C" ) ;
        panel.add( l, gb2 );

        gb2.gridx = GridBagConstraints.RELATIVE ;
        gb2.gridwidth = 1 ;
        gb2.anchor = GridBagConstraints.WEST ;

        // The country field shows "US" as its placeholder and is three columns wide.
        final JTextField cfield = new CommentClickField( "US", 3 ) ;
        panel.add( cfield, gb2 ) ;
        gb2.gridwidth = GridBagConstraints.REMAINDER ;
        l = newJLabel( texts[idx++] ) ;
        panel.add( l, gb2 );

        DocumentListener docl = new DocumentListener() {

                public void removeUpdate( DocumentEvent e ) {
                    CommentClickField ccf = (CommentClickField) cnfield;
                    if ( ccf.isChanged() ) {
                        rc.satisfied(RC_CN) ;
                    } else {
                        rc.prevent(RC_CN) ;
                    }
                }

                public void insertUpdate( DocumentEvent e ) {
                    removeUpdate( e );
                }

                public void changedUpdate( DocumentEvent e ) {
                }
            } ;

        cnfield.getDocument().addDocumentListener( docl ) ;
        cnfield.setText( _x500_cn ) ;

        // others don't lend themselves well to listeners

        emailfield.setText( _x500_email ) ;
        oufield.setText( _x500_ou ) ;
        ofield.setText( _x500_o ) ;
        cfield.setText( _x500_c ) ;

        rc.whendone( Boolean.class, () -> {

            Boolean bool = Boolean.TRUE ;

            _x500_cn = cnfield.getText().trim() ;

            String val = emailfield.getText().trim();
            _x500_email = ( val.isEmpty() ) ? null : val ;

            if ( _x500_email != null && ! VAGUE_EMAIL_REGEX.matcher( _x500_email ).matches() ) {

                String longer = "The address you entered doesn't <i>look</i>&nbsp; like a typical email address.  "
                    + "Please double-check this is what you meant:##"
                    + "<tt>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"      // closest I can find to an &emsp ...
                    + _x500_email + "</tt>##"
                    + "You can go back if you need to make changes, or proceed if this is actually want you wanted." ;

                int what = InformInquire.inquire( _parent, "Check email address", -1, longer, iBACK, sBACK, iNEXT, sNEXT ) ;
                if ( what != iNEXT ) {
                    bool = Boolean.FALSE ;
                }
            }

            StringBuilder sb = new StringBuilder(150) ;

            // The name starts "CN=" and adds ", OU=", ", O=" and ", C=" parts only for non-empty
            // fields, with the country upper-cased; CN "Pat", O "Acme, Inc" and C "us" give
            // "CN=Pat, O=Acme\, Inc, C=US".
            sb.append("CN=").append( escapeComma( _x500_cn ) ) ;

            val = oufield.getText().trim();
            if ( ! val.isEmpty() ) {
                _x500_ou = val ;
                sb.append(", OU=").append( escapeComma(val) ) ;
            }  // null here is sloppy but valid

            val = ofield.getText().trim();
            if ( ! val.isEmpty() ) {
                _x500_o = val ;
                sb.append(", O=").append( escapeComma(val) ) ;
            }
 
            val = cfield.getText().trim().toUpperCase();
            if ( ! val.isEmpty() ) {
                _x500_c = val ;
                sb.append(", C=").append( escapeComma(val) ) ;
            }

            _x500_dn = sb.toString() ;
            return bool ;
        } );

        return panel;
    }

    /**
     * Builds the certificate file page, whose gated button reads Finish; completing it moves go()
     * to FINISHED and ends the page loop.
     */
    private Component showGetCertFile( String[] texts, ButtonGatekeeper rc ) {

        final int RC_FILENAME = rc.reason( "A filename must be entered" ) ;

        rc.prevent(RC_FILENAME);

        JPanel jp = new JPanel( new BorderLayout( 10, 15 ) ) ;

        jp.add( newJLabel( texts[1] ), BorderLayout.NORTH ) ;

        final JTextField certfilename = new JTextField() ;
        jp.add( certfilename, BorderLayout.CENTER ) ;

        JButton selector = new GlassButton( "Location..." );
        selector.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    SafeFileChooser sfc = SafeFileChooser.x509() ;

                    sfc.setSafeSelectedFile( certfilename.getText() );

                    int result = sfc.showSaveDialog(jp);
                    switch ( result ) {
                    case JFileChooser.APPROVE_OPTION :
                        File f = sfc.getSafeSelectedFile(); 
                        certfilename.setText( f.getPath() );
                        // fall thru 
                    default:
                        return;
                    }
                }
            } );

        jp.add( selector, BorderLayout.EAST );

        jp.add( newJLabel( texts[2] ), BorderLayout.SOUTH ) ;

        DocumentListener dl = new DocumentListener() {
                public void removeUpdate( DocumentEvent e ) {
                    if ( e.getDocument().getLength() > 0 ) {
                        rc.satisfied( RC_FILENAME ) ;
                    } else {
                        rc.prevent( RC_FILENAME ) ;
                    }
                }
                public void insertUpdate( DocumentEvent e ) {
                    removeUpdate(e);
                }
                public void changedUpdate( DocumentEvent e ) {
                }
            };

        certfilename.getDocument().addDocumentListener( dl ) ;

        // On the first visit it proposes a name beside the key store: each run of punctuation and
        // whitespace in the alias becomes "_" and ".cer" is appended. Alias "My Monday Encryption
        // Key" with store /home/u/keys.p12 gives /home/u/My_Monday_Encryption_Key.cer; later
        // visits show the path chosen before.
        if ( _cert == null ) {
            String s = _alias.replaceAll("[\\p{Punct}\\s]+", "_");
            certfilename.setText( _keystore_path.resolveSibling(s+".cer").toString() ) ;
        } else {
            certfilename.setText( _cert.toString() ) ;
        }

        // Stored as an absolute path when the page completes.
        rc.whendone( () -> _cert = Paths.get( certfilename.getText().trim() ).toAbsolutePath() );

        return jp ;
    }

    private JLabel newJLabel( String text ) {
        // Default label width of 400.
        return newJLabel( text, 400 ) ;
    }

    private JLabel newJLabel( String text, int width ) {
        // The "<html>" prefix makes Swing render the markup in the texts, such as <b> and &nbsp;;
        // the width goes to ConstrainedLabel.
        return new ConstrainedLabel( "<html>" + text, width ) ;
    }

    /**
     * Shows one page through InformInquire, passing iNEXT ahead of the component, and maps the
     * pressed button: Back to -1, Cancel or a 0 return to -100, Next to 1. Any other code raises a
     * RuntimeException, which doInBackground reports as UNKNOWN.
     */
    private int popup( String title, Component c, Object ... buttons ) {

        // Buttons passed as components, such as the gatekeeper's JButton, get the option pane's
        // button font so they match the buttons created from plain strings.
        Font aFont = UIManager.getFont( "OptionPane.buttonFont", Locale.ENGLISH );
        if ( aFont != null ) {
            for ( Object button : buttons ) {
                if ( button instanceof JComponent ) {
                    ((JComponent)button).setFont(aFont);
                }
            }
        }

        int choice = InformInquire.inquire( _parent,
                                            title,
                                            iNEXT,
                                            c,
                                            buttons ) ;
        switch ( choice ) {
        case iBACK:
            return -1 ;
        case iCANCEL:
        case 0:
            return -100 ; // special kind
        case iNEXT:
            return 1 ;
        default:
            throw new RuntimeException( "GKPP Inquiry returned " + choice ) ;
        }

    }

    private static final String FindKeyTool = "keytool" ;

    // returns the keytool path if found, otherwise null
    private String findKeyTool( JobManager.CallablePlus<String> cp ) {

        // Runs as a background job. It finds the directory of the first running JRE component and
        // returns the first of keytool.exe or keytool there that is executable; an I/O failure is
        // logged and gives null.
        cp.priority(1); // not very important but may as well

        Path dir ;
        try {
            String s = (String) Self.getRunningJREComponents().get(0) ;
            // toRealPath resolves symbolic links, so the parent is the real directory holding the
            // component; it throws IOException if the path does not exist.
            dir = Paths.get(s).toRealPath().getParent() ;
        } catch (IOException e) {
            EncryptionWizard.logFailure( "KeyTool error looking for reference executable, stack follows", e ) ;
            return null ;
        }

        // The Windows file name is tried first.
        for ( String s : Arrays.asList( new String[] { "keytool.exe", "keytool" } ) ) {
            Path p = dir.resolve(s) ;
            LOGGER.debug( "KeyTool search testing for {}", p ) ;
            if ( Files.isExecutable(p) ) {
                LOGGER.debug("KeyTool executable at {}", p);
                return p.toString();
            }
        }

        return null;
    }

    /**
     * Lets the worker thread wait until process() has printed everything published before a given
     * point.
     */
    private final class PublishProcessSync {

        // if someone wants to make this more concurrency
        //   compartmentalized, fine by me

        final String sentinel ;  // unique part of string

        PublishProcessSync() {
            // The sentinel is this wizard's hash code in hex, repeated five times with "PPS"
            // between the copies, such as "1b6d3586PPS1b6d3586PPS..."; the same String object also
            // serves as the lock.
            sentinel =
                String.join( "PPS",
                             Collections.nCopies(5,
                                                 Integer.toHexString(GenKeyPairPanel.this.hashCode())) ) ;
            // assert all published sentinels will be same
        }

        /**
         * The sentinel is published while its monitor is held, and notifyProcessed() needs that
         * same monitor, so the notify cannot run until wait() has released it and the wakeup is
         * not lost. The method returns after notification, after msLimit milliseconds, or on an
         * interrupt, which is ignored.
         */
        public void awaitProcessing( int msLimit ) {
            synchronized ( sentinel ) {
                publish( sentinel ) ;
                try {
                    sentinel.wait(msLimit);
                } catch ( InterruptedException e ) {
                }
            }
        }

        public void notifyProcessed() {
            synchronized( sentinel ) {
                sentinel.notify() ;
            }
        }
    }

    /**
     * Factory for the wizard worker. It returns null when Bouncy Castle failed to load or the
     * SecureRandom cannot be obtained, and it replaces non-positive row or column counts with 15
     * rows and 100 columns. The wizard starts once the returned SwingWorker is executed and
     * doInBackground runs.
     */
    public static GenKeyPairPanel getPanel(JFrame owner,
                                           SecureRandomSource srs,
                                           int outputTextAreaNumRows,
                                           int outputTextAreaWidth ) {

        if ( BC == null ) {
            LOGGER.error("BC provider could not be initialized; this would cause errors later.");
            return null;
        }

        GenKeyPairPanel gkpp ;

        try {
            gkpp = new GenKeyPairPanel(owner, srs, (outputTextAreaNumRows>0) ? outputTextAreaNumRows:15, 
                                                   (outputTextAreaWidth>0)   ? outputTextAreaWidth  :100) ;
        } catch (GeneralSecurityException e) {
            LOGGER.error("GKPP failure fetching source of secure random numbers, stack trace follows.", e);
            gkpp = null;
        }

        return gkpp;
    }
}
