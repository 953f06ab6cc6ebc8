/*
 * Drives program start-up and shutdown. main runs the launch checks and Self.startup, and sends
 * any throwable to a backstop report. continuity then runs the real start-up in a fixed order:
 * uncaught-exception handler, interactivity mode, logging, platform support, preferences,
 * look-and-feel, crypto provider, escrow keys and AES key size. After that it runs at most one
 * one-shot action, or hands the input-file job to the text or GUI front end. Every deliberate
 * termination goes through exit, which stops Logback, runs the callback stored by continuity and
 * calls System.exit with an EXIT code. The static streams, ONEXIT and _saw_verbose are shared
 * state that continuity sets before the later steps read them.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.Launch;
import mivelia.Log;
import mivelia.Self;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.EWFile;
import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.WzdHTMLPane;
import mivelia.util.CryptoUtils;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopException;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import ch.qos.logback.classic.LoggerContext;

import java.awt.GridBagConstraints;
import java.awt.SplashScreen;
import java.awt.event.ItemEvent;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
<p>Main entry point and start-up driver for Encryption Wizard.</p>
 *
 **/
public final class EncryptionWizard
{
  /** Out and err streams, initialized to the system streams. */
  private static PrintStream out = System.out, err = System.err;

    /**
     * Launch-tracing stream from Constants.debugLaunch, first under the "init" tag; continuity
     * swaps in the "main" stream. Start-up steps, exit and removePass all write progress lines to
     * it.
     */
    private static PrintStream dlaunch = Constants.debugLaunch("init");

    /**
     * Set by continuity from its aonexit argument. exit calls it just before System.exit and skips
     * it while it is still null, as when main fails before continuity has run.
     */
    private static Consumer<EXIT> ONEXIT;

    private static Logger LOGGER = Log.getFor(EncryptionWizard.class);

  /** Process exit codes, each with a short explanation. */
public static enum EXIT
{ @ExTxt("success") SUCCESS(0),
  @ExTxt("insufficient Java Runtime Environment version") JAVA_VERSION(1),
  @ExTxt("generic unrecoverable error") HARDFAIL(2),
  @ExTxt("problem with the contents of the command line, such as an option typo") CMDLINE_PARSE(3),
  @ExTxt("uncaught exception (our programming mistake)") UNCAUGHT(4),
  @ExTxt("user-requested cancel, possibly indirectly") CANCEL(5),
  @ExTxt("FIPS 140-2 module strictly required but failed to load") NOFIPS(6),
  @ExTxt("secure file deletion failure") SECDELETE(7),
  @ExTxt("error handling escrow keys") ESCROW_KEYS(8);

  /**
   * The process status handed to System.exit by exit. The ordinal is not used, so constants can be
   * reordered without changing any code as long as these numbers stay.
   */
  private final int _val;

  EXIT(int val){_val=val;}

  public int value(){return _val;}

  /** Returns the annotated explanation, or a question mark if none is found. */
  public String user_explanation_code()
  { String result = "?";
    // Annotations on enum constants sit on the matching public static fields, so the field is
    // looked up by the constant's name; HARDFAIL, for example, yields "generic unrecoverable
    // error". If the lookup throws or the annotation is absent, result stays "?".
    try
    { final ExTxt _a = EXIT.class.getField(this.name()).getAnnotation(ExTxt.class);
      if (_a!=null)
      { result = _a.value();}
    } catch (final NoSuchFieldException | SecurityException _ignored)
    { }
    return result;}

  /**
   * A null Locale tells String.format to apply no localization; CANCEL, for example, produces
   * "Exiting with code 5, user-requested cancel, possibly indirectly".
   */
  public String formatted_reason()
  { return String.format((java.util.Locale)null
      ,"Exiting with code %d, %s"
      ,this.value()
      ,this.user_explanation_code()
      ); }
}

/** Logback must be stopped before shutting down.  While we're at it, log
    the message.
    @category process-ending
    @return null; never actually returns, since System.exit is called
*/
  public static RuntimeException exit(final EXIT e)
{ final String _message = e.formatted_reason();
  // The reason always goes to the launch-trace stream, but it reaches the log only for non-success
  // codes, so a normal exit adds nothing to the log.
  dlaunch.println(_message);
  if(e != EXIT.SUCCESS)
  { LOGGER.info(_message); }
  // Stop logging and give it a moment to settle.
  ((LoggerContext)org.slf4j.LoggerFactory.getILoggerFactory()).stop();
  // The gc, lowered priority, 50 ms sleep and second gc give the stopped logging context a brief
  // pause before the process ends. An interrupt only shortens the pause.
  System.gc();
  try
  { Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    Thread.sleep(50);
  } catch (final InterruptedException ex) { }
  System.gc();
  // The hint is printed only for HARDFAIL when not in quiet (ATTIC) mode and --verbose was not
  // seen (continuity sets _saw_verbose from the command line).
  if (e == EXIT.HARDFAIL && InformInquire.CURRENT() != InformInquire.Interactivity.ATTIC && !_saw_verbose)
  { err.println(StringUtils.wrap("Additional error information might be " +
        "obtainable by adding '--verbose' " +
        "to the command."));}
  // Flushing here makes any hint or failure text reach stderr before the callback and System.exit
  // run.
  err.flush(); err = null;
  // finally call the provided exit callback before calling System.exit and never returning.
  if (ONEXIT != null) { ONEXIT.accept(e); }
  // Because System.exit does not return, this null is never seen. The RuntimeException return type
  // lets callers write "throw exit(...)", as examineInitialInputs does, so the compiler knows
  // control ends there.
  System.exit(e.value());
  return null;}

  /** Get a statically-defined parameter possibly replaced by value from debug
  property string.  <p>As this is only used to spice up the program, this
  method supresses NumberFormatException, returning the default value <i>if</i>
  the passed debug property value is unspecified, ill-formatted, or
  non-positive.</p>
  @param debugKey the key to use with {@link Constants#isDebugVal(String)}
  @param label the text to display in debug messages
  @param defaltParam if no debug value available or anything goes wrong
  @category statics
  @category debug
  */
  public static final int getStaticParam
  ( final String debugKey
  , final String label
  , final int defaltParam
  )
{ int result = defaltParam;
  // A null or empty debug value leaves the default untouched, and no log line is written.
  final String debugval = Constants.isDebugVal(debugKey);
  if ( debugval != null && !debugval.isEmpty() )
  { try
    { final int foobar = Integer.parseInt(debugval);
      // Only positive numbers override. "8" becomes 8 with an info line; "0" or "-3" logs a
      // warning and keeps the default; "abc" raises NumberFormatException, which is logged and
      // also keeps the default.
      if ( foobar > 0 )
      { LOGGER.info("Override {}:  {}", label, foobar); result = foobar; }
      else { LOGGER.warn("The {} '{}' isn't positive, not changing.", label, foobar); }
    } catch ( final NumberFormatException ex )
    { LOGGER.warn("Failed to parse {} '{}', not changing.", label, debugval); }
    }
  return result;
}

/** Same as {@link #getStaticParam(String,String,int)}, but pins to the range
 * expressed by `lower` and `upper`.
 * @param lower smallest value
 * @param upper biggest value, inclusive
 */
  public static final int getStaticBoundedParam
  ( final String debugKey
  , final String label
  , final int defaltParam
  , final int lower
  , final int upper
  )
{ assert lower <= upper : "coder is confused about how math works";
  // The bounds apply whether the value came from the debug property or from the default. With
  // range 1..32, an override of 50 is pinned to 32; a default of 5 with range 10..20 returns 10.
  final int result
  = getStaticParam(debugKey, label, defaltParam);
  if (result<lower)
  { LOGGER.info
    ( "The {} cannot pass lower bound {}, pinning."
    , label, lower
    );
    return lower; }
  if (result>upper)
  { LOGGER.info
    ( "The {} cannot pass upper bound {}, pinning."
    , label, upper
    );
    return upper; }
  return result;
}


