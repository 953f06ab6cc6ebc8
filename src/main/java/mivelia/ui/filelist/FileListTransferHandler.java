package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import org.slf4j.Logger;

/**
 * The core component used to perform Clipboard and DnD operations into the main
 * file list.
 *
 * <p>The transfer mechanism can also store text on the Clipboard as if it
 * were a file.</p>
 */
public class FileListTransferHandler
        extends TransferHandler
{
    /** Required since {@link TransferHandler} is serializable. */
    private static final long serialVersionUID = -4470207224631464618L;


    /** Pre-loaded class-wide logger. */
    private static final Logger LOGGER =
                                       Log.getFor( FileListTransferHandler.class);


    // Literals for text-based feature
    private static final String PASTED_DISPLAY_FMT =
                "[pasted contents for &quot;<b>%1$s</b>&quot; from %2$s]";
    private static final String HANDLING_TITLE = "Paste Handling";
    private static final String HANDLING_TEXT =
                "Did you intend to paste <b>pieces of text</b> from the "
                +"clipboard, instead&nbsp;of&nbsp;a file?"
                +"##"
                +"If you did, the text can be stored as if it were a file, and "
                +"then examined/encrypted/archived as a file thereafter.";
    private static final String HANDLING_GO = "Pretend it's a file";
    private static final String WORKING_NAME_TITLE = "Fake a filename";
    private static final String WORKING_NAME_TEXT =
                                "Enter a name to be used \"as if\" it were the "
                                +"originating filename.";
    private static final Pattern BAD_FILENAME_PATTERN =
                                                      Pattern.compile("[^-\\w. ]");


    /** The flavor of the {@link DataFlavor} of a list of files on the
      * Clipboard. <br>
      * <br>
      * Result of call to
      * {@link java.awt.datatransfer.DataFlavor#javaFileListFlavor}. */
    private static final DataFlavor FILE_FLAVOR =
                                                 DataFlavor.javaFileListFlavor;
    /** The flavor of the {@link DataFlavor} whose {@link String} data is an
      * RFC 2483 compliant text list of URIs. */
    private static final DataFlavor URI_FLAVOR;
    /** The flavor of the {@link DataFlavor} whose {@link String} data is any
      * text representation from the Clipboard. */
    private static final DataFlavor TEXTSTRING_FLAVOR =
                                                      DataFlavor.stringFlavor;
    /** The array of flavors to be considered, constructed at
      * class-initialization time. */
    private static final DataFlavor[] SUPPORTED_FLAVORS;
    /**
     * The URI flavor is built here rather than inline because its constructor can throw; when it
     * fails, URI_FLAVOR stays null and is left out of SUPPORTED_FLAVORS, so canImport never offers
     * it.
     */
    static
    {
        boolean uri_okay = false;
        DataFlavor df = null;
        try
        {
            df = new DataFlavor( "text/uri-list;class=java.lang.String");
            uri_okay = true;
        }
        catch ( Exception exc)
        {
            LOGGER.warn( "URI data flavor unsupported", exc);
        }
        finally
        {
            // Assigned in finally so the blank final is set exactly once on both the success and
            // the failure path.
            URI_FLAVOR = df;
        }

        /* Each list of files will be considered in order of these flavors. */
        SUPPORTED_FLAVORS = new DataFlavor[( uri_okay ? 3 : 2)];
        SUPPORTED_FLAVORS[0] = FILE_FLAVOR;
        SUPPORTED_FLAVORS[1] = TEXTSTRING_FLAVOR;
        if ( uri_okay)
        {
            SUPPORTED_FLAVORS[2] = URI_FLAVOR;
        }
        if ( LOGGER.isTraceEnabled())
        {
            LOGGER.trace( "Prepared to handle {}",
                          Arrays.deepToString( SUPPORTED_FLAVORS));
        }
    }


    /**
     * Cached across every list set up by this class; it stays null if the look and feel binds no
     * uppercase key to "paste-from-clipboard", and the null stroke is then put into the input map
     * and set as the accelerator.
     */
    private static KeyStroke _pasteKeyStroke = null;
    public static <LongOpDataT>
    Supplier<JMenuItem> setupDragDropPaste( final JList<EWFile> jlFileList,
                                            final GuiMode.AddFileLauncher
                                                                    launchDeleg )
    {
        jlFileList.setTransferHandler(
                      new FileListTransferHandler( launchDeleg));
        // Dragging out of the list is off; getSourceActions also reports NONE, so the list only
        // ever receives.
        jlFileList.setDragEnabled( false);
        if ( _pasteKeyStroke == null)
        {
            /* Get the paste KeyStroke, used for the menu accelerator display
             * and to make sure the ActionMap on the JList is consistent with
             * impending paste actions. */
            InputMap jcFocusMap =
                                ( InputMap)UIManager.get(
                                                        "TextField.focusInputMap");
            for ( KeyStroke k : jcFocusMap.keys())
            {
                // Only keystrokes whose key code falls in the uppercase letter range are taken, so
                // a binding such as shift-insert is skipped in favour of a letter key like V.
                if ( Character.isUpperCase( k.getKeyCode())
                     && "paste-from-clipboard".equals(
                                                       jcFocusMap.get(
                                                                       k).toString()))
                {
                    _pasteKeyStroke = k;
                    break;
                }
            }
        }
        final KeyStroke pasteKeyStroke = _pasteKeyStroke;
        /* The Action member of the TransferHandler to be associated with menu
         * items created below.  */
        final Action ACT = TransferHandler.getPasteAction();
        /* Bind the paste action on the list under the action's own name. */
        final String ACTION_CMD = ( String)ACT.getValue( Action.NAME);
        // The paste action is registered on the list under its own name so that
        // TransferActionListener finds it by the menu item's action command.
        jlFileList.getActionMap().put( ACTION_CMD, ACT);
        jlFileList.getInputMap().put( pasteKeyStroke, ACTION_CMD);

        return () -> {
            JMenuItem jmi = new JMenuItem( ACT);
            /* Hide the action's name from the menu, showing only the
             * accelerator KeyStroke. */
            jmi.setHideActionText( true);
            /* Be a tad more generic than Action#NAME in the name. */
            jmi.setText( "Paste");
            jmi.setToolTipText( "Paste "
                                +"files or text from the system clipboard.");
            // The menu item's own action would act on the menu item; this listener redirects the
            // command to whichever component holds permanent focus.
            jmi.addActionListener( new TransferActionListener());
            jmi.setActionCommand( ACTION_CMD);
            jmi.setAccelerator( pasteKeyStroke);

            jmi.setMnemonic( KeyEvent.VK_P);

            return jmi;
        };
    }


    /**
     * Strategy delegate method for actually entering files into the main list
     * in the GUI.
     */
    private final GuiMode.AddFileLauncher _afLauncher;

    /**
     * Numbers already used (or reserved) for random default names of
     * pasted text.
     */
    private final List<Integer> _prng_history;

    /**
     * Flag containing any error message encountered during the transfer
     * operation, which will be displayed in a dialog box to the user, if
     * non-null.
     */
    private String _error_to_display;

    /**
     * List of java.io.File objects about to be sent to the list in the
     * GUI.
     */
    private List<File> _xfer_files;
    /**
     * String of input text to be parsed as if it were a file.  Null when
     * the transfer is a list of files rather than "text as if it were a
     * file."
     */
    private String _xfer_text;
    /**
     * Flag indicating whether a final newline was appended to the input
     * text, in cases wherein the original input did not have a terminating
     * newline.
     */
    private Boolean _xfer_text_appended;

    /**
     * Lazy member -- instantiated only when the user chooses to deal with
     * pasted text as a file rather than a list of files.
     */
    private Object _trivial_prng;


    /**
     * Private; instances are made only by setupDragDropPaste.
     */
    private FileListTransferHandler( GuiMode.AddFileLauncher launchDeleg)
    {
        super( null /* no property name */);
        _afLauncher = launchDeleg;
        _prng_history = new ArrayList<>();
        // These numbers are reserved up front so the random default name never uses them.
        _prng_history.add( Integer.valueOf( 420));
        _prng_history.add( Integer.valueOf( 666));
        _prng_history.add( Integer.valueOf( 911));

        // Starts every instance in the same empty per-transfer state that later transfers reset
        // to.
        clearPerXferDataMembers();
    }


    private void clearPerXferDataMembers()
    {
        _error_to_display = null;
        _xfer_files = null;
        _xfer_text = null;
        _xfer_text_appended = Boolean.FALSE;
    }


    @Override
    public boolean canImport( TransferSupport info)
    {
        boolean data_flavor_supported = false;
        for ( DataFlavor f : SUPPORTED_FLAVORS)
        {
            // Stops at the first flavor the transfer offers; any one of them is enough to accept.
            data_flavor_supported |= info.isDataFlavorSupported( f);
            if ( data_flavor_supported)
            {
                break;
            }
        }
        if ( !data_flavor_supported)
        {
            // Log each offered flavor that could not be accepted.
            for ( DataFlavor f : info.getDataFlavors())
            {
                LOGGER.warn( "file list cannot accept drop/paste of {}", f);
            }
            return ( false);
        }

        // A drop is forced to COPY only when the source allows copying, so the source never
        // deletes the dropped files.
        if ( info.isDrop()
             && ( info.getSourceDropActions() & TransferHandler.COPY)
                == TransferHandler.COPY)
        {
            /* Set the drop action to be "copy" rather than "move". */
            info.setDropAction( TransferHandler.COPY);
        }
        return ( true);
    }


    @Override
    public boolean importData( TransferSupport info)
    {
        // Re-checked because importData can be called for a paste without a prior canImport.
        if ( !canImport( info))
        {
            return ( false);
        }

        clearPerXferDataMembers();
        Transferable tf = info.getTransferable();

        boolean result = true;
        try
        {
            // File flavors win; text is tried only if no file list could be read, so a drag of
            // files that also carries text never prompts about text.
            if ( extractAsFileFlavor( info, tf))
            {
                LOGGER.trace( "Drag-and-drop expanding {} list",
                              ( info.isDrop() ? "dropped" : "pasted"));
                addFilesToList( info);
            }
            else if ( extractAsTextFlavor( info, tf))
            {
                LOGGER.trace( "Pasted some text.  Need to figure out why.");
                dealWithPastedText( info);
            }
            else
            {
                result = false;
            }
        }
        finally
        {
            // Shown even when a later extraction succeeded, so an error from the file attempt
            // still reaches the user after a text fallback.
            if ( _error_to_display != null)
            {
                InformInquire.informErrorText(    "Data import error",
                                                  _error_to_display);
            }
        }
        return ( result);
    }


    /**
     * Attempts to extract the supported list-of-files flavor from the
     * input paste or drop transferable object.  Sets appropriate data
     * members accordingly.
     *
     * @param info DnD or CCP information from the GUI.
     * @param tf The transferrable object to read out to extract the file
     * list from.
     *
     * @return False if the supported list-of-files flavor could not be
     * retrieved.  True if read, populating _xfer_files.
     */
    private boolean extractAsFileFlavor( TransferSupport info, Transferable tf)
    {
        List<File> file_list = null;
        try
        {
            // javaFileListFlavor is preferred; the URI list is read only when that is absent, and
            // URI_FLAVOR may be null here.
            if ( info.isDataFlavorSupported( FILE_FLAVOR))
            {
                file_list =
                         ( List<File>)tf.getTransferData( FILE_FLAVOR);
            }
            else if ( info.isDataFlavorSupported( URI_FLAVOR))
            {
                // RFC 2483-compliant list of "file://" URIs
                file_list =
                          uriListToFileList(
                                             ( String)tf.getTransferData(
                                                                          URI_FLAVOR));

            }
        }
        catch ( UnsupportedFlavorException | IOException exc)
        {
            // A failure leaves file_list null, so the caller falls through to text extraction.
            String gripe =
                         buildErrorFromExtractionException( info, exc);
            LOGGER.warn( gripe, exc);
            _error_to_display = gripe;
        }
        if ( file_list == null)
        {
            /* Some other form of list, or unreadable data, or suddenly
             * disappeared data. */
            return ( false);
        }

        // For success, files as Java java.io.File objects
        _xfer_files = file_list;
        return ( true);
    }


    /**
     * Calls the launcher callback to add all of the files indicated in the
     * _xfer_files data member to the list in the GUI.
     *
     * @param info DnD or CCP information from the GUI.
     */
    private void addFilesToList( TransferSupport info)
    {
        // An empty list, for instance a URI list made only of comments, adds nothing and leaves
        // per-transfer state uncleared until the next reset.
        if ( _xfer_files.isEmpty())
        {
            return;
        }

        // Hand the files to the launcher; reset per-transfer state when done
        _afLauncher.trigger( _xfer_files,
                             "drag-and-drop",
                             ( prepared) -> {
                                 // Per-transfer state is cleared only once the launcher calls
                                 // back, since it may read the files after this method returns.
                                 clearPerXferDataMembers();
                                 return ( null);
                             });
    }


    /**
     * Attempts to extract the supported String flavor from the input paste or
     * drop transferable object.  Sets appropriate data members accordingly.
     *
     * @param info DnD or CCP information from the GUI.
     * @param tf The transferrable object to read out to extract the text
     * from.
     *
     * @return False if the supported text flavor could not be retrieved or
     * was empty.  True if read, populating _xfer_text with the clipboard
     * text to parse later as a file (if the user so elects after a prompt).
     */
    private boolean extractAsTextFlavor( TransferSupport info,
                                         Transferable tf)
    {
        final int INITIAL_CAPACITY = 1024;
        StringBuilder sb = new StringBuilder( INITIAL_CAPACITY);

        try
        {
            /* Whether info is DnD or CCP doesn't matter here. */
            sb.append( ( String)tf.getTransferData( TEXTSTRING_FLAVOR));
        }
        catch ( UnsupportedFlavorException | IOException exc)
        {
            String gripe =
                         buildErrorFromExtractionException( info, exc);
            LOGGER.warn( gripe, exc);
            _error_to_display = gripe;
            return ( false);
        }

        // An empty clipboard string is treated as no text at all.
        if ( sb.length() == 0)              // (be really sure it's non-empty)
        {
            return ( false);
        }

        // A trailing newline is added so the line-by-line copy reproduces the last line;
        // _xfer_text_appended records it so sizes shown later exclude that extra character.
        if ( sb.charAt( sb.length() - 1) != '\n')
        {
            // Ensure a terminating newline for the line-by-line copy
            LOGGER.debug( "Appending a newline to the pasted text...");
            sb.append( '\n');
            _xfer_text_appended = Boolean.TRUE;
        }
        _xfer_text = sb.toString();
        return ( true);
    }


    /**
     * Questions the user whether to dump information into a file or not.
     * If not, nothing further happens.
     * If so, a file is created, and then engage part B of the drop/paste operation
     * to persist it to the file.
     *
     * @param info The original drop/paste operation that is being handled.
     */
    private void dealWithPastedText( TransferHandler.TransferSupport info)
    {
        Integer rv =
                   InformInquire.inquire(    null,
                                             HANDLING_TITLE,
                                             2,
                                             HANDLING_TEXT,
                                             // 1 = cancel
                                             Integer.valueOf( 1),
                                             "Cancel",
                                             // 2 = store the text as a file
                                             Integer.valueOf( 2),
                                             HANDLING_GO);
        // Any answer other than 2, including a dismissed dialog, abandons the paste without
        // creating anything.
        if ( rv.intValue() != 2)
        {
            // As you were, then.
            return;
        }

        // The temp file path is obtained before the copy job starts; every failure path below must
        // unlink it.
        final Path tgt_path = FileUtils.temp( "pste");

        // Handle exactly one element for the resultant Consumer
        final Consumer<Boolean> cleanForFailure = ( success) -> {
            if ( success.booleanValue())
            {
                LOGGER.debug( "Pasted text added to the file list.");
                return;
            }
            LOGGER.debug( "Removing temporary storage for paste.");
            FileUtils.unlink(
                              tgt_path);
        };

        boolean success = false;
        try
        {
            success =
                    addOrRemoveTemp(         info,
                                             tgt_path,
                                             cleanForFailure);
        }
        finally
        {
            // Covers both a false return and an exception out of addOrRemoveTemp, so the temp file
            // does not outlive a failed paste.
            if ( !success)
            {
                cleanForFailure.accept( Boolean.FALSE);
            }
        }

        return;
    }


    /**
     * Adds or removes a temporary file dumped from clipboard text,
     * essentially completing the deferred prompt and subsequently spooling the
     * text to a temp file (asynchronously) for features like
     * re-examining and encrypting text from the clipboard.
     *
     * @param info Self-explanatory.
     * @param tgt_path Self-explanatory.
     * @param cleanForFailure Self-explanatory.
     * @return True for success, false for any failure.
     */
    private boolean addOrRemoveTemp( final TransferHandler.TransferSupport info,
                                     final Path tgt_path,
                                     final Consumer<Boolean> cleanForFailure)
    {
        // The copy to the temp file starts in the background now, while the user is still choosing
        // a name, and is awaited only after a name is accepted.
        final Job<Long> job =
                            Jobs.work( ( monitor) -> {
                                try(
                                     final BufferedReader rdr =
                                                              new BufferedReader(new StringReader(_xfer_text));
                                     final PrintWriter wrt =
                                                           new PrintWriter(Files.newBufferedWriter(tgt_path,
                                                                                                   StandardCharsets.UTF_8));)
                                {
                                    final Iterator<String> iter =
                                                                ( ( Iterable<String>)rdr.lines()::iterator)
                                                                .iterator();
                                    while ( iter.hasNext())
                                    {
                                        wrt.println( iter.next());
                                        // Checked after every line so a cancelled job stops
                                        // copying long text promptly.
                                        monitor.checkInterrupt();
                                    }
                                    FileUtils.close_seriously( wrt);
                                    // Returns the character count of the text including any
                                    // appended newline, not the bytes written.
                                    return ( Long.valueOf( _xfer_text.length()));
                                }
                            });

        final Predicate<String> bad_filename_tester =
                                                    BAD_FILENAME_PATTERN.asPredicate();
        // Keeps only the part after the last slash or backslash, then drops every character
        // outside letters, digits, underscore, hyphen, dot and space; for example " a/b:c.txt "
        // becomes "bc.txt".
        final Function<String, String> bad_filename_fixer = ( n) -> {
            String[] parts = n.trim().split( "[/\\\\]");
            String name = parts[( parts.length - 1)];
            name = BAD_FILENAME_PATTERN.matcher( name).replaceAll( "");
            return name.trim();
        };

        final int PREVIEW_MAX = 30;
        final String pasted_text_snippet =
                                         _xfer_text.trim();
        // The preview is at most the first 30 characters of the trimmed text.
        int cutoff = Math.min( PREVIEW_MAX,
                               pasted_text_snippet.length());
        final String pasted_text_prefix =
                                        pasted_text_snippet.substring( 0,
                                                                       cutoff);
        String initial_words = pasted_text_prefix;
        int i = 2;
        // Scans from index 2 for the first whitespace, so the hover shows at least the first two
        // characters plus the rest of the first word; "hi there" gives "hi".
        for (; ( i < cutoff)
               && ( !Character.isWhitespace( initial_words.charAt( i)));
             i++);
        if ( i < cutoff)
        {
            initial_words =
                          initial_words.substring( 0,
                                                   i);
        }
        final String pasted_text_initial = initial_words;
        int _true_len = _xfer_text.length();
        if ( _xfer_text_appended)
        {
            --_true_len;
        }
        // True when the hover text is shorter than the pasted text without the added newline,
        // which adds an ellipsis to the tooltip.
        final boolean pasted_text_initial_trimmed =
                                                  ( pasted_text_initial.length() < _true_len);
        // Ideally ends in .txt for what's generally going to be stored
        String proposed_name =
                             bad_filename_fixer.apply( pasted_text_prefix);
        proposed_name =
                      proposed_name.replaceAll(    "\\s+",
                                                   "");
        // Names under four characters after cleaning and whitespace removal are replaced by
        // "pasted" plus a random number.
        boolean elect_random_default =
                                     ( proposed_name.length() < 4);
        if ( elect_random_default)
        {
            if ( _trivial_prng == null)
            {
                _trivial_prng = new Random();
            }
            Integer pick;
            do
            {
                pick =
                     Integer.valueOf( ( ( Random)_trivial_prng).nextInt( 1000));
            }
            // Only three-digit numbers 100 to 999 are accepted and none is reused by this handler;
            // after all 897 free values are taken this loop would never end.
            while ( ( pick.intValue() < 100)
                    || ( _prng_history.contains( pick)));
            _prng_history.add( pick);
            proposed_name = "pasted" + pick.toString();
        }

        // A name ending in a dot loses that dot before ".txt" is added, so "notes." becomes
        // "notes.txt", not "notes..txt".
        if ( !proposed_name.endsWith( ".txt"))
        {
            i =
              proposed_name.length() - 1;
            if ( proposed_name.charAt( i) == '.')
            {
                proposed_name =
                              proposed_name.substring( 0,i);
            }
            proposed_name += ".txt";
        }

        boolean invalid_filename = true;
        // The dialog repeats until the entered name has no disallowed characters; the cleaned name
        // is offered as the next default.
        while ( invalid_filename)
        {
            Object rv =
                      JOptionPane.showInputDialog(                           info.getComponent(),
                                                                             WORKING_NAME_TEXT,
                                                                             WORKING_NAME_TITLE,
                                                                             JOptionPane.QUESTION_MESSAGE,
                                                                             null /* no icon */,
                                                                             null /* no choices */,
                                                                             proposed_name);
            // Cancelling the name dialog returns false, so the caller unlinks the temp file; the
            // background job may still be running.
            if ( rv == null)
            {
                return ( false);
            }

            proposed_name =
                          rv.toString();

            invalid_filename =
                             bad_filename_tester.test( proposed_name);
            if ( invalid_filename)
            {
                proposed_name =
                              bad_filename_fixer.apply( proposed_name);
            }
        }
        final String stored_name =
                                 proposed_name;
        Long stored_ct = null;

        LOGGER.info( "Using '{}' as a fake filename.",
                     stored_name);
        try
        {
            // Blocks the calling thread until the background copy completes.
            stored_ct = job.get();
            LOGGER.info(    "Stored {} characters of pasted text to {}",
                            stored_ct,
                            tgt_path);
        }
        catch ( ExecutionException exc)
        {
            Throwable cause = exc.getCause();

            if ( cause instanceof InterruptedException)
            {
                _error_to_display = "Cancelled.";
                LOGGER.error(    "Interrupted while storing pasted text to file.",
                                 cause);
                return ( false);
            }

            _error_to_display = String.valueOf( cause.getMessage());
            LOGGER.error(    "Error while storing pasted text to file: "
                             + Log.d( cause),
                             cause);
            return ( false);
        }
        catch ( InterruptedException ex)
        {
            _error_to_display =
                              "Interrupted while waiting on text being pasted to file.";
            return ( false);
        }

        // Size shown to the user excludes the newline added in extractAsTextFlavor; "abc" stores 4
        // and shows 3.
        Long true_ct = stored_ct
                        - ( _xfer_text_appended.booleanValue() ? 1 : 0);

        // The "placeholder file"'s visual fills out the template.
        final String pastedfmt_safehtml =
                                        String.format(    PASTED_DISPLAY_FMT,
                                                          StringUtils.encodeHTML(
                                                                                  stored_name,
                                                                                  Boolean.TRUE),
                                                          StringUtils.getByteSizeString(
                                                                                         true_ct.longValue()));
        final String pastedfmt_plaintext = StringUtils.stripHTML(
                                                                  pastedfmt_safehtml);

        // The real file is the temp file, but the EWFile below presents the user's chosen name and
        // relocation is always required.
        _afLauncher.trigger( Arrays.asList( tgt_path.toFile()),
                             "paste",
                             ( import_data) -> new EWFile( import_data) {
                                 private final Path stored_path = Paths.get(
                                                                             stored_name);

                                 @Override
                                 public boolean mustRelocate()
                                 {
                                     return ( true);
                                 }

                                 @Override
                                 public Path getStoredPath()
                                 {
                                     return ( this.stored_path);
                                 }

                                 @Override
                                 public String getStoredName()
                                 {
                                     return ( stored_name);
                                 }

                                 @Override
                                 public String getDisplayedName()
                                 {
                                     return ( pastedfmt_safehtml);
                                 }

                                 @Override
                                 protected
                                 VisualRepresentation
                                 createRenderVisual(
                                                     FileDisplayStyle style,
                                                     String format )
                                 {
                                     String basepath = null;
                                     String subpath = null;
                                     switch ( style)
                                     {
                                         case FULL_PATH:
                                             // FULL_PATH shows the real base directory, with a
                                             // separator ensured at its end, followed by the
                                             // chosen name.
                                             basepath = getBasePath().toString();
                                             if ( basepath.charAt( basepath.length() - 1)
                                                  != File.separatorChar)
                                             {
                                                 basepath = basepath + File.separatorChar;
                                             }
                                             subpath = getStoredName();
                                             break;
                                         case RELATIVE_PATH:
                                         // Relative and name styles show the pasted-contents label
                                         // instead of any path.
                                         case NAME:
                                             basepath = "";
                                             subpath = pastedfmt_safehtml;
                                             break;
                                         default:
                                             break;
                                     }
                                     final String html =
                                                       String.format(    format,
                                                                         basepath,
                                                                         subpath);
                                     final String hover =
                                                        "<html>&quot;<tt>"
                                                        + StringUtils.encodeHTML(
                                                                                  pasted_text_initial,
                                                                                  Boolean.TRUE)
                                                        + "</tt>"
                                                        + (pasted_text_initial_trimmed
                                                                                      ? "\u2026"
                                                                                      : "")
                                                        + "&quot;</html>";

                                     return (new VisualRepresentation()
                                     {
                                         @Override
                                         public String getText()
                                         {
                                             return ( pastedfmt_plaintext);
                                         }


                                         @Override
                                         public String getHTML()
                                         {
                                             return ( html);
                                         }


                                         @Override
                                         public String getTooltip()
                                         {
                                             return ( hover);
                                         }
                                     });
                                 }
                             },
                             Integer.MAX_VALUE,
                             // Report success or failure, then reset per-transfer state
                             ( prepared) -> {
                                 // Index 1 of the launcher's result array is read as the success
                                 // flag; FALSE there removes the temp file.
                                 cleanForFailure.accept( ( Boolean)prepared[1]);
                                 clearPerXferDataMembers();
                                 return ( null);
                             });

        return ( true);
    }


    /**
     * Converts a CRLF-delimited text list of URIs per RFC 2483 into
     * regular java.io.File objects.
     *
     * @param uriList The sanctioned bunch of URIs in text form from the
     * text flavor of the transferrable.
     *
     * @return A collection of plain java.io.File objects, created from
     * URIs with the java.io.File(URI) constructor.
     */
    private List<File> uriListToFileList( String uriList)
    {
        // Only CRLF separates entries, as RFC 2483 requires; a list using bare LF is read as one
        // line.
        String[] lines = uriList.split( "\r\n");

        List<File> result = new LinkedList<File>();

        for ( String s : lines)
        {
            // Blank lines and RFC 2483 comment lines starting with "#" are skipped.
            if ( s.isEmpty() || s.startsWith( "#"))
            {
                // Per RFC 2483, "#" text is a comment.
                continue;
            }
            try
            {
                URI uri = new URI( s);
                result.add( new File( uri));
            }
            catch ( IllegalArgumentException | URISyntaxException exc)
            {
                // None of the above are fatal.
            }
        }

        return result;
    }


    /**
     * Generates an error message as a result of flailing around trying
     * to select a {@link DataFlavor} to be used as the basis for
     * extraction of content from the Clipboard for file list entry.
     *
     * @param info The context:  {@link TransferSupport} drop information
     * from the GUI.
     * @param exc The information:  The {@link Exception} caught while
     * trying to read the Clipboard.
     *
     * @return Contextual error message, to be rendered as a message dialog
     * asynchronously.
     */
    private String buildErrorFromExtractionException(
                                                      TransferSupport info,
                                                      Exception exc )
    {
        // Lists every offered flavor as (name:class), wrapped in <| |>, for the error message.
        String supportedFlavors =
                                Arrays.stream( info.getDataFlavors())
                                                                     .map( ( f) -> String.format(    "(%s:%s)",
                                                                                                     f.getHumanPresentableName(),
                                                                                                     f.getDefaultRepresentationClassAsString()))
                                                                     .collect( Collectors.joining(    ", ",
                                                                     "<|",
                                                                     "|>"));
        return (String.format(    "%s support indicated that "
                                  + "flavors '%s' were present, but data are no longer "
                                  + "available:  %s",
                                  ( info.isDrop() ? "DnD" : "CCP"),
                                  supportedFlavors,
                                  Log.d( exc)));
    }


    /**
     * No drag actions are offered from the file list.
     */
    @Override
    public int getSourceActions( JComponent c)
    {
        return ( TransferHandler.NONE);
    }

}
