/*
 * Declares the program's command-line options and their help text, then parses argument arrays
 * against them. setupCommandLineHandler must run first, because its CommandLine result is what
 * parseArgs parses with. Each option is registered on a CLBuilder and may get a default argument,
 * a repeat or exclusive flag, and a sanity lambda that normalizes the value or reports it and
 * returns null. Help pages and the --file utility print to the PrintStream given to setup. They
 * then throw the exception that localexit builds for an EXIT code, and the same function is handed
 * to the parser. Parse errors go to System.err and end the process with the CMDLINE_PARSE exit
 * code.
 */
package mivelia;

import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.Diag;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.CommandLine;
import mivelia.wizard.CommandLine.CLBuilder;
import mivelia.wizard.CommandLine.Results;
import mivelia.wizard.EncryptionWizard.EXIT;
import mivelia.wizard.ii.InformInquire;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.function.Function;

/**
 * Holds the state shared by option setup, the validator lambdas and parsing; the lambdas capture
 * this instance, so they read localexit and osName when they run.
 */
final class CLI
{
    private final URLClassLoader ucl;
    /**
     * Maps an EXIT code to a RuntimeException that callers here throw, not return, so help output
     * and utilities can end option processing with a chosen exit status.
     */
    private final Function<EXIT, RuntimeException> localexit;
    /**
     * Compared only against the exact lowercase string "windows" in helpBoldANSI.
     */
    private final String osName;

    CLI (final URLClassLoader ucl, final Function<EXIT, RuntimeException> localexit,
            final String osName)
    {
        this.ucl = ucl;
        this.localexit = localexit;
        this.osName = osName;
    }

    /**
     * Wraps text in ANSI bold and reset escape sequences so emphasized phrases stand out in help
     * output. On "windows" with no TERM environment variable the text is returned unchanged, so a
     * console without escape handling does not show raw codes. For example, "globbing" becomes
     * ESC[1m + "globbing" + ESC[0m on any other osName, or on "windows" when TERM is set. Calls
     * made while options are registered are evaluated once, at setup time.
     */
    private String
    helpBoldANSI (String in_string)
    {
        String bold = "\033[1m";
        String reset = "\033[0m";

        // Both conditions must hold to skip the escapes: an osName of "windows" that still has
        // TERM set gets bold, as does any osName that is not exactly "windows".
        if (this.osName.equals("windows"))
            if (System.getenv("TERM") == null)
                return in_string;

        return bold + in_string + reset;
    }

    /**
     * Wraps a help paragraph at 80 columns; most long prose below goes through this so it fits a
     * standard terminal.
     */
    private String
    w80 (String s) {
        return (StringUtils.wrap (s, 80));
    }

    /**
     * Forwards to InformInquire.informErrorText with a title and a printf-style format; every
     * sanity lambda below reports a rejected value through it before returning null.
     */
    private void
    informErrorText (final String title, final String format, final Object... args)
    {
        InformInquire.informErrorText (title, format, args);
    }