  /**
   * Builds one text block: a first line with pre plus Log.d(e), then one prefixed line per stack
   * frame. With quit set, the loop stops after the frame for EncryptionWizard.main, dropping the
   * frames below it; frames above main are always kept.
   */
  private static String stackchunk
  ( final Throwable e, final String pre, final boolean quit
  )
{ final String myname = EncryptionWizard.class.getName();
  String result = pre+Log.d(e)+'\n';
  for (final StackTraceElement s : e.getStackTrace())
  { result += pre+s.toString()+'\n';
    if (quit
    && s.getClassName().equals(myname)
    && s.getMethodName().equals("main")
       ) break;
    }
  return result;}

  /** Prints a serious failure message with stack traces of the throwable and
      its chained causes, unless running quietly, and returns the text.
      @param terse when set, a request to file a bug report is appended
  */
  public static String dumpFailure
  ( final String reason
  , final Throwable e
  , final boolean terse
  )
{ final boolean quit = !Constants.isDebug("stack");
  // Frames are cut at main unless the "stack" debug flag is on.
  String result
  = "<EW> Serious error ("+reason+"), data and stack trace follow:\n"
  + stackchunk(e,"",quit);
  { result += "\n<EW> Chained cause"
    + " with numbered stack traces follows:  ";
    int counter = 0;
    // Each cause in the chain is appended with a numbered prefix, "[c1] ", "[c2] " and so on. A
    // throwable without a cause gets the single word "unknown" instead.
    Throwable rover = e.getCause();
    if (rover==null) result += "unknown\n";
    else
    { while (rover!=null)
      { result += stackchunk(rover,"[c"+(++counter)+"] ",quit);
        rover = rover.getCause();
      }}}
  if (terse)
    result += "\n**\n"
    + StringUtils.wrap
      ( "This is almost certainly a bug.  Please consider filing a bug report"
        + " with <bugs@wizard-support.example> containing as much information"
        + " as possible, including the output of running with '--"
        + "sys-info'."
      , "\\s+", " ", "\n", "** ", 78 )
    + "**\n";
  // Shown unless running quietly.
  if (InformInquire.CURRENT() != InformInquire.Interactivity.ATTIC)
  { err.println(result); }
  // The text is returned even when quiet mode suppressed the print, so logFailure still writes it
  // to the log.
  return result; }

  /** Same as {@link #dumpFailure(String,Throwable,boolean)}, adding the bug
      report request unless debugging. */
  public static String dumpFailure
  ( final String reason
  , final Throwable e
  )
{ return dumpFailure(reason,e,!Constants.isDebug());
}

  /** Super-version of dumpFailure;  writes both to console and logging,
      and returns the string, just in case it's needed for something.
      @category log
      */
  public static String logFailure(final String reason, final Throwable e)
{ final String result = dumpFailure(reason,e);
  // The full failure text is written twice: to stderr through dumpFailure (except in ATTIC mode)
  // and to the log at error level.
  LOGGER.error(result);
  return result; }

  /**
   * Set from --verbose by continuity. exit reads it to decide whether to print the '--verbose'
   * hint after a HARDFAIL.
   */
  private static boolean _saw_verbose = false;

  /**
  Handles a --run-platform action.  "help" prints all actions supported on
  this platform;  any other known action is executed.
  */

  private static EXIT handleRunPlatform
  ( final DesktopProvider platform, final String arg, final String data)
{ EXIT result;
  // An empty action such as "--run-platform=" or "--run-platform=:x" is a command-line error (code
  // 3).
  if ("".equals(arg))
  { err.println("Platform command cannot be empty.");
    result = EXIT.CMDLINE_PARSE; }
  else
  { if ("help".equals(arg))
    { final List<String> opts = platform.getPlatformCLIOpts();
      // The options are read as a flat list of alternating command and description entries. A
      // null, empty or odd-sized list is reported as having no platform actions, so a list of
      // three entries prints nothing but that notice.
      final int sz = opts!=null?opts.size():0;
      if (opts==null || sz==0 || sz%2!=0)
      { out.format
        ( "There are no actions specific to %s in this release.\n"
        , platform.osLabel()
        ); }
      else
      { out.format("\nPossible --run-platform actions for %s:\n\n", platform.osLabel());
        // Each command is padded into a 29-character column ("  " plus 27). Description words
        // follow, each after a space. When adding a word would pass the terminal width minus one,
        // the line is printed and the next line starts with 31 spaces; with 80 columns the limit
        // is 79 characters.
        for (int ix = 0; ix<sz; ix+=2)
        { // output one command per chunk, align descriptions nicely
          final String cmd = opts.get(ix);
          final String[] words = opts.get(ix+1).split("\\s+");
          final StringBuilder chunk = new StringBuilder(100);
          final int MAX = StringUtils.getColumns()-1;
          chunk.append(String.format("  %-27s", cmd));
          for (String w : words)
          { if (chunk.length()+w.length()+1>MAX)
            { out.println(chunk.toString());
              chunk.setLength(0);
              for (int ix2 = 31; ix2>0; --ix2)
                chunk.append(' ');}
            chunk.append(' ').append(w); }
          out.println(chunk.toString());
          out.println(); }  // each command gets its own space
        out.println
        ( StringUtils.wrap
          ( "Optionally, the running log may be captured to 'logfile' for later"
          + " review by appending '-Lf:logfile' to the command."
          , Integer.valueOf(80)
          ) );
        }
      result = EXIT.SUCCESS; }
    else
    { result = EXIT.HARDFAIL;
      try
      { if (platform.isKnownPlatformOpt(arg))
        { platform.handlePlatformOpt(arg,data); result = EXIT.SUCCESS; }
        else
        { err.format("Unknown platform option '%s'", arg);
          err.println();
          result = EXIT.CMDLINE_PARSE; }
      } catch (final DesktopException e)
      { InformInquire.informErrorText
        ( "Platform command"
        , "Error while processing action '%s':  %s\n"
        , arg, e.getMessage()
        ); result = EXIT.HARDFAIL;} }}
  return result; }

