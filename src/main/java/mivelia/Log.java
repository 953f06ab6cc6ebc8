/*
 * Configures logback for the program and hands out SLF4J loggers grouped by category. A logger
 * requested through getFor before setup is a fallback logger built on System.err; when the
 * requesting static field is named, it is recorded, and after a successful setupLogback each
 * recorded field is overwritten with a real logger. setupLogback turns a comma-separated option
 * string into deferred actions, reloads the logback context from the bundled properties and XML,
 * and only then runs the actions, so file appenders and level changes land on the fresh
 * configuration. A shared filter latches a flag on any WARN-or-higher event, and an optional
 * recorder appender copies events into a Swing list model.
 */
package mivelia;

import mivelia.Constants.LocalStatus;
import mivelia.util.FallbackLogger;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.desktop.LinuxDesktopProvider;
import mivelia.util.desktop.MacDesktopProvider;
import mivelia.wizard.ii.InformInquire;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.recovery.ResilientFileOutputStream;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import uk.org.lidalia.sysoutslf4j.context.LogLevel;
import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public final class Log {

    /**
     * Third field of a category option, as in "task:logs/t.log:nocon"; it turns off additivity so
     * that category's events stop reaching the root appenders.
     */
    private final static String NO_ADDITIVE_SUBARG = "nocon";

    /**
     * The cast holds only when logback is the SLF4J binding in use.
     */
    private final static LoggerContext logFactoryContext = (LoggerContext)LoggerFactory.getILoggerFactory();
    /**
     * Attached to the console appender and the base file appender on every setup; it never changes
     * the outcome, it only latches the flag that alertMessagesLogged reports.
     */
    private final static Filter<ILoggingEvent> noticeBadFilter = new Filter<ILoggingEvent>() {

        @Override
        public FilterReply decide(ILoggingEvent loc) {
            // WARN and ERROR both pass isGreaterOrEqual(WARN); the flag is never cleared here, so
            // it stays set for the rest of the process.
            if (loc.getLevel().isGreaterOrEqual(Level.WARN))
                BAD_MESSAGES_SEEN_P = true;
            return FilterReply.NEUTRAL;
        }

    };

    // default want and verbose flags per category

    public static enum Cat {

        /**
         * GENERAL is the only category wanted by default; the second flag decides whether the "v"
         * option switches a category on, so WZDIO and SMARTCARD stay off under "v" unless named
         * explicitly.
         */
        GENERAL       (true,  true),
        SUBPROCESS    (false, true),
        PREFS         (false, true),
        WZDIO         (false, false),
        TASK          (false, true),
        SMARTCARD     (false, false),
        PASSGEN       (false, true);

        /**
         * Mutable and process-wide because enum constants are singletons: setup actions write it
         * and doGetFor reads it to pick the logger name.
         */
        private boolean want;
        private final boolean verbose_activated;

        Cat(boolean want, boolean verbose_activated) {
            this.want = want;
            this.verbose_activated = verbose_activated;
        }

        public boolean active() {
            return this.want;
        }

        public boolean verbose() {
            return this.verbose_activated;
        }

    };

    /**
     * Makes redirectStandardStreams run at most once.
     */
    private static boolean REDIRECTED_STDSTREAMS_P = false;
    /**
     * Until true, doGetFor hands out fallback loggers instead of logback loggers.
     */
    private static boolean SETUP_COMPLETE_P = false;
    private static boolean BAD_MESSAGES_SEEN_P = false;

    // (category, logger name, field) triples of loggers created before setup, reset once setup completes
    private static ArrayList<Object> FALLBACK_RESET_TRIPLES; static {
        // The list is flat, so entries must be added and removed three at a time in the order
        // category, name, field. A missing LOGGER field on InformInquire becomes an
        // ExceptionInInitializerError, so loading Log itself fails.
        try {
            FALLBACK_RESET_TRIPLES = new ArrayList<>();
            FALLBACK_RESET_TRIPLES.addAll(
                    Arrays.asList(
                            Cat.GENERAL,
                            InformInquire.class.getName(),
                            InformInquire.class.getDeclaredField("LOGGER")));
        } catch (NoSuchFieldException | SecurityException exc) { throw new ExceptionInInitializerError(exc); }
    };

    /**
     * The "FILEBase" appender from logback.xml; it is stopped after configuration and used only as
     * a template for the encoder pattern and the append mode.
     */
    private static FileAppender<ILoggingEvent> baseFileAppender;
    private static String baseFilePattern;
    private static String guiPattern;

    /**
     * Absolute paths opened this session, used to refuse a second appender on the same file;
     * created lazily on first use.
     */
    private static Set<String> loggingFilenames;

    private static boolean strippedHighlighting = false;

    /**
     * The DefaultListModel of recorded events, or null before startLogRecorder or after
     * haltLogRecorder(true).
     */
    private static Object GUILOG = null;

    /**
     * After setup, a wanted category returns the logger named category plus name, and an unwanted
     * one wraps the logger under the "GENERAL." prefix in a ThresholdLogger. For example PREFS
     * with "a.B" gives "PREFS.a.B" when wanted and wraps "GENERAL.PREFS.a.B" otherwise. Before
     * setup a fallback logger is returned, chatty only for a class whose simple name is
     * EncryptionWizard.
     */
    private static final Logger doGetFor(Cat cat, String clsName, Class<?> cls, String field) {
        final String catString = cat.toString() + '.' + clsName;
        if (SETUP_COMPLETE_P) {
            return (cat.want ?
                    logFactoryContext.getLogger(catString) :
                    new ThresholdLogger(logFactoryContext.getLogger("GENERAL." + catString)));
        }
        // before setup, remember the field so its logger can be replaced later
        //      unless mivelia.load.IF is set
        else if (!Boolean.getBoolean("mivelia.load.IF") && FALLBACK_RESET_TRIPLES != null && cls != null && field != null) {
            try {
                // The field is looked up before anything is added, so a missing field is silently
                // skipped and the list stays aligned in threes.
                Field mapfield = cls.getDeclaredField(field);
                FALLBACK_RESET_TRIPLES.add(cat);
                FALLBACK_RESET_TRIPLES.add(clsName);
                FALLBACK_RESET_TRIPLES.add(mapfield);
            } catch (NoSuchFieldException | SecurityException tossed) { }
        }
        return mkfallback(cls != null && cls.getSimpleName().equals("EncryptionWizard"));
    }

    /**
     * Without a class and field nothing is recorded, so a logger obtained here before setup stays
     * a fallback logger.
     */
    public static final Logger getFor(Cat cat, String reference) {
        return doGetFor(cat, reference, null, null);
    }

    public static final Logger getFor(Cat cat, String eponym, Class<?> loc_class, String loc_sfield) {
        return doGetFor(cat, eponym, loc_class, loc_sfield);
    }

    /**
     * Assumes the caller stores the result in a static field named LOGGER; the class name becomes
     * the logger name.
     */
    public static final Logger getFor(Cat cat, Class<?> loc_class) {
        return doGetFor(cat, loc_class.getName(), loc_class, "LOGGER");
    }

    /**
     * Always uses the GENERAL category, with the given static field recorded for replacement.
     */
    public static final Logger getFor(Class<?> loc_class, String loc_sfield) {
        return doGetFor(Cat.GENERAL, loc_class.getName(), loc_class, loc_sfield);
    }

    public static final Logger getFor(Class<?> loc_class) {
        return doGetFor(Cat.GENERAL, loc_class.getName(), loc_class, "LOGGER");
    }

    // creates a file appender for logger using the base file pattern
    //      relative names are resolved against the user base dir
    //      '+' prefix appends, '-' truncates, none uses the base appender's setting
    //      %N in the name is replaced by a number giving a new file
    // returns OKAY with the absolute path, CANCEL if already in use, ERRORSOFT/ERRORHARD with a message

    private static final SysUtils.Pair<LocalStatus, String> makeFileLogger(ch.qos.logback.classic.Logger logger, String filename) {
        // Each new appender gets its own encoder, built from the base appender's pattern.
        final String pattern = ((PatternLayoutEncoder)baseFileAppender.getEncoder()).getPattern();
        // Checked only when assertions are enabled: the EW_LOG_FILEPAT property must match the
        // pattern from logback.xml.
        assert baseFilePattern.equals(pattern);
        if (loggingFilenames == null)
            loggingFilenames = new HashSet<>(3, 0.9f);
        final PatternLayoutEncoder __encod = new PatternLayoutEncoder();
        __encod.setContext(logFactoryContext);
        __encod.setPattern(pattern);
        __encod.start();
        // handle append prefix
        final boolean __append;
        // An empty name would throw here; both callers reject or skip empty names before reaching
        // this.
        if (filename.charAt(0) == '+') {
            __append = true;
            filename = filename.substring(1);
        }
        else if (filename.charAt(0) == '-') {
            __append = false;
            filename = filename.substring(1);
        }
        else
            __append = baseFileAppender.isAppend();
        final Path guardfn; try {
            // Path.resolve keeps an absolute name unchanged and puts a relative one under the user
            // base dir.
            guardfn = SysUtils.getUserBaseDir().resolve(filename);
            filename = guardfn.toString();
            // The duplicate check uses the path before any %N substitution, so the same numbered
            // pattern requested twice is also refused with CANCEL.
            if (!loggingFilenames.add(guardfn.toString())) {
                return SysUtils.Pair.mkpair(LocalStatus.CANCEL, "Logfile already in use this session.");
            }
        } catch (InvalidPathException exc) {
            exc.printStackTrace();
            return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, exc.getMessage());
        }
        int _fileNumber = 0;
        if (filename.contains("%N")) {
            // pick numbers until the file name is not taken
            Path numberedPath;
            final String __namePattern;
            int __number = 0;
            try {
                final Path filenamepart = guardfn.getFileName();
                if (filenamepart == null) {
                    final String __pmsg = String.format(Locale.ENGLISH, "Logfile pattern '%s' consists only of a directory!", guardfn);
                    System.err.println(__pmsg);
                    return SysUtils.Pair.mkpair(LocalStatus.ERRORSOFT, __pmsg);
                }
                // String.format replaces the %d taken from %N; only the file-name part is
                // formatted, and resolveSibling keeps the directory.
                __namePattern = filenamepart.toString().replace("%N", "%d");
                do {
                    final String __fullPattern = guardfn.toString();
                    // Each pass adds (millis >>> 3) mod (100 × path length). For a 24-character
                    // path the modulus is 2400, so if the clock term gives 1234 the first
                    // candidate is the name with 1234; if that file exists, another step is added
                    // and the check repeats.
                    __number += (int)(((System.currentTimeMillis() >>> 3) % (100 * __fullPattern.length())));
                    numberedPath = guardfn.resolveSibling(String.format(__namePattern, __number));
                } while (Files.exists(numberedPath));
                filename = numberedPath.toString();
            } catch (InvalidPathException exc) {
                exc.printStackTrace();
                return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, exc.getMessage());
            }
            // Unnumbered files keep 0 here, so their appender names all end in "File0".
            _fileNumber = __number;
        }
        final FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(logFactoryContext);
        // For the root logger this gives names such as "ROOTFile1234".
        fileAppender.setName(logger.getName() + "File" + _fileNumber);
        fileAppender.setFile(filename);
        fileAppender.setEncoder(__encod);
        fileAppender.setAppend(__append);
        fileAppender.setBufferSize(FileSize.valueOf("256kb"));
        fileAppender.start();
        // Logback reports start failures as status messages rather than exceptions, so the context
        // status is printed and a hard error returned.
        if (!fileAppender.isStarted()) {
            StatusPrinter.print(logFactoryContext);
            return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, "Logback internal state not started");
        }
        logger.addAppender(fileAppender);
        // The cast relies on FileAppender opening a ResilientFileOutputStream; the returned path
        // is absolute.
        return SysUtils.Pair.mkpair(LocalStatus.OKAY, ((ResilientFileOutputStream)fileAppender.getOutputStream()).getFile().getAbsolutePath());
    }

    // redirect -r

    private static final void redirectStandardStreams() {
        if (REDIRECTED_STDSTREAMS_P)
            return;

        // stop the console appender while the standard streams are rerouted
        final Appender console = logFactoryContext.getLogger("ROOT").getAppender("CONSOLE");
        console.stop();

        // Both System.out and System.err are sent to SLF4J at DEBUG level.
        SysOutOverSLF4J.sendSystemOutAndErrToSLF4J(LogLevel.DEBUG, LogLevel.DEBUG);

        console.start();

        // Wraps the redirected System.err with autoflush on; every byte write is turned into a
        // print call on the wrapped stream, a single byte being cast to char and a byte range
        // decoded with the default charset.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public void write(int b) {
                ((PrintStream)this.out).print((char)b);
            }
            @Override
            public void write(byte[] buf, int off, int len) {
                ((PrintStream)this.out).print(new String(buf, off, len));
            }
        });

        REDIRECTED_STDSTREAMS_P = true;

    }

    public static final boolean setupLogbackAllDefault(final boolean __chatty) {
        // "v" turns on all levels and verbose categories; the console appender is left running,
        // and only an okay() status counts as success.
        return setupLogback(false, __chatty ? "v" : null).getFirst().okay();
    }

    // options are comma-separated:
    //      +                       default level ALL
    //      b                       strip console highlighting
    //      c                       keep the console appender running
    //      f:[+|-]file             main log file
    //      r                       redirect standard streams to logging
    //      v                       all levels, verbose categories on
    //      ?                       print usage and cancel
    //      cat[:on|off|file[:nocon]]   per-category control

    public static final SysUtils.Pair<LocalStatus, List<String>> setupLogback(final boolean _stopconsole0, final String _options) {
        // The parameter is kept separate because the options may override it through "c".
        boolean _stopconsole = _stopconsole0;
        SysUtils.Pair<LocalStatus, List<String>> _returner = null;
        try {
        _returner = doSetupLogback(_stopconsole, _options);
        } finally {
            // Only a result whose status is okay() switches doGetFor to real loggers; any other
            // status leaves fallback loggers in place.
            SETUP_COMPLETE_P = _returner.getFirst().okay();
        }
        // replace the fallback loggers handed out before setup
        if (SETUP_COMPLETE_P && FALLBACK_RESET_TRIPLES != null && !FALLBACK_RESET_TRIPLES.isEmpty()) {
            final String PRIO = "<setup>";
            try {
                // Three removes per pass keep the category, name and field of one entry together.
                while (!FALLBACK_RESET_TRIPLES.isEmpty()) {
                    final Cat _cat = (Cat)FALLBACK_RESET_TRIPLES.remove(0);
                    final String _recordwith = (String)FALLBACK_RESET_TRIPLES.remove(0);
                    final Field fixfield = (Field)FALLBACK_RESET_TRIPLES.remove(0);
                    boolean nowsetstate = false;
                    try {
                        // The previous accessibility is restored in the finally block, which also
                        // runs when a final field is skipped with continue.
                        nowsetstate = fixfield.isAccessible();
                        fixfield.setAccessible(true);
                        if (Modifier.isFinal(fixfield.getModifiers())) {
                            System.err.format((Locale)null, "Cannot fixup %s as field %s is final%n", _recordwith, fixfield.getName());
                            continue;
                        }
                        // SETUP_COMPLETE_P is already true, so this returns a real logger; passing
                        // no class or field means nothing is recorded again.
                        final Logger fixlog = doGetFor(_cat, _recordwith, null, null);
                        // A null target means the recorded field must be static.
                        fixfield.set(null, fixlog);
                        fixlog.trace("Logger reinitialized");
                    } finally {
                        fixfield.setAccessible(nowsetstate);
                    }
                }
            } catch (IllegalAccessException | SecurityException exc) {
                return _returner;
            } finally {
                // Cleared in every case, so later getFor calls stop recording fields.
                FALLBACK_RESET_TRIPLES = null;
            }
        }
        return _returner;
    }
    private static final SysUtils.Pair<LocalStatus, List<String>> doSetupLogback(boolean _stopconsole, final String _options) {

        // read patterns from properties

        try (final InputStream propStream = SysUtils.getEWStream("config/log.properties"))  {
            // Patterns are read before any option parsing; a read failure returns ERRORHARD with
            // the exception rendered by stack.
            final Properties logProps = new Properties();
            logProps.load(propStream);
            baseFilePattern = logProps.getProperty("EW_LOG_FILEPAT");
            guiPattern = logProps.getProperty("EW_LOG_GUIPAT");
        } catch (IOException exc) {
            exc.printStackTrace();
            return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, Arrays.asList(stack(exc)));
        }

        boolean usage = false;
        Level defaultLevel = Level.INFO;
        final Cat[] categories = Cat.values();
        // Indexed by category ordinal and filled with the file each category logs to, for the
        // usage report.
        final String[] catfiles = new String[categories.length];
        final List<String> mainLogfiles = new ArrayList<>();

        // actions run after configuration; each returns true on success
        final List<Supplier<Boolean>> setz = new ArrayList<>(categories.length);

        if (_options != null && !_options.isEmpty()) {
            // Each option splits into at most three colon fields and its name is lower-cased, so
            // "V" and "v" behave the same.
            final String[] opttokens = _options.split(",");
            for (final String _arg : opttokens) {
                final String[] args = _arg.split(":", 3);
                final String _arg0 = args[0].toLowerCase();
                switch (_arg0) {
                    case "+": {
                        defaultLevel = Level.ALL;
                        break; }
                    case "b": {
                        // Deferred because the console encoder it edits only exists after the XML
                        // configuration below.
                        setz.add(() -> { colorSafe(true); return Boolean.TRUE; });
                        break; }
                    case "c": {
                        // Keeps the console appender running even when the caller asked to stop
                        // it.
                        _stopconsole = false;
                        break;
                    }
                    case "f": {
                        // "f" alone or "f:" is ignored rather than treated as an error.
                        if (args.length < 2 || args[1].isEmpty())
                            break;
                        final String filenamec;
                        switch (args.length) {
                            // Deliberate fall-through: "f:C:\logs\a.log" splits into "f", "C",
                            // "\logs\a.log" and is rejoined as "C:\logs\a.log", while "f:logs:x"
                            // falls into case 2 and uses only "logs".
                            case 3: {
                                // single letter is a drive prefix
                                if (args[1].length() == 1) {
                                    filenamec = args[1] + ':' + args[2];
                                    break;
                                }
                            }
                            case 2: {
                                filenamec = args[1];
                                break;
                            }
                            default: {
                                final String _msg = String.format("invalid 'f' argument <<%s>>", _arg);
                                System.err.println(_msg);
                                return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, Arrays.asList(_msg));
                            }
                        }
                        // Names shorter than three characters, such as "f:ab", stop the whole
                        // setup with ERRORHARD.
                        if (filenamec == null || filenamec.length() < 3) {
                            final String _msg = String.format("invalid 'f' filename <<%s>>", filenamec);
                            System.err.println(_msg);
                            return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, Arrays.asList(_msg));
                        }

                        // The action records the absolute path of an opened file in mainLogfiles;
                        // CANCEL for a file already in use still counts as success.
                        setz.add(() -> {
                            final SysUtils.Pair<LocalStatus, String> result = makeFileLogger(logFactoryContext.getLogger("ROOT"), filenamec);
                            final String msg = result.getSecond();
                            switch (result.getFirst()) {
                                case OKAY:
                                    mainLogfiles.add(msg);
                                    break;
                                case CANCEL:
                                    break;
                                case ERRORHARD:
                                case ERRORSOFT:
                                    // Both error cases print their message and fall through to the
                                    // default, which fails the action.
                                    System.err.println(msg);
                                default:
                                    return Boolean.FALSE;
                            }
                            return Boolean.TRUE;
                        });
                        break;
                    }
                    // falls through to verbose
                    case "r":
                        // With the fall-through, "r" also does everything "v" does.
                        setz.add(() -> {
                            redirectStandardStreams();
                            return Boolean.TRUE;
                        });
                    case "v":
                        // defaultLevel feeds EW_LOG_DEFAULT_LEVEL for the XML; the deferred action
                        // also sets ROOT to ALL and ORs each category's verbose flag into want.
                        defaultLevel = Level.ALL;
                        setz.add(() -> {
                            logFactoryContext.getLogger("ROOT").setLevel(Level.ALL);
                            for (final Cat _cat : categories)
                                _cat.want |= _cat.verbose();
                            return Boolean.TRUE;
                        });
                        break;
                    case "?":
                        usage = true;
                        break;
                    default:
                        // category name, checked when the action runs
                        final Boolean _want;
                        String fileSss = null;
                        if (args.length > 1 && !args[1].isEmpty()) {
                            // The second field is an on or off word, or otherwise a file name:
                            // "task:off" disables, "task:logs/t.log" enables with a file, and
                            // "task:C:\t.log" is rejoined with its drive letter.
                            switch (args[1].toUpperCase(Locale.US)) {
                                case "ON": case "YES": case "ENABLE":
                                    _want = Boolean.TRUE;
                                    break;
                                case "OFF": case "NO": case "DISABLE":
                                    _want = Boolean.FALSE;
                                    break;
                                default: {
                                    _want = Boolean.TRUE;
                                    fileSss = args[1];
                                    // single letter is a drive prefix
                                    if (args.length > 2 && fileSss.length() == 1) {
                                        fileSss = fileSss + ':' + args[2];
                                        // Clearing the consumed field keeps the rest of the path
                                        // from being read as a sub-option, so nocon cannot follow
                                        // a drive-letter path.
                                        args[2] = "";
                                    }
                                }
                            }
                        }
                        else
                            _want = Boolean.TRUE;
                        final String key = _arg0;
                        final String ssopts = (args.length > 2 && ! args[2].isEmpty() ? args[2] : "");

                        // Copies into effectively final locals so the lambda can capture them.
                        final Boolean eksa = _want;
                        final String doyss = fileSss;
                        // An unknown category is found only when the action runs, after
                        // configuration, and then fails the setup with ERRORSOFT.
                        setz.add(() -> {
                            final Cat _cat;
                            try {
                            _cat = Cat.valueOf(key.toUpperCase(Locale.US));
                            } catch (IllegalArgumentException exc) {
                                System.err.format("Unknown logging category '%s'%n", key);
                                return Boolean.FALSE;
                            }
                            _cat.want = eksa;
                            if (eksa) {
                                // The category logger, such as "TASK", is the parent of the
                                // "TASK.x" loggers doGetFor returns for a wanted category, so
                                // level ALL opens all of them.
                                final ch.qos.logback.classic.Logger _logger = logFactoryContext.getLogger(_cat.toString());
                                _logger.setLevel(Level.ALL);
                                if (ssopts.equals(NO_ADDITIVE_SUBARG))
                                    _logger.setAdditive(false);
                                if (doyss != null) {
                                    final SysUtils.Pair<LocalStatus, String> _result = makeFileLogger(_logger, doyss);
                                    final String _msg = _result.getSecond();
                                    switch (_result.getFirst()) {
                                        case OKAY:
                                            catfiles[_cat.ordinal()] = _msg;
                                            break;
                                        case CANCEL:
                                            break;
                                        case ERRORHARD:
                                        case ERRORSOFT:
                                            System.err.println(_msg);
                                        default:
                                            return Boolean.FALSE;
                                    }
                                    return Boolean.TRUE;
                                }
                            }
                            else
                                logFactoryContext.getLogger(_cat.toString()).setLevel(Level.OFF);
                            return Boolean.TRUE;
                        });
                }
            }
        }

        // configure logback from xml

        try {
            final JoranConfigurator _xmlcfg = new JoranConfigurator();
            _xmlcfg.setContext(logFactoryContext);
            // Reset drops the earlier configuration, including file appenders and a recorder added
            // by a previous call; the property is set afterwards so the XML can substitute it.
            logFactoryContext.reset();
            logFactoryContext.putProperty("EW_LOG_DEFAULT_LEVEL", defaultLevel.levelStr);
            _xmlcfg.doConfigure(SysUtils.getEWStream("config/logback.xml"));
            logFactoryContext.setPackagingDataEnabled(true);
            // The same filter instance is reused across setups and started again on the new
            // context.
            noticeBadFilter.setContext(logFactoryContext);
            noticeBadFilter.setName("Bad Message Noticer");
            noticeBadFilter.start();
            Appender _stream = logFactoryContext.getLogger("ROOT").getAppender("CONSOLE");
            _stream.addFilter(noticeBadFilter);
            // A stopped console appender stays attached to ROOT; colorSafe can still edit its
            // encoder.
            if (_stopconsole)
                _stream.stop();
            // template appender for file loggers, kept stopped
            baseFileAppender = (FileAppender<ILoggingEvent>)logFactoryContext.getLogger("_PLACEHOLDER").getAppender("FILE" + "Base");
            baseFileAppender.addFilter(noticeBadFilter);
            baseFileAppender.stop();
            // Routes java.util.logging records into SLF4J, removing the existing JUL root handlers
            // first so records are not printed twice.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
        } catch (JoranException exc) {
            exc.printStackTrace(System.err);
            return SysUtils.Pair.mkpair(LocalStatus.ERRORHARD, Arrays.asList(stack(exc)));
        }

        // Actions run in option order, and allMatch stops at the first false, so later actions are
        // skipped and the list is returned as null.
        if (!setz.stream().allMatch((x)->{ return x.get(); }))
            return SysUtils.Pair.mkpair(LocalStatus.ERRORSOFT, null);

        // usage output

        if (usage) {
            final String[] catpile = Arrays.stream(categories).map((x)->{
                return x.name().toLowerCase(Locale.US); }).toArray((size)->{
                    return new String[size]; });
            System.err.format(">> controls +(thlds), v(thlds,cats), b(nocol,atend),%n" +
                              ">>    c(onsole), r, f:file, cat:file:nocon%n" +
                              ">> categories %s%n",
                              StringUtils.join(catpile, ", "));
            if (!mainLogfiles.isEmpty())
                System.err.format(">> main logfile %s%n", StringUtils.join(mainLogfiles, ", "));
            for (final Cat _cat : categories) {
                if (! _cat.want)
                    continue;
                final String phil = catfiles[_cat.ordinal()];
                System.err.format(">> active %s%s%n", _cat.name(), (phil != null ? " to " + phil : ""));
            }
            return SysUtils.Pair.mkpair(LocalStatus.CANCEL, null);
        }

        // The list holds the absolute paths of main log files that were opened, possibly empty.
        return SysUtils.Pair.mkpair(LocalStatus.OKAY, mainLogfiles);

    }

    // strips highlighting from the console pattern, unless a terminal or linux/mac desktop is detected

    public static final void colorSafe(final boolean _force) {
        // Runs at most once; a later call does nothing even with force.
        if (strippedHighlighting)
            return;
        if (!_force) {
            // Highlighting is kept when TERM is set or a Linux or Mac desktop provider is
            // detected, unless forced.
            if (System.getenv("TERM") != null)
                return;
            final Class<? extends DesktopProvider> __dtp = DesktopProvider.getDesktopClass(Self.getOSName());
            if (LinuxDesktopProvider.class.isAssignableFrom(__dtp) ||
                MacDesktopProvider.class.isAssignableFrom(__dtp)) {
                return;
            }
        }
        final PatternLayoutEncoder encod = (PatternLayoutEncoder)((ConsoleAppender)logFactoryContext.getLogger("ROOT").getAppender("CONSOLE")).getEncoder();
        // The non-greedy regex unwraps each %highlight(...) followed by a space:
        // "%highlight(%-5level) %msg" becomes "%-5level %msg"; a wrapper with no trailing space is
        // left alone.
        encod.setPattern(encod.getPattern().replaceAll("%highlight\\((.+?)\\) ", "$1 "));
        // Starting the encoder again makes the new pattern take effect.
        encod.start();
        strippedHighlighting = true;
    }

    // returns the recorded events model and the gui and file pattern layouts

    public static final Object[] fetchLogRecorderInfo() {
        // Fresh layouts are built on each call from the patterns loaded by setup; callers read the
        // array by position, and the first slot is null when no recorder model exists.
        final PatternLayout guipat;
        final PatternLayout basepat;
        (guipat = new PatternLayout()).setContext(logFactoryContext);
        guipat.setPattern(guiPattern);
        guipat.start();
        (basepat = new PatternLayout()).setContext(logFactoryContext);
        basepat.setPattern(baseFilePattern);
        basepat.start();
        return new Object[] {
            GUILOG, guipat, basepat
        };
    }

    @SuppressWarnings("unchecked")
    public static final void startLogRecorder() {
        final DefaultListModel<ILoggingEvent> modelVector = new DefaultListModel<>();
        GUILOG = modelVector;
        modelVector.ensureCapacity(100);
        // Events are copied into the model, not formatted, so the GUI can render them with the
        // returned layouts.
        final AppenderBase<ILoggingEvent> recorder = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(final ILoggingEvent _event) {
                // Freezes the message, MDC and thread name, and computes caller data while the
                // logging call is still on the stack, so the event can be read later on the Swing
                // thread.
                _event.prepareForDeferredProcessing();
                _event.getCallerData();
                // Model changes are queued onto the event dispatch thread as Swing requires.
                SwingUtilities.invokeLater(() -> modelVector.addElement(_event));
            }
        };
        recorder.setContext(logFactoryContext);
        // haltLogRecorder finds the appender by this name.
        recorder.setName("Log Recorder");
        recorder.start();
        logFactoryContext.getLogger("ROOT").addAppender(recorder);
    }

    public static final void haltLogRecorder(final boolean forget) {
        // Without a model the recorder was never started, so there is nothing to detach.
        if (GUILOG == null)
            return;
        final ch.qos.logback.classic.Logger rootLogger = logFactoryContext.getLogger("ROOT");
        final Appender recorderAppender = rootLogger.getAppender("Log Recorder");
        if (recorderAppender != null) {
            recorderAppender.stop();
            rootLogger.detachAppender(recorderAppender);
        }
        // When not forgetting, the recorded events stay readable through fetchLogRecorderInfo
        // after recording stops.
        if (forget)
            GUILOG = null;
    }

    public static final boolean alertMessagesLogged() {
        return BAD_MESSAGES_SEEN_P;
    }

    /**
     * Gives a one-line form such as "[java.io.IOException]: <<disk full>>"; a null message prints
     * as "null".
     */
    public static final String d(final Throwable thrown) {
        if (thrown == null)
            return "<<null exception>>";
        final Class<?> _class = thrown.getClass();
        String _cc = _class.getCanonicalName();
        // Anonymous and local classes have no canonical name, so the binary name is used instead.
        if (_cc == null)
            _cc = _class.getName();
        return '[' + _cc + "]: <<" + thrown.getMessage() + ">>";
    }

    /**
     * Entry 0 is the throwable's toString and each following entry one frame, so two frames give
     * three strings; causes and suppressed exceptions are not included.
     */
    public static final String[] stack(final Throwable thrown) {
        if (thrown == null)
            return new String[] { "<<null exception>>" };
        final StackTraceElement[] frames = thrown.getStackTrace();
        final String[] _result = new String[frames.length + 1];
        _result[0] = thrown.toString();
        for (int _id = 0; _id < frames.length; ++_id)
            _result[_id + 1] = frames[_id].toString();
        return _result;
    }

    public static final Logger mkfallback(final boolean __chatty) {
        // The chatty flag is passed through to FallbackLogger unchanged.
        return new FallbackLogger(System.err, __chatty);
    }

}