    /**
     * Builds the full option table, in this order, and returns the prepared CommandLine with its
     * help prologue, epilogue and explanation pages attached. The stream o is captured by the
     * inline help lambdas, so --match=help, --meta={help} and --secure-delete=help print there
     * rather than to a fixed stream. Those help paths, and --file, do not return: they throw
     * localexit's exception, which leaves the parser at that point.
     */
    CommandLine
    setupCommandLineHandler (final PrintStream o)
    {
        final CLBuilder option_parser = new CLBuilder();
        option_parser.option (' ', "version",
                     "Print version information, then exit");
        // Same description as --version but marked publish(false), and it is registered with no
        // short form through the four-argument overload.
        option_parser.option (' ', "dump-version", null,
                     "Print version information, then exit")
                 .publish (false);
        // The bold hint is computed here, once, when the option is registered, so its escape codes
        // depend on osName and TERM at setup time.
        option_parser.option ('h', "help",
                     "Print this help, then exit.  " + helpBoldANSI ("Add -v to see extended help for each option as well as additional/obscure options."));
        option_parser.option (' ', "help-explain",
                     "Print explanations and examples of using options, then exit");

        // multi(true) lets the option repeat; the extended text says repetition raises the detail
        // level.
        option_parser.option ('v', "verbose",
                     "Turn on additional output for whatever else is happening",
                     "Repeating the option can yield greater details.")
                     .multi (true);
        option_parser.option ('q', "quiet",
                     "Turn off all console " + helpBoldANSI ("and error") + " output not explicitly requested",
                     "Indicate results via exit codes listed in --help-explain.");
        option_parser.option ('L', "log=CONTROL", null,
                      "Logging controls used for debugging.")
                     .multi (true);
        // With no =MODE the default "text" applies. The value is lowercased with Locale.ENGLISH so
        // that "GUI" becomes "gui" under any default locale. Anything other than text or gui is
        // reported, in lowercase form, and null is returned.
        option_parser.option ('u', "usermode[=MODE]", null,
                     "Force MODE ('gui' or 'text'), see --help-explain.")
                     .defaultArg ("text")
                     .sanity (t ->
                     {
                         final String T = t.toLowerCase (Locale.ENGLISH);
                         if (T.equals ("text") || T.equals ("gui"))
                             return T;
                         informErrorText ("Option error", "'%s' is not a supported user mode.", T);
                         return null;
                     });
        option_parser.option (' ', "sys-info", null,
                     "Print lots of information about the current system and Encryption Wizard edition, then exit.");

        // Options marked exclusive(true) are the primary actions; the epilogue tells users only
        // one may be given at a time and marks them with '*'.
        option_parser.option ('e', "encrypt",
                     "Encrypt files individually").exclusive (true);
        option_parser.option ('a', "archive[=ARCNAME]",
                     "Create an encrypted archive (in ARCNAME.wza if given, or specified by -t if not)")
                     .exclusive (true);

        option_parser.option ('d', "decrypt",
                     "Decrypt files individually").exclusive (true);
        option_parser.option ('x', "expand[=PATH]",
                     "Expand an archive (to PATH if given, or specified by -t if not)")
                     .exclusive (true);

        option_parser.option ('s', "smart",
                     "Let the Wizard GUI decide what to do based on the INPUT names, then exit after completion").exclusive (true);

        // Defaults to "1". The sanity check turns both a non-numeric value and a value below 1
        // into the same NumberFormatException path, so "0", "-3" and "abc" all produce one error.
        // A valid value is returned exactly as typed, for example "007" stays "007".
        option_parser.option ('G', "genpass[=COUNT]",
                     "Print a (or COUNT) random password(s), then exit")
                     .exclusive (true).defaultArg ("1")
                     .sanity (t ->
                     {
                         try
                         {
                             // Throwing here reuses the catch block, so the range error and the
                             // parse error share a single message.
                             if (Integer.parseInt (t) < 1)
                                 throw new NumberFormatException();
                             return t;
                         }
                         catch (NumberFormatException ex)
                         {
                             informErrorText ("Bad genpass argument", "Argument to -G must be a positive integer.");
                             return null;
                         }
                     });
        // No sanity lambda; the FILE or brace expression is passed through unchecked at parse
        // time.
        option_parser.option (' ', "genpass-param=FILE", null,
                     "Overrides parameters for the password generator.  FILE may be a brace-enclosed expression instead of a filename, see --help-explain.  This option affects -G, -g, and the generator in the GUI.");

        // Hidden option with no help text. It defaults to "15" and accepts only integers of 7 or
        // more, so "6" and "x" are both rejected with the -S message.
        option_parser.option ('S', "genpass-safe[=TOTAL]", null, null)
                     .publish (false)
                     .defaultArg ("15")
                     .sanity (t ->
                     {
                         try
                         {
                             if (Integer.parseInt (t) < 7)
                                 throw new NumberFormatException();
                             return t;
                         }
                         catch (NumberFormatException ex)
                         {
                             informErrorText ("Bad genpass argument", "Argument to -S must be an integer greater than 6.");
                             return null;
                         }
                     });

        // Repeatable and a primary action. The default algorithm comes from a supplier, so
        // MessageDigestAlgorithm.DEFAULT is read only when the default is needed.
        option_parser.option ('H', "hash[=TYPE]",
                     "Print TYPE hash/checksum for each input file; use '--hash=help' for details")
                     .multi (true)
                     .exclusive (true)
                     .defaultArg (() -> MessageDigestAlgorithm.DEFAULT.algorithm)
                     .sanity (t ->
                     {
                         // "help" and "user" pass through as lowercase keywords; any other name is
                         // resolved through knownHashOption.
                         final String T = t.toLowerCase (Locale.ENGLISH);
                         if (T.equals ("help") || T.equals ("user"))
                             return T;

                         final MessageDigestAlgorithm alg = MessageDigestAlgorithm.knownHashOption (T);
                         // Returns the algorithm's own canonical name rather than the user's
                         // spelling, so later code sees one form per algorithm whatever alias was
                         // typed.
                         if (alg != null)
                             return alg.algorithm;

                         informErrorText ("Unknown hash",
                                          "'%s' is not a known hash type; use '" +
                                          "--hash=help" +
                                          "' for a list.", T);
                         return null;
                     });
        // Accepts only upper or lower, compared case-insensitively, and returns the lowercase
        // form; with no option given, the description says the stored GUI setting applies.
        option_parser.option (' ', "hash-case=CASE", null,
                     "Display -H output in CASE ('upper' or 'lower') text.  By default, uses the stored GUI settings.")
                     .sanity (t ->
                     {
                         final String T = t.toLowerCase (Locale.ENGLISH);
                         if (T.equals ("upper") || T.equals ("lower"))
                             return T;
                         informErrorText ("Option error", "'%s' is neither upper nor lower.", T);
                         return null;
                     });
        // emptyArgAllowed(true) is what lets --hash-sep="" through as a request for no separator.
        option_parser.option (' ', "hash-sep=CHAR", null,
                     "When formatting -H output, insert CHAR between each byte (pair of hex digits).  Pass an empty string (--hash-sep=\"\") for no separator at all.  By default, uses the stored GUI settings.")
                     .emptyArgAllowed (true);
        // Defaults to "-", which by the OUTFILE rule in the help prologue means standard output.
        option_parser.option (' ', "list-inputs[=OUTFILE]", null,
                     "Print pathnames of all inputs (to OUTFILE if given).  This happens after inputs are matched/expanded but before any further operations.  If -H is also given, this option is suppressed.  If no other primary actions ('*' options) are given, exits after printing.")
                     .defaultArg ("-");

        // Repeatable; each occurrence is one SYN:PAT[:DIR] search. The sanity lambda accepts a
        // well-formed value and returns it unchanged, prints a help page and exits for a value
        // whose first field is "help", and otherwise reports a format error.
        option_parser.option ('M', "match=SYN:PAT[:DIR]", null,
                     "Match files under DIR with pattern PAT according to syntax SYN, and include the resulting filenames as INPUTs.  DIR defaults to the current directory.  Use '--match=help' for details.")
                     .multi (true)
                     .sanity (t ->
                     {
                         // The limit of 3 keeps any further colons inside DIR, so
                         // "glob:*.png:C:\bar" splits into "glob", "*.png" and "C:\bar". With a
                         // positive limit trailing empty strings are kept, so "g:x:" gives three
                         // parts with an empty third. Only this split copy is lowercased, using
                         // the default locale; the value returned below is the original t.
                         final String[] split = t.toLowerCase (Locale.getDefault()).split (":",3);
                         // Valid only with two or three parts, a non-empty PAT, and a non-empty
                         // DIR when DIR is present. "g:" and "g:x:" both fail here, while
                         // "regex:a.*b" passes.
                         if ((split.length == 3 || split.length == 2)
                             && !split[1].isEmpty()
                             && (split.length != 3 || !split[2].isEmpty()))
                         {
                             switch (split[0])
                             {
                                 case "g":
                                 case "glob":
                                 case "r":
                                 case "regex":
                                 case "regexp":
                                 // Returns the untouched argument, so the case of PAT and DIR is
                                 // kept even though SYN was matched case-insensitively.
                                 return t;
                             }
                         }

                         // Reached when the format or syntax word failed; "help", "HELP" or
                         // "help:anything" fall through to the help page, and everything else is
                         // an error.
                         if (!split[0].equals ("help"))
                         {
                             informErrorText ("Bad match argument",
                                              "Format of -M/--match argument must be 'SYN:PAT[:DIR]' with a syntax of 'g[lob]' or 'r[egex[p]]'.");
                             return null;
                         }

                         // Help page for --match, written to o.
                         o.println();
                         o.println (w80 ("This option allows Encryption Wizard to selectively add files to its initial list of inputs, based on filename patterns.  Matched files are treated as if they had been listed on the command line explicitly."));
                         o.println ("-MSYN:PAT[:DIR] or --match=SYN:PAT[:DIR] where the parameters are:");
                         o.println ("    SYN    Syntax category for matching");
                         o.print (StringUtils.wrap ("Must be either 'g[lob]' or 'r[egex[p]]', this word itself is case-insensitive.",
                                                   "\\s+", null, null, "           ", 80));
                         o.println ("    PAT    Pattern to match, see below for case-sensitivity");
                         o.println ("    DIR    Directory to search for matches");
                         o.print (StringUtils.wrap ("Any subdirectories will be searched also.  If not given, defaults to the current working directory.",
                                                   "\\s+", null, null, "           ", 80));
                         o.println();
                         o.println (w80 ("This option will often need to be \"quoted\" or \\e\\s\\c\\a\\p\\e\\d as appropriate for your environment.  This option is meant to be used primarily in shells with severe limitations (e.g., CMD.EXE's argument limits)."));
                         o.println ("For an explanation of the supported " + helpBoldANSI ("globbing") + " syntax, see");
                         o.println ("    http://docs.oracle.com/javase/tutorial/essential/io/fileOps.html#glob");
                         o.println ("For an explanation of the supported " + helpBoldANSI ("regex") + " syntax, see");
                         o.println ("    (introduction)");
                         o.println ("    http://docs.oracle.com/javase/tutorial/essential/regex/index.html");
                         o.println ("    (technical reference)");
                         // Inserts the first element of Constants.JRE_VERSION into the printed
                         // reference so it matches the running Java release.
                         o.format ("    http://docs.oracle.com/javase/%d/docs/api/java/util/regex/Pattern.html#sum\n\n",
                                     Constants.JRE_VERSION[0]);
                         o.println (w80 ("Both glob and regex matches are case-insensitive on Windows and MacOS X, and case-sensitive otherwise."));
                         o.println (w80 ("While modern globbing syntax is nearly universal, there is one potential catch.  " +
                                        helpBoldANSI ("All searches are recursive,") +
                                        " but the '*' symbol will not match across directory separators.  For that, '**' must be used instead as in the examples below."));
                         o.println (w80 ("This option can be used more than once; each option performs a separate search, and the results accumulate.  All searches are in addition to any pathnames explicitly listed.  For example:"));
                         o.println ("    -Mglob:**.jpg:C:\\foo  -Mglob:*.png:C:\\bar  C:\\baz\n");
                         o.println (w80 ("will start the GUI with all '.jpg' files anywhere under C:\\foo, plus all '.png' files in C:\\bar (but not in any of its subdirectories), plus all files in C:\\baz no matter their names (the normal case)."));
                         o.println ("    -Mg:**/out/*.{iso,pdf}  -Hsha256\n");
                         o.println (w80 ("will print SHA-256 hashes for all ISO and PDF files located in directories named 'out' which are in turn located at any depth in the current directory."));
                         o.println (w80 ("For complicated patterns, consider using '--list-inputs' in a quick dry run."));

                         // Ends processing with a SUCCESS exit code by throwing; the lambda never
                         // returns a value on this path.
                         throw this.localexit.apply (EXIT.SUCCESS);
                     });
        // Repeatable, so several passphrases accumulate, as the {+} marker in its text says.
        option_parser.option ('p', "pass=PASSWORD",
                     "Specify a passphrase for encryption {+} or decryption {1}")
                     .multi (true);
        option_parser.option ('g', "randper=OUTFILE", null,
                     "For each input file with -e, generate a random password as the encryption key (or include it as an encryption key if others are also supplied); store the pairs of passwords and input filenames to OUTFILE.  For -a, generate and store only a single password.");
        option_parser.option (' ', "pass-file=FILE", null,
                     "Like -p but reads PASSWORD from the first line of FILE, after trimming leading and trailing whitespace.");
        // Not marked multi, unlike -p and -k.
        option_parser.option ('P', "pin=PASSWORD",
                     "Specify a PIN/passphrase for unlocking private X.509 certificates");
        option_parser.option ('k', "x509=FILE",
                     "Read X.509 certificates from FILE for encryption {+} or decryption {1}")
                     .multi (true);
        option_parser.option ('y', "keychain=KEYCHAIN",
                     "Load KEYCHAIN during startup", "KEYCHAIN must be a .wzk file.")
                     .multi (true);
        option_parser.option (' ', "strict-fips", null,
                     "Fail without FIPS 140-2, see --help-explain");

        // Any value other than "{help}", compared ignoring case, is returned as is, including real
        // brace expressions and filenames; those are not checked here.
        option_parser.option ('m', "meta=FILE",
                     "Read/store file metadata in FILE", "Read metadata for encryption and archiving, store metadata for decryption and expansion.  When reading, FILE may be a brace-enclosed expression instead of a filename; use '--meta={help}' for details.  When storing, FILE follows the same rules as other OUTFILEs.")
                     .sanity (t ->
                     {
                         if (!t.equalsIgnoreCase ("{help}"))
                             return t;

                         o.println();
                         o.println (w80 ("If the FILE given to the -m/--meta option is enclosed in curly braces, then it is parsed as a list of metadata key-value pairs instead of an actual filename. The list is separated by semicolons (and optional whitespace following the semicolon).  Each pair consists of a letter specifying the metadata field, a colon, and the field value.  Letter keys are case-insensitive:"));
                         o.println ("    T    Title");
                         o.println ("    A    Author");
                         o.println ("    S    Subject");
                         o.println ("    K    Keywords");
                         o.println ("    C    Comments");
                         o.println();
                         o.println ("For example:");
                         o.println ("    -m \"{T:Some Title; A:$USERNAME}\"");
                         o.println ("            This assumes a Unix-ish shell setting $USERNAME.");
                         o.println ("    -m '{C:Random keywords are funny!;K:variable-speed corn muffins}'");
                         o.println();
                         o.println ("At least one key-value pair must be present.");

                         // As with --match=help, printing the page ends processing with SUCCESS
                         // through the thrown exception.
                         throw this.localexit.apply (EXIT.SUCCESS);
                     });
        option_parser.option ('D', "delete-inputs", null,
                     "Remove input files after successful encryption/decryption.  Influenced by -r if present.");
        // With no =HOW the default "on" applies. The value is lowercased with Locale.ENGLISH. Then
        // on, off and excl are returned, help prints a page and exits, and anything else is
        // reported.
        option_parser.option ('r', "secure-delete[=HOW]",
                     "Controls secure file deletion; use '--secure-delete=help' for details")
                     .defaultArg ("on")
                     .sanity (t ->
                     {
                         final String
                             T = t.toLowerCase (Locale.ENGLISH);

                         switch (T)
                         {
                             case "on":
                             case "off":
                             case "excl":
                                 // The returned value is the lowercase form, so "EXCL" arrives as
                                 // "excl".
                                 return T;

                             case "help":
                                 o.println();
                                 o.println (w80 ("This option controls the use of secure deletion whenever Encryption Wizard needs to remove a file."));
                                 o.println ("-rHOW/--secure-delete[=HOW] where HOW is one of:");
                                 o.println ("    off    Disable secure deletion:");
                                 o.print (StringUtils.wrap ("Plain old file unlinking by the operating system.",
                                                           "\\s+", null, null, "           ", 80));
                                 o.println ("    on     Enable secure deletion:");
                                 o.print (StringUtils.wrap ("See below for details.  This is the default when 'HOW' is not specified.",
                                                           "\\s+", null, null, "           ", 80));
                                 o.println ("    excl   Exclusive action:");
                                 o.print (StringUtils.wrap ("Immediately delete all files listed on the command line using secure deletion, then exit.  Encryption Wizard will perform no other actions, including showing the main GUI.",
                                                           "\\s+", null, null, "           ", 80));
                                 o.println ("    help   Show this text and exit.\n");
                                 o.println (w80 ("The approach here is often described as \"NISPOM\" or \"DoD 5220.22-M\" but that directive does not in fact specify implementation methods.  This approach actually is described in the DSS (Defense Security Service) Clearing and Sanitization Matrix as \"method D\":  overwriting the contents with a zero (0x00), overwriting with its bitwise complement (0xFF), then overwriting with a random value."));
                                 o.println (w80 ("Encryption Wizard builds a secure hash signature for the random data being written during the third pass.  Then it performs a 4th read-only pass over the data to verify the signature; if they do not match, then it is highly likely that either your storage hardware is failing or your system has already been compromised.  If the signatures match, only then is the file finally deleted."));
                                 // The exit code shown in the text is read from EXIT.SECDELETE, so
                                 // the help stays in step with the enum.
                                 o.println (w80 ("In the case of --secure-delete=excl the exit code will be zero if all files are successfully erased and removed, or " + EXIT.SECDELETE.value()
                                                + " if there are any errors.  Files are left behind on error to permit investigation by the user."));
                                 o.println (w80 ("It should be noted that all file overwriting approaches such as this one meet the DSS criteria for \"clearing\" only.  THIS DOES NOT QUALIFY AS SANITIZING THE FILE, as we are neither degaussing nor physically destroying the storage media."));

                                 // Throws out of the switch, so the error report below is reached
                                 // only for unknown values.
                                 throw localexit.apply (EXIT.SUCCESS);
                         }

                         informErrorText ("Option error", "'%s' is not a secure deletion option", T);
                         return null;
                     });
        // Hidden option with neither a short form nor help text.
        option_parser.option (' ', "nofaildelete", null, null)
                     .publish (false);
        // Hidden primary action whose default argument is a standard JCA cipher transformation
        // string.
        option_parser.option (' ', "cryptotest[=ALG]", null,
                     "Print the JRE policy for key strength, then exit.")
                     .exclusive (true)
                     .publish (false)
                     .defaultArg ("AES/CBC/PKCS5Padding");
        option_parser.option ('c', "compress",
                     "Use compression for encryption and archiving");
        // A bare name with neither the platform separator nor "/" is prefixed with "." and the
        // separator, so "out" becomes "./out" on Unix or ".\out" on Windows. A name containing "/"
        // is left alone even on Windows.
        option_parser.option ('t', "output=PATH",
                     "Override default output location",
                     "PATH can always be a directory; PATH may be a file if only one file is being written.")
                     .sanity (t ->
                     {
                         if (!t.contains (File.separator) && !t.contains ("/"))
                             return "." + File.separator + t;
                         return t;
                     });
        // Short-only option with no long name.
        option_parser.option ('o', null,
                     "Overwrite existing files unconditionally");
        // Accepts ignore, delete or ask in any case and returns the lowercase form. The empty
        // default branch lets every other value fall out of the switch to the error report.
        option_parser.option (' ', "hmac-e17=REACT", null,
                     "Specifies behavior if an HMAC large file Error 17 occurs.  REACT may be 'ignore' to leave the output in place, 'delete' to remove the output file, or 'ask' to prompt the user each time.  The default is 'ask'.")
                     .sanity (t ->
                     {
                         String T = t.toLowerCase (Locale.ENGLISH);
                         switch (T)
                         {
                             case "ignore":
                             case "delete":
                             case "ask":
                                 return T;

                             default:
                         }

                         informErrorText ("Option error", "'%s' is not a supported reaction", T);
                         return null;
                     });
        // Exact string match with no trimming or numeric parsing, so "0128" or " 256" are rejected
        // even though they mean a valid length.
        option_parser.option ('K', "keysize=BITS", null,
                     "Specify key length, see --help-explain")
                     .sanity (t ->
                     {
                         switch (t)
                         {
                             case "128":
                             case "192":
                             case "256":
                                 return t;

                             default:
                         }

                         informErrorText ("Option error", "'%s' is not a valid AES key length", t);
                         return null;
                     });
        // Primary action with no sanity lambda; CMD and ARG are not split or checked here.
        option_parser.option (' ', "run-platform=CMD[:ARG]", null,
                     "Perform platform-specifc command CMD with optional argument ARG, then exit.  Use '--run-platform=help' to see details for the current platform.")
                     .exclusive (true);
        // done() returns the builder so regOnSeen can attach a callback that runs when --file is
        // seen. The callback hands args to Diag.main and then always throws localexit's exception:
        // SUCCESS normally, HARDFAIL after an IOException.
        option_parser.option (' ', "file", null,
                     "Run the Diag file(1)-style utility, then exit.")
                     .publish (false)
                     .done()
            .regOnSeen
                    ( (opt, optname, args, results) ->
                     {
                         EXIT e = EXIT.SUCCESS;
                         try
                         {
                             Diag.main (args);
                         }
                         catch (IOException ex)
                         {
                             // The exception's class and message go to o with no trailing newline
                             // before the exit.
                             o.format (Locale.ENGLISH, "[%s]: <<%s>>",
                                       ex.getClass().getCanonicalName(), ex.getMessage());
                             e = EXIT.HARDFAIL;
                         }

                         throw this.localexit.apply (e);
                     });

        // Hidden -w with a seen-callback that reports it as unsupported through informErrorText
        // and returns false.
        option_parser.option ('w', null, null)
                     .publish(false)
                     .done()
            .regOnSeen
                    ( (opt, optname, args, results) ->
                     {
                         informErrorText ("Unsupported option",
                                          "The -w option is no longer supported. In fact, we believe it to be unused in real-world applications.  If you have a need for this functionality, please contact us at <%s>.",
                                          "contact@team.example");
                         return false;
                     });
        // Hidden -l, handled like -w: an informational error pointing users to -D and -r, then
        // false from the callback.
        option_parser.option ('l', null, null)
                     .publish(false)
                     .done()
            .regOnSeen
                    ( (opt, optname, args, results) ->
                     {
                         informErrorText ("Unsupported option",
                                          "The -l option is no longer needed; Encryption Wizard no longer removes its input files by default.  You can use the '-D/--delete-inputs' option to remove files after processing, and the '-r/--secure-delete' option to modify that behavior.  Feedback on this change is welcomed at <%s>.",
                                          "contact@team.example");
                         return false;
                     });

        // prepare() produces the CommandLine, and the three setters attach help hooks. In the
        // prologue and epilogue hooks, helpexplain tells whether the --help-explain page is being
        // produced.
        return option_parser.prepare()
            .setHelpPrologue ( (thisstream, helpexplain) ->
                     {
                         thisstream.println();
                         // The blank line is always printed; the INPUT and OUTFILE rules follow
                         // only for the explain page.
                         if (!helpexplain)
                             return;

                         thisstream.println (StringUtils.wrap ("Each INPUT may be a regular file or a directory.  " +
                                                               "Regular files are used directly, directories are recursively expanded.  " +
                                                               "If a regular file INPUT name starts with '@' then its contents will replace that " +
                                                               "'@file' on the command line; see " +
                                                               "'--help-explain' for more."));
                         thisstream.println (StringUtils.wrap ("Any filename described below as 'OUTFILE' supports additional syntax.  " +
                                                               "If an OUTFILE name is prefixed with a '+' then it will be appended to instead " +
                                                               "of overwritten.  If OUTFILE is simply '-' then the text will be written to standard output."));
                     })
            .setHelpEpilogue ( (thisstream, helpexplain) ->
                     {
                         // The legend here explains the {+}, {1} and '*' markers used in option
                         // descriptions.
                         thisstream.println
                           ("{+} if option is specified more than once, arguments will accumulate rather\n" +
                            "    than each instance replacing the previous one");
                         thisstream.println ("{1} option can be specified only once");
                         thisstream.println (" *  option is a primary action");
                         thisstream.println();
                         thisstream.println
                           (StringUtils.wrap ("Only one primary action may be specified at a time. If no primary action is specified, " +
                                              "starts the GUI (and adds any INPUTs). Use '--help-explain' for more information about " +
                                              "command line options."));
                     })
            .setHelpExplain (thisstream ->
                     {
                         thisstream.println();
                         thisstream.println ("No distinction is made between short and long options.  They can be");
                         thisstream.println ("intermixed freely:");
                         thisstream.println ("\t-x --output=../../expanded -q\n");
                         thisstream.println ("Some options take arguments:");
                         thisstream.println ("\t--option=ARG\targument is mandatory");
                         thisstream.println ("\t--option[=ARG]\targument is itself optional and will have a default\n");
                         thisstream.println ("Mandatory arguments to long options are mandatory for short options too:");
                         thisstream.println ("\t--pass=MYPASSWORD   <==>   -p MYPASSWORD\n");
                         thisstream.println ("Short options without arguments can be combined into a group:");
                         thisstream.println ("\t-c -o -e   <==>   -coe\n");
                         thisstream.println ("Be careful with grouping short options taking optional arguments:");
                         thisstream.println ("\t-ox        <==>   '-o' and '-x' (with '-x' taking its default arg)");
                         thisstream.println ("\t-x o       <==>   '-x' with its default arg, followed by 'o' as");
                         thisstream.println ("\t                  a filename argument; probably not what you want");
                         thisstream.println ("\t-xo        <==>   '-x' with an argument of 'o'");
                         thisstream.println ("When in doubt, use the long form.\n");
                         thisstream.println ("Long options can be abbreviated if the result is unambiguous:");
                         thisstream.println ("\t--verbos   <==>   --verbose");
                         thisstream.println ("\t--verbo    <==>   --verbose");
                         thisstream.println ("\t--verb     <==>   --verbose");
                         thisstream.println ("\t--ver      <==>   error, is that --verbose or --version?\n");
                         thisstream.println ("Option arguments containing spaces or other special punctuation should be\n" +
                                             "escaped or quoted, as appropriate for your environment:");
                         thisstream.println ("\tmaybe -t \"C:\\My Work\\My Files\"");
                         thisstream.println ("\tor    -t \"C:\\\\My Work\\\\My Files\"");
                         thisstream.println ("\tor    \"-t C:\\My Work\\My Files\"\n");

                         thisstream.println (w80 ("Specifying a command file (with \"@FILE\") reads all of FILE as additional parameters to Encryption Wizard, whether they are additional options or input pathnames.  Contents of command files are separated by whitespace.  Quoting, backslash escaping, and recursive @FILE options are all supported; see the User Manual."));

                         thisstream.println ("Option processing can be halted early by an isolated double-dash.  Any\n" +
                                             "subsequent parameters will be treated as input pathnames unconditionally:");
                         thisstream.println ("\t--encrypt --pass=whatever -- -file-with-strange-name.txt\n");
                         thisstream.println ("Options marked with '{+}' can be repeated as appropriate:");
                         thisstream.println ("\t--hash=md5 --hash=sha256 --hash=sha512\n");

                         thisstream.print (w80 ("The exit value will be 0 in the case of successful operations, or a positive " +
                                                "number in the case of errors.  If an error occurs but -q has been specified, " +
                                                "then the only way to determine which error it was is by the exit value:"));
                         // Lists every EXIT constant with its number and explanation, so a newly
                         // added exit code appears in the help without editing this text.
                         for (final EXIT E : EXIT.values())
                             thisstream.format ("\t%d\t%s\n", E.value(), E.user_explanation_code());
                         thisstream.print ('\n');
                         thisstream.println (w80 ("The -u/--usermode option overrides the type of console interaction and output.  This is " +
                                                  "typically not needed, and is provided for backwards compatability and unusual situations."));
                         thisstream.println (w80 ("The -K/--keysize option overrides the choice of AES key length.  The default is to use "
                                                  + "the stored value from the GUI's advanced options settings (the equivalent of either "
                                                  + "-K128 or -K256, depending on the edition of Encryption Wizard).  Specifying anything "
                                                  + "higher than -K128 requires special JRE files as described in the User Manual."));
                         thisstream.println (w80 ("The --strict-fips option forces an error and exits if the FIPS 140-2 encryption module "
                                                  + "cannot be loaded at startup for any reason.  (The default is to ask the user for permission "
                                                  + "to fall back to the standard Java implementation, and continue running.)"));
                         thisstream.print (w80 ("The -G/--genpass option defaults to using the same parameters as the GUI would have used; "
                                                + "if you have not saved special defaults in the GUI, the built-in parameters for your edition "
                                                + "will be used.  New parameters may be substituted with --genpass-param=FILE, where FILE "
                                                + "has the same format as the saved 'passgen.conf' file.  FILE may also be a brace-enclosed "
                                                + "expression instead of a filename, of the form '{TOTAL,MINUPPER,MINLOWER,MINSPECIAL,MINDIGITS}' "
                                                + "where specifying 0 as a minimum disables that class, for example,"));
                         thisstream.println ("\t--genpass-param='{12,2,2,0,1}'   <==> no specials at all");
                         thisstream.println (w80 ("Note that not every parameter can be changed via brace expressions.  Be aware that if your "
                                                  + "custom edition of Encryption Wizard enforces parameter minimums, they will still apply "
                                                  + "when --genpass-param is used."));
                     });
    }