  private static ConfigManager initConfig(final CommandLine.Results pcli)
{ final String[] installed = new String[]
  { "config/basepref.properties"
  };

  // The candidates are given most preferred first: the "prefs.filename" debug value, the
  // mivelia.prefs.filename system property, then the default inside the configuration directory.
  String userPrefsName
  = SysUtils.getFirst
    ( Constants.isDebugVal("prefs.filename")
      // null ok here
    , System.getProperty("mivelia.prefs.filename")
    , "$CONFIG/prefs.xml"
    );
  // now let's turn that into a real and hopefully sane filename
  Path userPrefsFile = null;
  // Repeats until a usable Path is found. A "$CONFIG/" name resolves inside the configuration
  // directory by its file-name part only, so "$CONFIG/sub/p.xml" becomes p.xml there; any other
  // safe name, such as "/tmp/p.xml", is made absolute. Unsafe or non-absolutizable names fall back
  // to "$CONFIG/prefs.xml" and go round again.
  do
  { boolean isLocal = false;
    if (userPrefsName.startsWith("$CONFIG/"))
    { isLocal = true;
      userPrefsName = userPrefsName
        . substring("$CONFIG/".length()); }
    // FileUtils.isSafeName fills this array; only element 0 is read below.
    final Path[] safeabsParr = new Path[2];
    if (!FileUtils.isSafeName(userPrefsName,safeabsParr))
    { LOGGER.warn
      ( "Filename '{}' is unsafe and will be ignored."
      , userPrefsName
      );
      userPrefsName = "$CONFIG/prefs.xml";
      }
    else if (isLocal)
    { userPrefsName = safeabsParr[0]
        . getFileName() . toString();
      userPrefsFile = FileUtils.
        getConfigFile(userPrefsName);
      }
    else
    { try
      { userPrefsFile  = safeabsParr[0]
          . toAbsolutePath();
      } catch ( final java.io.IOError ex )
      { LOGGER.warn
        ( "Path '{}' could not be made absolute and will be ignored" +
          " for safety.",  safeabsParr[0] );
        userPrefsName  = "$CONFIG/prefs.xml"; }}
  } while ( userPrefsFile == null );
  // The installed base properties, the chosen user preferences file and the parsed command line
  // together form the preferences manager.
  return ConfigManager.createPreferences
  (Constants.CONFIG_TAG, installed, userPrefsFile, pcli);
}


  /** Creates the crypto provider and handles a FIPS module that failed to
      load, asking the user where needed.
      @category init
  */
  private static Hut8 initCrypto
  ( final boolean strict
  , final ConfigManager ewc
  , final boolean GUI
  )
{ dlaunch.println("creating the crypto provider...");
  // The "crypto" debug value, possibly null, is passed to the provider factory.
  Hut8 result = Hut8.createCryptoProvider
    (Constants.isDebugVal("crypto"));
  dlaunch.format
  ( "...done with crypto provider, %s version %f%n"
  , result.getName()
  , result.getProviderVersion()
  );

  // A missing FIPS module takes one of three paths. With --strict-fips the program exits with
  // NOFIPS. A BCFIPS provider reporting version 0.9 gets the policy-file warning, or the
  // remembered answer. Any other provider gets a plain exit-or-continue question. exit never
  // returns, so no code after its calls runs.
  if (result.isFIPSLoaded()==false)
  { if (strict)
    { InformInquire.informErrorText
      ( "FIPS 140-2 error"
      , "FIPS 140-2 module couldn't load (PLEASE REPORT THIS) " +
        "and '--strict-fips' was specified.  %s is giving up and exiting instead " +
        "of falling back to non-FIPS."
      , "Encryption Wizard"
      );
      exit(EXIT.NOFIPS);
    }
    else if (result.getName().equals("BCFIPS")
            && result.getProviderVersion() == 0.9)
    { int usrcmd;
      // answers: 1 = exit, 2 = continue, 3 = continue and never ask again
      if (ewc.get_warn_bcfips_lowkeys())
      { LOGGER.trace("INIT; asking user about BCFIPS stumbling block");
        // The GUI flag is bc090warn's explain parameter, so GUI mode gets the dialog with the "do
        // not ask again" checkbox. Codes 1, 2 and 3 are passed in and come back as the answer.
        usrcmd = bc090warn(GUI
          , 1
          , 2
          , 3
        ); }
      else
      { LOGGER.warn("INIT; user previously chose to not be asked" +
          " about BCFIPS stumbling block");
        // When the preference says not to ask, the code acts as if the user chose continue.
        usrcmd = 2; }
      switch(usrcmd)
      { case 1: exit(EXIT.NOFIPS); break;
        // Stores false in the preference so that later runs take the no-prompt path above, then
        // falls through to continue.
        case 3:
          LOGGER.info("INIT; user chose to disable this prompt in future");
          ewc.set_warn_bcfips_lowkeys(Boolean.FALSE);
          // fall through, code follows
        case 2:
          LOGGER.info("INIT; disabling FIPS");
          // Returns the provider supplied by suspend() in place of the one created above.
          return result.suspend().get();
        default:
          LOGGER.error("INIT; gibberish query code {}",usrcmd);
          exit(EXIT.NOFIPS); }
    }
    else
    { // answers: 1 = exit, 2 = continue
      // Only answer 2 continues, keeping the provider as created; any other answer, including an
      // unexpected one, exits with NOFIPS.
      final int usercmd
      = InformInquire.inquireSimple
        ( "The FIPS 140-2 module couldn't load (PLEASE REPORT THIS)."
          + "  The EW-Public crypto module can still be loaded instead."
          + "  It uses the same strength algorithms, but has not been"
          + " formally validated for the encryption of U.S. Government data."
        , 1, "Exit Program"
        , 2, "Continue"
        );
      if (usercmd == 2)
      { LOGGER.info("INIT; failed to load FIPS module but user chose to continue");}
      else exit(EXIT.NOFIPS);
    }}
  return result;}

  /**
  Probes the cipher capabilities and sets the primary AES key size.
  @category init
  */
  private static void initAESkeysize
  ( final Hut8 crypto
  , final CommandLine.Results pcli
  , final ConfigManager pc
  , final boolean GUI
  )
{ int initialAES = 0;
  // There are two phases. First, the cipher named by --cryptotest, or "AES/CBC/PKCS5Padding" by
  // default, is probed. Then the configured AES key size is applied, with up to three attempts.
  String aesname = null;
  boolean noAESlimit = false;
  final Hut8.Hut4 kutil = crypto.keyUtils();
  try
  { aesname = pcli.argFor("cryptotest");
    if(aesname == null) {aesname = "AES/CBC/PKCS5Padding";}
    final String probedesc
    = kutil.keyStrengthDescription(aesname);
    noAESlimit = kutil.unlimitedKeys(aesname);
    // --cryptotest only prints the strength description and exits with success; otherwise the
    // description goes to the log.
    if(pcli.seen("cryptotest"))
    { out.println(probedesc); exit(EXIT.SUCCESS); }
    else
    { LOGGER.info("INIT; {}",probedesc); }
  } catch (final Throwable e)
  { LOGGER.error("initAES fatal error, about to exit", e);
    // Without --verbose the user sees a short message, worded differently for a custom cipher
    // name. With --verbose the full stack dump is printed. Either way the program exits with
    // HARDFAIL.
    if(pcli.seen("verbose") == false)
    { if(!"AES/CBC/PKCS5Padding".equalsIgnoreCase(aesname))
      { InformInquire.informErrorText
        ( "Crypto test failure"
        , "Encountered an error when testing for '%s' capabilities." +
          "  You can get more information by re-running this program " +
          "from a command line with the '--verbose' flag."
        , aesname
        ); }
      else
      { InformInquire.informErrorText
        ( "Crypto test failure"
        , "Encountered an error when testing cryptography capabilities!" +
          "  Something is likely very wrong with your Java installation. " +
          " You can get more information by re-running this program from a" +
          " command line with the '--verbose' flag."
        ); }}
    else
    { dumpFailure("Could not probe for '" + aesname + "' crypto capabilities!", e); }
    exit(EXIT.HARDFAIL);
    }
  // The requested key size comes from preferences and may be changed below by the user's answer.
  initialAES = pc.get_aes();
  { boolean done = false;
    // The loop condition decrements runaway before testing it, so failures at 3, 2 and 1 give
    // exactly three attempts.
    int runaway = 3;
    // an illegal key size probably only happens if the unlimited
    // jurisdiction policy files haven't been installed
    do
    { LOGGER.trace("Examining {}, starting p{}",initialAES,runaway);
      // A size above 128 without unlimited keys asks the user. Answer 7 uses 128 only for this
      // session through a transient value, so the stored preference keeps, say, 256 for next time.
      // Answer 8 stores 128 permanently. Any other answer, including 2, exits with CANCEL.
      if(initialAES > 128 && noAESlimit == false)
      { LOGGER.warn("Couldn't set requested AES key size ({}).", initialAES);
        final String RESET_RUN = "128&nbsp;For&nbsp;Now";
        final String RESET_ALWAYS = "128&nbsp;Ongoing";
        final String EXIT_CHOICE = "Exit";
        final String explanation = String
          . format
          ( "The jurisdiction policy files for your current Java "
          + "Runtime Environment do not legally permit AES keys of "
          + "the requested strength (%d-bit)."
          , initialAES
          )
          + String
          . format
          ( "##Choose <b>%1$s</b> to reduce the key size "
          + "to 128 bits for this session, but request %4$d the "
          + "next time %5$s runs. Choose <b>%2$s</b> to reduce the "
          + "key size to 128 for this and all future sessions, until/"
          + "unless changed in the Advanced Options. Choose <b>%3$s</b> to "
          + "end the program."
          , RESET_RUN, RESET_ALWAYS, EXIT_CHOICE
          , initialAES, "Encryption Wizard"
          );
        // answers: 7 = 128 for now, 8 = 128 ongoing, 2 = exit
        final int ans
        = InformInquire.inquire
          ( null, "Crypto strength not allowed"
          , 2, explanation
          , 7, StringUtils.stripHTML(RESET_RUN)
          , 8, StringUtils.stripHTML(RESET_ALWAYS)
          , 2, StringUtils.stripHTML(EXIT_CHOICE) );
        LOGGER.info("User chose option {}.",ans);
        switch (ans)
        { case 7:
            initialAES = 128;
            pc.putGenericTransient("aes",initialAES);
            break;
          case 8:
            initialAES = 128;
            pc.set_aes(128);
            break;
          default: exit(EXIT.CANCEL);}}
      // (fall through--given a _LEGAL_ key size but cannot yet set,
      // this should work.)
      try
      { initialAES=kutil.setCurrentKeySize(initialAES);
        LOGGER.trace("initial-user AES key size at {} bits", initialAES );
        done = true;
      } catch (final java.lang.IllegalStateException e)
      { LOGGER.error("Failed to set AES key size to {} bits.",initialAES,e);
        if(pcli.seen("verbose")) dumpFailure("AES key size failure!",e);
      }
    } while (!done && --runaway>0);
    // Reached only after all three attempts failed.
    if (!done)
    { InformInquire.informErrorText
      ( "AES key settings failure"
      , "Encountered repeated problems trying to set the AES key strength."
      + "  You can get more information by re-running this program from a command line"
      + " with the '--verbose' flag."
      );
      exit(EXIT.HARDFAIL); }
    }
  assert pc.get_aes()==kutil.getCurrentKeySize()
    : "config manager and hut4 disagree on key size";
  // Keeps the active provider's key size in step with later changes to the "aes" preference. It
  // looks up Hut8.getActive() at change time rather than using the crypto argument.
  pc.addListener
  ( "aes", "primary key size"
  , (final Integer newval) ->
    { Hut8.getActive().keyUtils().setCurrentKeySize(newval); }
  );
}

  /** Prepares, as a job, the list of input files named literally on the
      command line or matched by the given patterns.  Unreadable files are
      reported and skipped.
      */
  private static Job<List<EWFile>> examineInitialInputs
  ( final String[] literals, final List<String> listofpats
  , final Path userdir )
{ final Function < Supplier<SysUtils.Pair<List<EWFile>,List<Path>>>
  , List<EWFile> > p_anyunreadable
  = ( final Supplier<SysUtils.Pair<List<EWFile>,List<Path>>> thunk ) ->
  { final SysUtils.Pair<List<EWFile>,List<Path>> works;
    // The thunk is run inside this wrapper. An IllegalArgumentException from name resolution shows
    // its message, logs the returned text and exits with CMDLINE_PARSE.
    try
    { works = thunk.get(); }
    catch (final IllegalArgumentException e)
    { LOGGER.error
      ( InformInquire.informErrorText
        ( "Bad input filename"
        , e.getMessage()
        )
      );
      throw EncryptionWizard.exit(EXIT.CMDLINE_PARSE);}
    // The second element of the pair holds the inaccessible paths. They are listed to the user and
    // left out, while the first element, the usable files, is returned.
    final List<Path> bads = works.getSecond();
    if (bads.size()>0)
    { InformInquire.informErrorText
      ( "Access error"
      , "These files have permissions that do not allow access." +
        " They have been skipped:##" + StringUtils.join(bads,"##")
      );
    }
    return works.getFirst();
    };
  // The job's list holds the literal names resolved against userdir, followed by the files matched
  // by the --match patterns, in that order. An empty list is given as the job's final argument.
  return Jobs.work
  ( "input file expansion", _nv ->
  { final ArrayList<EWFile> result = new ArrayList<>();
    result.addAll(p_anyunreadable.apply
      ( () -> EWFile.newResolveNamesAgainstBase(userdir,literals)
      ) );
    result.addAll(p_anyunreadable.apply
      ( () -> EWFile.newMatchNamesAgainstBase(userdir,listofpats)
      ) );
    // With the "launch" debug flag, every accumulated file's statistics are traced between BEGINS
    // and ENDS markers.
    if (Constants.isDebug("launch"))
    { dlaunch.println("accumulated file list BEGINS");
      result.forEach( (final EWFile f) -> dlaunch.println(f.getStatistics()) );
      dlaunch.println("accumulated file list ENDS"); }
    return result;
  }, Collections.<EWFile>emptyList()
  );
}