    /**
     * Returns the seen options paired with the arguments left over after option parsing. It must
     * be given the CommandLine from setupCommandLineHandler. Validators and callbacks can leave it
     * early through localexit's exception, which is not caught here. An IllegalArgumentException
     * from parsing ends the process.
     */
    SysUtils.Pair<Results, String[]>
    parseArgs (final CommandLine option_parser, final String[] args, final String cmd)
    {
        // No arguments at all skips the parser and pairs an empty Results with the same
        // zero-length array.
        if (args.length == 0)
        {
            final SysUtils.Pair<Results, String[]> empty =
                SysUtils.Pair.mkpair (Results.emptyCommandLine(), args);
            return (empty);
        }

        try
        {
            // localexit is passed so the parser and its callbacks can end processing with a chosen
            // exit code.
            final String[] leftover = option_parser.parse (args, cmd, this.localexit);
            final SysUtils.Pair<Results, String[]> seen_options =
                SysUtils.Pair.mkpair (option_parser.getSeenOptions(), leftover);

            return (seen_options);
        }
        catch (IllegalArgumentException e)
        {
            // Walks the cause chain and stops at the first non-empty message. For example, a
            // top-level exception with a null message and a cause saying "bad option" yields "bad
            // option". If the chain ends without one, msg holds the last null or empty message,
            // hence the recheck below.
            String msg = null;
            for (Throwable t = e; t != null; t = t.getCause())
                if ((msg = t.getMessage()) != null && !msg.isEmpty())
                    break;

            if (msg != null && !msg.isEmpty())
            {
                System.err.print ("IllegalArgumentException while parsing command line:  ");
                System.err.println (msg);
            }

            // Full help goes to standard error, followed by the formatted reason for
            // CMDLINE_PARSE.
            option_parser.print_help (System.err, cmd, null);
            System.err.println (EXIT.CMDLINE_PARSE.formatted_reason());
            System.exit (EXIT.CMDLINE_PARSE.value());
            // The compiler cannot know System.exit does not return, so this throw is needed for
            // the method to compile; it runs only if exit returns without ending the process.
            throw e;
        }
    }
}