  /**
   * The steps below depend on their order: logging is configured before the file logging,
   * preferences exist before look-and-feel and crypto, and the crypto provider exists before hash
   * setup and the AES key size.
   */
  public static void continuity(final Path cfg, final Consumer<EXIT> aonexit
  , final String[] oev_args, final int oevargc
  , final String[] input_names, final CommandLine.Results pcli
  )
{ err = System.err;
  dlaunch = Constants.debugLaunch("main");
  // Relative input names resolve against this directory: the mivelia.load.userdir property, else
  // user.dir, else "", which toAbsolutePath turns into the working directory.
  final Path startup_dir = Paths.get
  ( SysUtils.getFirst
    ( System.getProperty("mivelia.load.userdir")
    , System.getProperty("user.dir")
    , ""
    ) ) . toAbsolutePath();
  dlaunch.format("continuity %s | %s%n", startup_dir, cfg != null ? cfg : "pipe");
  Thread.UncaughtExceptionHandler old_uxh = Thread.getDefaultUncaughtExceptionHandler();
  // The LogCatcher logs the failure and forwards it to its own prev handler. The override then
  // also passes it to the previous default handler, so earlier handling still happens.
  Thread.setDefaultUncaughtExceptionHandler
    ( new LogCatcher("EW main")
      { @Override
        public void uncaughtException(final Thread t, final Throwable e)
        { super.uncaughtException(t, e);
          if(old_uxh!=null)
          { old_uxh.uncaughtException(t, e); }
        }
      } );

  ONEXIT = aonexit;
  { // make the primary args available where DesktopProvider can grab them
    SysUtils.registerStartupData(oev_args, startup_dir);
  }

  // Now we can actually act on the command line.
  InformInquire.Interactivity interactivity = InformInquire.CURRENT();
  // The mode starts from the current interactivity. --smart forces GUI; exclusive actions or
  // --sys-info force text; an explicit --usermode overrides both. For example, "--sys-info
  // --usermode=gui" ends up in GUI mode.
  boolean useGUI = interactivity == InformInquire.Interactivity.WINDOWED;
  if (pcli.seen("smart"))
  { useGUI = true;
    if (Constants.isDebug("cli"))
      err.println("<s/smart> presets usermode to GUI");
  }
  else if (pcli.seenExclusiveActions() || pcli.seen("sys-info"))
  { useGUI = false;
    if (Constants.isDebug("cli"))
      err.println("exclusive[-ish] action presets usermode to text");
  }
  if (pcli.seen("usermode"))
    useGUI = pcli.argFor("usermode").equals("gui");
  dlaunch.format("usermode GUI is %s\n", useGUI);

  if(!useGUI)
  { interactivity = InformInquire.SET(InformInquire.Interactivity.TEXTONLY); }
  // --quiet is applied last, so ATTIC wins over the GUI and text choices.
  if (pcli.seen("quiet"))
    interactivity = InformInquire.SET(InformInquire.Interactivity.ATTIC);
  _saw_verbose = pcli.seen("verbose");
  // Slot 1 of InformInquire's state receives the verbose flag; slot 0 later receives the GUI
  // frame.
  InformInquire.STATE(1, _saw_verbose);
  List<String> logfilenames = null;
  {
    // set up logging
    final boolean no_echo
      = !useGUI || pcli.seen("quiet")
        || pcli.seen("list-inputs");
    final List<String> logfiles = new ArrayList<>();
    final List<String> logfiles_protogram;
    // Several --log values are joined with commas, as in "a.log,b.log"; none gives null.
    if ((logfiles_protogram=pcli.argsFor("log")) != null)
      logfiles.addAll(logfiles_protogram);
    final SysUtils.Pair<Constants.LocalStatus,List<String>> _prog = Log.setupLogback
      ( no_echo, (logfiles.isEmpty() ? null : String.join(",",logfiles)) );
    final List<String> logmsgs = _prog.getSecond();
    // UNKNOWN and CANCEL exit with CANCEL. ERRORHARD prints its messages, then falls into
    // ERRORSOFT and exits with CMDLINE_PARSE. On OKAY, each returned string is treated as a log
    // file path: its permissions are set and the list is kept for later reporting.
    switch (_prog.getFirst())
    { case UNKNOWN: case CANCEL: exit(EXIT.CANCEL); break;
      case ERRORHARD: logmsgs.stream().forEach(err::println);
        /* falls through */ case ERRORSOFT: exit(EXIT.CMDLINE_PARSE); break;
      case OKAY: final AtomicBoolean yup = new AtomicBoolean(false);
        logmsgs.stream().forEach
          ( (final String ea) ->
            { FileUtils.sanePermissions(Paths.get(ea), false);
              yup.lazySet(true);
              dlaunch.format("logging to file %s%n",ea);
            } );
        if (yup.get())
          logfilenames = logmsgs;
        break;
      default:
        break;
    } }
  // The in-memory log recorder runs only in windowed mode.
  if(interactivity == InformInquire.Interactivity.WINDOWED)
  { Log.startLogRecorder(); }
  if (Constants.isDebug() || pcli.seen("log"))
  { Log.colorSafe(false); }
  dlaunch.println("logging subsystem configured and running");

  final DesktopProvider platform = DesktopProvider.getInstance();
  dlaunch.println("platform support created");

  // A null cfg is traced as "pipe" above, and no permissions are adjusted.
  if (cfg != null)
  { FileUtils.sanePermissions(cfg, false); }
  final ConfigManager config = initConfig(pcli);
  dlaunch.println("configuration/preferences manager created");

  // A reflective failure while setting the look-and-feel is only warned about. Any other throwable
  // switches InformInquire to TEXTONLY; the local useGUI flag is left as it was.
  if(interactivity == InformInquire.Interactivity.WINDOWED)
  { try
    { UIU.initSwingUI(config.get_guilaf().toLowerCase(Locale.ENGLISH));
      dlaunch.println("GUI settings initialized");
    } catch ( final ClassNotFoundException
                  | InstantiationException
                  | IllegalAccessException e
             )
    { LOGGER.warn(dumpFailure
        ( "Failed to set system look-and-feel, continuing anyhow.  "
        + "Error follows.  "
        + "Consider --usermode or --quiet"
        + " if this continues." , e) );
      }
    catch (final Throwable t)
    { LOGGER.warn(dumpFailure
        ( "Failed to set system look-and-feel, continuing in text mode.  "
        + "Error follows.  "
        + "Consider --usermode or --quiet"
        + " if this continues." , t) );
      InformInquire.SET(InformInquire.Interactivity.TEXTONLY);
    } }

  LOGGER.info
  ( "INIT; startup '{}' in {}"
  , String.join(" ",Self.getRunningJREComponents())
  , startup_dir
  );
  { final String eostr = System.getProperty("mivelia.debug");
    if (eostr!=null)
    { LOGGER.info
      ( "INIT; mivelia.debug={}", eostr
      ); }}
  { String cmd = System.getProperty("sun.java.command");
    // keep the password out of the log
    if(pcli.seen("pass") && !Constants.isDebug("privacy"))
    { cmd = removePass(cmd); }
    LOGGER.info("INIT; command {}", cmd );
  }

  // Only the first oevargc entries of oev_args are logged.
  if(oevargc>0)
    LOGGER.info
    ( "INIT; additional arguments (potentially from previous session) {}"
    , (Object)Arrays.stream(oev_args,0,oevargc)
      .collect(Collectors.joining(" "))
    );

  LOGGER.info
  ( "INIT; JRE {} running {} {}, {}"
  , System.getProperty("java.version")
  , "Encryption Wizard"
  , Constants.VERSION
  , Constants.IMPLEMENTATION
  );
  LOGGER.debug
  ( "INIT; cp {}"
  , System.getProperty("java.class.path")
  );

  { boolean assertions = false;
    // The assignment inside the assert runs only when assertions are enabled, so the flag reports
    // whether -ea is in effect.
    assert assertions = true;
    if (assertions) { LOGGER.debug("INIT; assertions are ON"); }
  }
  if (logfilenames!=null)
    LOGGER.info("INIT; logging to {}", String.join(", ",logfilenames));


  // "-s" combined with a non-gui --usermode is rejected here. This check runs after logging and
  // preferences are already set up.
  if( (     pcli.seen("smart")
        && pcli.seen("usermode")
        && !pcli.argFor("usermode").equals("gui")
    ) )
  {
    InformInquire.informErrorText
    ( "Conflicting options"
    ,"The '-s' and '-u' options cannot be used together."
    );
    EncryptionWizard.exit( EXIT.CMDLINE_PARSE );
  }

  // passed to the GUI: 1 = show the log, 2 = show the log after an escrow key error
  int modalessMsg = 0;
  // initCrypto may exit. Its provider becomes the source for MessageDigestAlgorithm before any
  // hash option is handled.
  final Hut8 crypto = initCrypto(pcli.seen("strict-fips"),config,useGUI);
  MessageDigestAlgorithm.setSource(crypto);
  dlaunch.println("prepared hash probes");
  { final EscrowKeyManager ekm = EscrowKeyManager.getManager();
    // Escrow status decides how start-up goes on. Loaded keys are counted. UNUSUAL asks the user:
    // 1 exits and 3 shows the log. UNSET warns and falls through to ERROR, where the GUI continues
    // with modalessMsg 2 and text mode exits with ESCROW_KEYS.
    switch (ekm.status())
    {
      case OKAY_KEYSLOADED: { int nkeys = ekm.size();
        LOGGER.info("INIT; Loaded {} escrow {}.", nkeys, nkeys == 1 ? "key" : "keys"); break; }
      case UNUSUAL:
        { // answers: 1 = exit, 2 = continue, 3 = view log
          int opts = InformInquire.inquireSimple
            ( "Something odd happened while loading the escrow key certificates.  "
            + "Details are available in Help->Log."
            , 1, "Exit Program"
            , 2, "Continue"
            , 3, "View Log" );
          // Answer 1, or any value below 2, exits with ESCROW_KEYS.
          if(opts < 2)
          { exit(EXIT.ESCROW_KEYS); }
          else
          { LOGGER.info("INIT; problems with escrow key manager but user chose to continue");
            if (opts==3)
            { modalessMsg = 1; }}
          break; }
      case UNSET:
        LOGGER.warn("Escrow key manager didn't complete setup!");
        // falling through is on purpose
      case ERROR:
        InformInquire.informErrorText
        ( "Escrow Key Manager error"
        , "A serious problem occurred while loading the escrow key certificates.  "
        + "Details are available in Help->Log, which will be displayed before exiting."
        );
        if (useGUI) { modalessMsg = 2; }
        else { exit(EXIT.ESCROW_KEYS); }
        break;
      default:
        break;
    }
  }

  dlaunch.println("escrow keys figured out");
  dlaunch.println("prepping key strength");
  initAESkeysize(crypto,pcli,config,useGUI);
  dlaunch.println("key strength configured");

  // The one-shot actions are checked in order: sys-info, hash help, run-platform. Each ends in
  // exit, so only the first one present runs.
  if(pcli.seen("sys-info"))
  { SysUtils.gatherSystemInfo(false)
    . dump(out, "\n== ", " ==", "", "");
    exit(EXIT.SUCCESS);}
  if(pcli.seen("hash")
  && pcli.argsFor("hash").contains("help"))
  { out.println("Usage:");
    out.println("  -H/-HTYPE/--hash/--hash=TYPE");
    out.println("Print TYPE hash for each input file.\n");
    out.println
      ( StringUtils
        . wrap
          ( MessageDigestAlgorithm.getHelpString()
      ) );
    out.println
      ( StringUtils
        . wrap
          ( "If you specify this option more than once, the hashes "
          + "will be printed in the same order in which you passed "
          + "the options.  If you pass several algorithms, and are "
          + "not using the GUI, consider also passing one or more "
          + "'-v/--verbose' flags to avoid potential confusion."
          + "  Recall that 'user' might actually be many algorithms.") );
    EncryptionWizard.exit(EXIT.SUCCESS);
  }
  if (pcli.seen("run-platform"))
  { // Platform "option" handling, as action[:data]
    // The split happens only at the first colon. "open:/a:b" gives action "open" with data "/a:b";
    // "help" or "open:" gives null data; the action is lower-cased.
    final String optdata[] = pcli.argFor("run-platform").split(":",2);
    exit( handleRunPlatform
      ( platform
      , optdata[0].toLowerCase(Locale.ENGLISH)
      , (optdata.length>=2
          && !optdata[1].isEmpty())?optdata[1]:null
      ) );
  }

  // The input-file job is created only after the one-shot actions, so those actions never trigger
  // file expansion.
  final Job initial_populate_list
  = examineInitialInputs
    ( input_names, pcli.argsFor("match"), startup_dir );

  dlaunch.println("prepping the front-end");

  config.possiblySaveAtExit();

  config.addListener
  ( "compat33_siter", "3.3 key compatibility"
  , (final Boolean cmd) -> { Hut8.getActive().keyUtils().setCompat33Stretch(cmd); } );

  // Writes each input's stored name, one per line, to the --list-inputs target, with "-" logged as
  // stdout. The finally block exits with success unless exclusive actions were also given, in
  // which case start-up continues.
  if (pcli.seen("list-inputs")
       && !pcli.seen("hash"))
  {
    final String targetfile = pcli.argFor("list-inputs");
    try (PrintWriter out = FileUtils.openOUTFILE(targetfile).writer)
    { LOGGER.info
      ( "Listing input filenames to '{}' as requested."
      , "-".equals(targetfile) ? "stdout" : targetfile
      );
      ( (List<EWFile>)initial_populate_list.getNT() )
        . stream()
        . forEachOrdered
          ( (final EWFile ii) -> out.println(ii.getStoredName()) );
    } finally
    { if (!pcli.seenExclusiveActions()) EncryptionWizard.exit(EXIT.SUCCESS); }
  }

  // Text mode closes any splash screen, stops the log recorder, prepares the platform and
  // broadcasts the configuration to its listeners. It then runs the command-line front end and
  // exits with success.
  if(!useGUI)
  { try
    { final SplashScreen ss = SplashScreen.getSplashScreen();
      if (ss != null)
      { ss.close(); }}
    catch ( final IllegalStateException | UnsupportedOperationException e)
    { // no splash screen requested
    }
    Log.haltLogRecorder(true);
    Log.colorSafe(false);
    platform.prepRealWork(false);
    // broadcast the current configuration to its listeners
    config.broadcastCurrent();

    CommandLineMode.startCLI
      ( pcli, initial_populate_list, crypto );
    exit(EXIT.SUCCESS);
  }

  // The "io.hmac" debug flag halts the GUI log recorder before the GUI starts.
  if (Constants.isDebug("io.hmac"))
  { LOGGER.warn("Expecting tons of logging and stderr output; disabling GUI log accumulator.");
    Log.haltLogRecorder(false); }

  // GUI time
  platform.prepRealWork(true);
  // startGUI returns the work to run afterwards; null means there is nothing more to do. The
  // primary frame is then stored in slot 0 of InformInquire's state.
  final List<Runnable> guiInvocation = GuiMode.startGUI
    ( pcli, initial_populate_list, crypto, modalessMsg );

  InformInquire.STATE(0,GuiMode.getPrimaryFrame());
  // The GUI note shows the first log file, HTML-encoded, with "(and others)" when more than one is
  // in use.
  if ((logfilenames != null) && GuiMode.get() != null)
  { String lfs = StringUtils.encodeHTML
    ( logfilenames.get(0), Boolean.TRUE );
    if (logfilenames.size()>1)
      lfs += " (and others)";
    GuiMode.get()
           . addMainPanelNote
             ( "<font color=blue>Logging to " + lfs + "</font>" );
  }
  if (guiInvocation == null) { return; }

  // On the primary job, the recommended stretch iterations are calculated before the GUI's
  // runnables run, in list order.
  Jobs.primary()
      . work
        ( () ->
          { CryptoUtils.calculateRecommendedStretchIterations();
            guiInvocation.forEach
              ( (final Runnable r) -> r.run() ); } );
}

  /**
   * Logs an uncaught exception through logFailure with the thread's label, name and id, then
   * forwards it to prev, if any.
   */
  public static class LogCatcher
  implements Thread.UncaughtExceptionHandler
{ private final String label;
  private final Thread.UncaughtExceptionHandler prev;
  /**
   * Set on the first call and never cleared, so each instance logs and forwards only its first
   * uncaught exception. Later calls return at once.
   */
  private volatile boolean happening;

  public LogCatcher
  ( final String label
  , final Thread.UncaughtExceptionHandler prev )
  { this.label = label;
    this.prev = prev;
    this.happening = false; }

  /**
   * Uses the calling thread's current handler as prev.
   */
  public LogCatcher(final String label)
  { this(label, Thread.currentThread().getUncaughtExceptionHandler()); }

  @Override
  public void uncaughtException(final Thread t, final Throwable e)
  { if (happening) return;
    happening = true;
    logFailure
    ( String.format( "failure in %s thread '%s', id %d"
                   , this.label, t.getName(), t.getId() )
    , e );
    if(prev!=null) prev.uncaughtException(t,e); }
}

  public static void main(final String[] args)
{ // Let Launch do its thang.
  try
  { final Exception problem
    = Launch.startupChecks(Boolean.FALSE,null,null);
    // startupChecks reports a problem by returning it; it is rethrown so the backstop catch below
    // handles it.
    if (problem!=null) throw problem;

    Self.startup(args, System.err, null,
      dlaunch,
      Boolean.FALSE
    );
  }
  catch(final Throwable e)
  {
    // Checks whether Constants was already loaded, without loading it.
    final ClassLoader testcl = new ClassLoader()
    { @Override
      public Class<?> loadClass(final String name)
        // returns null if not.
      { return super.findLoadedClass(name); }};
    // If the probe finds Constants loaded, the failure goes through logFailure. Otherwise the raw
    // trace is printed straight to err without going through the logging code.
    try
    { if (testcl.loadClass("mivelia.Constants") != null)
      { logFailure("backstop catch", e); }
      else
      { err.println("Sketchy top-level stack trace follows.");
        e.printStackTrace(err);}
    } catch(final ClassNotFoundException ex)
    { }
    // exit calls ONEXIT.accept only if continuity has already set ONEXIT.
    exit(EXIT.UNCAUGHT);
    }
}

  /** Warns that this version of the BC FIPS module needs the unlimited
      strength jurisdiction policy files, and asks whether to exit or to
      continue without FIPS.  In GUI mode a dialog with a "do not ask again"
      checkbox is shown.
      @return one of the three given answer codes
      @category init
      */
  private static int bc090warn
  ( final boolean explain, int exiting, int continuing, int nevermore )
{ int result = exiting;
  final String fallbackUpgradePageURL
  = "http://www.oracle.com/technetwork/java/javase/downloads/index.html";
  final String bcfipswarndoc = "www.cryptohelp.example/bcfips.html";
  final String message
  = String.format
    ( "There is an unintentional limitation in this version"
      + " of the third-party FIPS&nbsp;140-2 cryptography module: "
      + " the module requires the <strong>Unlimited Strength"
      + " Jurisdiction Policy Files</strong> in order to "
      + "fully function, even if high-strength keys are not "
      + "actually being used.  Unfortunately, your current "
      + "Java installation (in <tt>%1$s</tt>) "
      + "only has the default limited policy files."
      + "<p>"
      + "You may choose to not use that module for the "
      + "remainder of this session, but any cryptographic "
      + "operations will not have been formally validated to "
      + "FIPS&nbsp;140-2."
      + "</p>"
      + "<p>To allow FIPS&nbsp;140-2 validated operations in "
      + "future, you or your IT/IA staff will need to download"
      + " and install the appropriate jurisdiction policy files"
      + " from <center><a href=\"%2$s\">%2$s</a>"
      + "</center>As a side effect, that will also permit the use"
      + " of high-strength AES keys during encryption, if so desired."
      + "</p>"
      + "<p style=\"padding: 0px 0px 5px 0px;\">"
      + "For more information, see <a href=\"%3$s\">%4$s</a>.</p>"
      , System.getProperty("java.home")
      , fallbackUpgradePageURL
      , "http://" + bcfipswarndoc, bcfipswarndoc
    );
  // The GUI needs a checkbox in the dialog, so it builds its own.
  final String guitleb = "FIPS 140-2 Alert";
  final String exitlabel = "Exit Program"
             , contlabel = "Continue as non-FIPS"
             ;
  // Text mode shows the same HTML message through InformInquire.inquire with only exit and
  // continue; there is no never-ask-again choice there.
  if (explain == false)
  { // TEXT MODE
    result
    = InformInquire.inquire
      ( null, guitleb
      , -1
      , message
      , exiting, exitlabel
      , continuing, contlabel
      );
  } else
  {
    final WzdHTMLPane bodytext = new WzdHTMLPane();
    bodytext.setBackground(java.awt.Color.WHITE);
    bodytext.setText("<html><body>" + message);
    // The pane is 1.1 times as wide as the URL string rendered in the pane's font, and 300 pixels
    // high.
    bodytext.setPreferredSize
      ( new java.awt.Dimension
        ( (int)( 1.1 * UIU.getHTMLWidth
            ( fallbackUpgradePageURL, bodytext.getFont() )
          )
        , 300) );
    final String snippetcap = "Do not ask again, go"
                 + "<br>directly to non-FIPS";
    final String bcbc = "#00C000";
    final String snippetnotes = "<font color=\"" + bcbc + "\">"
                  + "This FIPS&nbsp;140-2 module will be"
                  + "<br>automatically skipped <b>until</b> the policy"
                  + "<br>files are replaced, at which time FIPS"
                  + "<br>crypto will automatically be available.</font>";
    final javax.swing.JCheckBox chk = new javax.swing.JCheckBox();
    final javax.swing.JPanel chkpan = new javax.swing.JPanel();
    chkpan.setLayout(new javax.swing.BoxLayout(
      chkpan, javax.swing.BoxLayout.X_AXIS) );
    final javax.swing.JLabel chklab = UIU.newHTMLLabel(snippetcap), notelab = UIU.newHTMLLabel(snippetnotes);
    chklab.setLabelFor(chk);
    notelab.setEnabled(false);
    // The green note is greyed out until the checkbox is ticked, and becomes greyed out again when
    // it is cleared.
    chk.addItemListener
    ( (final java.awt.event.ItemEvent e) -> notelab.setEnabled(e . getStateChange() == ItemEvent . SELECTED) );
    chk.setSelected(false);
    chkpan.add(chk); chkpan.add(javax.swing.Box.createRigidArea(new java.awt.Dimension(5,0)));
    chkpan.add(chklab);

    chkpan.add(javax.swing.Box.createRigidArea(new java.awt.Dimension(20,0)));
    chkpan.add(javax.swing.Box.createHorizontalGlue());
    chkpan.add(notelab);
    chkpan.setBorder(javax.swing.BorderFactory.createCompoundBorder
      ( javax.swing.BorderFactory.createEtchedBorder(),
        javax.swing.BorderFactory.createEmptyBorder(8,12,8,20) ));
    // The constraints place the checkbox panel in row 3 across all columns, with 10-pixel insets.
    // The consumer adds it to the dialog's panel and copies that panel's background.
    final java.awt.GridBagConstraints
    gb = new java.awt.GridBagConstraints();
    gb.gridx = 0; gb.gridwidth = GridBagConstraints.REMAINDER;
    gb.gridy = 3;
    gb.insets = new java.awt.Insets(10,10,10,10);
    final Object[] parts = bodytext.createSmarterDialog
      ( null, guitleb, javax.swing.JOptionPane.WARNING_MESSAGE
      , javax.swing.JOptionPane.DEFAULT_OPTION
      , null
      , new Object[]{exitlabel,contlabel}, 0
      , (Consumer<GBJPanel>)
        ( final GBJPanel pan ) ->
      { chk.setBackground(pan.getBackground());
        chkpan.setBackground(pan.getBackground());
        pan.add(chkpan,gb);
        } );
    // createSmarterDialog returns the dialog at index 0 and its option pane at index 1.
    final javax.swing.JDialog dia = (javax.swing.JDialog) parts[0];
    final javax.swing.JOptionPane anspan = (javax.swing.JOptionPane)parts[1];
    dia.pack();
    dia.setResizable(false);
    dia.setVisible(true);
    final Object response = anspan.getValue();
    dia.dispose();
    // getValue returns the chosen option object itself, so a reference comparison with contlabel
    // identifies the continue button. The checkbox then selects between the never-ask and continue
    // codes.
    if (response==contlabel)
    { // transform us from exit to either continue or never ask
      if (chk.isSelected()) { result = nevermore; }
      else result = continuing;
    }
  }
  return result; }

  /** Take an input String, probably the java command line, and redact
      the password given with the password option.  This currently cannot
      handle quoted arguments containing spaces.
  */
  private static String removePass(final String in)
{ final StringBuilder out = new StringBuilder(in.length());
  final String pwc = "-p";
  final String REDACTED = "[REDACTED]";
  final String PASSWORDPREFIX = "--pass=";
  boolean nextPseudo = false;
  // Splits on whitespace and rewrites word by word. For example, "java -jar app.jar -p secret
  // --pass=s2 in" becomes "java -jar app.jar -p [REDACTED] --pass=[REDACTED] in". Any other word
  // starting with "-p" becomes "-p[REDACTED]".
  for (String word : in.split("\\s+"))
  { if (nextPseudo)
    { word = REDACTED; nextPseudo = false; }
    else if (word.equals(pwc)) { nextPseudo = true; }
    else if (word.startsWith(PASSWORDPREFIX))
      { word = PASSWORDPREFIX+REDACTED; }
    else if (word.startsWith(pwc)) { word = pwc+REDACTED; }
    dlaunch.format("rmP exmaines '%s'\n",word);
    out.append(word).append(' ');
  }
  // Every word was followed by a space, so the last one is removed.
  out.deleteCharAt(out.length()-1); // chuck last space
  return out.toString();}

  /**
   * Runtime retention lets user_explanation_code read the text by reflection. The FIELD target
   * matches the enum constants it annotates.
   */
  @Retention ( RetentionPolicy.RUNTIME )
  @Target( ElementType.FIELD )
  private @interface ExTxt { String value(); }

}
