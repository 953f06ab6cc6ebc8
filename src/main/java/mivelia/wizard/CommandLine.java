package mivelia.wizard;

import mivelia.Constants;
import mivelia.util.StringUtils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final
class CommandLine {

    private static final PrintStream errd = Constants.toggledPrefixed("cli");

    /**
     * A command line option with a single-character short form and/or a long form. A long form written as
     * "name=ARG" requires an argument; one written as "name[=ARG]" takes an optional argument.
     */
    public static
    final class Option
    implements Comparable<Option>
    {
        private static final char NOSHORT = Builder.NOSHORT;

        /**
         * Chainable builder for an {@link Option}; {@link #done()} finishes it and registers it with its
         * {@link CLBuilder}.
         */
        public static
        final class Builder {

            /**
             * A space is used as the "no short form" marker, so a space cannot itself be a short
             * option.
             */
            public static final char NOSHORT = '\u0020';

            private static final Function<String, String> PASSTHROUGH = s -> s;

            private static final Supplier<String> NULLSTR = () -> null;
            /**
             * The single character short form, or {@link #NOSHORT} for none.
             */
            private Character shortspelling;

            /**
             * Description of the option, shown in the help text.
             */
            private String description;

            /**
             * Additional description, shown only in the verbose help text.
             */
            private String vdescription;

            /** The long form. */
            private String longspelling;

            /** The option may be given more than once. */
            private boolean multiple_p;

            /**
             * The option is a primary action; only one such option may be given.
             */
            private boolean exclusive_p;

            /**
             * Help; <code>--help</code> shows this option.
             */
            private boolean public_p;

            /** Allow people to just leave an argument blank entirely. */
            private boolean empty_arg_okay_p;

            /** Sanity checks */
            private Function<String, String> arg_user_check;

            /** Default for an omitted optional argument. */
            private Supplier<String> arg_opt_default;

            /** The builder the finished option is registered with. */
            private final CLBuilder holder;

            /** Call {@link #done()} to dereference this and register it. */
            private Option doneValue;

            private 
            Builder(
              final CLBuilder holder,
              final char spell,
              final String spelllong,
              final String description,
              final String descrVar)
            {
                this.shortspelling = spell;
                this.longspelling = spelllong;
                this.description = description;
                this.vdescription = descrVar;

                this.multiple_p = false;
                this.exclusive_p = false;
                this.public_p = true;
                this.empty_arg_okay_p = false;
                arg_user_check = PASSTHROUGH;
                arg_opt_default = NULLSTR;

                this.holder = holder;
                this.doneValue = null;

                // Recorded so that prepare() can finish builders whose done() was never called.
                holder.in_progress.add(this);
            }

            private final boolean underConstruction() {
                return this.doneValue == null ? true : false;
            }

            public final Builder multi(final boolean val) {
                multiple_p = val;
                return this;
            }

            public final Builder exclusive(final boolean val) {
                exclusive_p = val;
                return this;
            }

            public final Builder publish(final boolean val) {
                public_p = val;
                return this;
            }

            public final Builder emptyArgAllowed(final boolean val) {
                empty_arg_okay_p = val;
                return this;
            }

            public final Builder sanity(Function<String, String> lambda) {
                if (lambda != null)
                    arg_user_check = lambda;
                else
                    arg_user_check = PASSTHROUGH;

                return this;
            }

            /** @param def static string to return a default */
            public final Builder defaultArg(final String def) {
                return defaultArg(() -> def);
            }

            /** Supplies the default at parse time. */
            public final Builder defaultArg(Supplier<String> lambda) {
                if (lambda != null)
                    arg_opt_default = lambda;
                else
                    arg_opt_default = NULLSTR;

                return this;
            }

            /**
             * Ends construction of this object and adds it to the cached list options for sort order and help
             * documentation.
             *
             * @return the finished product of this Builder
             */
            public final Option done() {
                // The first done() creates and registers the Option. Later calls return that same
                // instance.
                if (underConstruction()) {
                    synchronized (this) {
                        doneValue = new Option(this);
                        holder.register(doneValue);
                    }
                }

                return doneValue;
            }
        }// Builder

        private static enum ARG_KIND { NONE, OPTIONAL, REQUIRED }

        public final Character shortopt;
        public final String longopt;
        public final String longarg;
        public final String description;
        public final String vdescription;

        public final boolean multiple_p;
        public final boolean exclusive_p;
        public final boolean public_p;
        public final boolean empty_arg_okay_p;

        public final Function<String, String> arg_user_check;

        public final Supplier<String> arg_opt_default;

        private final ARG_KIND arg_kind;

        private final char compchar;

        /**
         * @param sourcebuild a complete Builder object with all of this information.
         */
        private 
        Option(final Builder sourcebuild) {

            shortopt = sourcebuild.shortspelling;
            description = sourcebuild.description;
            vdescription = sourcebuild.vdescription;
            multiple_p = sourcebuild.multiple_p;
            exclusive_p = sourcebuild.exclusive_p;
            public_p = sourcebuild.public_p;
            empty_arg_okay_p = sourcebuild.empty_arg_okay_p;
            arg_user_check = sourcebuild.arg_user_check;
            arg_opt_default = sourcebuild.arg_opt_default;

            final String name_value = sourcebuild.longspelling;
            if (name_value != null) {
                // "[=" is checked first because an optional spelling also contains '='. For
                // example, "out[=FILE]" gives longopt "out" and longarg "FILE", which assumes the
                // trailing ']'.
                final int OPT_START = name_value.indexOf("[=");
                if (OPT_START == -1) {
                    final int EQ_IDX = name_value.indexOf('=');
                    if (EQ_IDX == -1) {
                        longopt = name_value;
                        longarg = null;
                        arg_kind = ARG_KIND.NONE;
                    } else {
                        // For example, "pass=PHRASE" gives longopt "pass" and longarg "PHRASE",
                        // with a required argument.
                        longopt = name_value.substring(0, EQ_IDX);
                        longarg = name_value.substring(EQ_IDX + 1);
                        arg_kind = ARG_KIND.REQUIRED;
                    }
                } else {
                    // Funky optional syntax [=value]:
                    longopt = name_value.substring(0, OPT_START);
                    longarg = name_value.substring(OPT_START + 2, name_value.length() - 1);
                    arg_kind = ARG_KIND.OPTIONAL;
                }
            } else {
                longopt = null;
                longarg = null;
                arg_kind = ARG_KIND.NONE;
                // Without a long form, the short character is the only name. Without both, the
                // compchar line below throws.
                assert shortopt != NOSHORT; // "An option requires a letter or full directive.";
            }

            errd.format("Option '%c' registered with long \"%s\" and arg %s.\n", shortopt, longopt, arg_kind);

            /*
             * Leading character of the short form OR the long form in the case of not having a short form at all.
             */
            compchar = Character.toTitleCase(shortopt == NOSHORT ? longopt.charAt(0) : shortopt.charValue());

        }// Option

        @Override
        public final int compareTo(final Option right) {
            // Options with the same leading character compare equal, so their order comes only
            // from the stable sort keeping registration order.
            return Character.compare(this.compchar, right.compchar);
        }

        public final boolean has_short_form() {
            return shortopt != NOSHORT;
        }

        public final boolean has_long_form() {
            return longopt != null;
        }

        /**
         * Get the name of the option in the manner by which the caller might use it, for messages.
         */
        public final String name() {
            if (has_long_form()) {
                if (has_short_form()) {
                    return "-" + shortopt + "/--" + longopt;
                }

                return "--" + longopt;
            } else {
                return "-" + shortopt;
            }
        }

        // Everything beyond this line is parser-state related.

        /**
         * Called each time this option is parsed; see {@link Callback}.
         */
        private Callback onseen = null;

        public void regOnSeen(final Callback onseen) {
            this.onseen = onseen;
        }

        /**
         * Reaction to an option during the parse.
         */
        @FunctionalInterface
        public static
        interface Callback {
            /**
             * @param me
             *            the option that was parsed
             * @param in_str
             *            its argument, or <code>null</code>
             * @param argv
             *            the preprocessed command line arguments
             * @param parsed
             *            the results of the parse so far
             * @return {@code false} to fail the parse
             */
            boolean call(Option me, String in_str, String argv[], Results parsed);
        }
    }// class Option

    /**
     * Collects the options and builds the {@link CommandLine} that parses them.
     */
    public static
    final class CLBuilder {

        private LinkedList<Option> accumulator;

        private LinkedList<Option.Builder> in_progress;
        private HashSet<Character> safety_short;
        private HashSet<String> safety_long;

        public 
        CLBuilder() {
            accumulator = new LinkedList<>();

            in_progress = new LinkedList<>();
            safety_short = new HashSet<>();
            safety_long = new HashSet<>();
        }

        public Option.Builder option(
          final char shortspell, final String longspell, final String description)
        {
            return option(shortspell, longspell, description, null);
        }

        public Option.Builder option(
          final char shortspell, final String longspell, final String description, final String descrArg)
        {
            return new Option.Builder(this, shortspell, longspell, description, descrArg);
        }

        /**
         * Called by the {@link Option.Builder#done() Builder's done()} method once the option is built. Each
         * short and long form may be registered only once.
         *
         * @param arg
         *            result of something like <code>Option.Builder.done()</code>
         */
        private void register(final Option arg) {
            // Option has no equals(), so this only catches the same instance being registered
            // twice. A repeated done() call never reaches here anyway.
            if (accumulator.contains(arg)) {
                return;
            }

            if (arg.has_long_form()) {
                final String str = arg.longopt;

                // A duplicate long or short form throws. The long form is recorded before the
                // short check, so a failure on the short form leaves the long form reserved.
                if (safety_long.contains(str)) {
                    throw new RuntimeException("Option \"" + str + "\" already registered!");
                } else {
                    safety_long.add(str);
                }
            }

            if (arg.has_short_form()) {
                final Character use = arg.shortopt;

                if (safety_short.contains(use)) {
                    throw new RuntimeException("Option '" + use + "' already registered!");
                } else {
                    safety_short.add(use);
                }

            }

            accumulator.add(arg);
        }

        /**
         * Finishes any unfinished options and builds the parser and its help texts.
         */
        public CommandLine prepare() {

            // Options left without done() are finished here, so they are still registered and
            // sorted.
            in_progress.stream().forEach(x -> {
                if (x.underConstruction()) {
                    x.done();
                }
            });

            // After this the builder cannot take new options; option() would fail on the null
            // list.
            safety_short = null;
            safety_long = null;
            in_progress = null;

            // One column is held back so that wrapped lines stay shorter than the terminal width.
            final int columns = StringUtils.getColumns() - 1;

            /*
             * Sorted by the title-case leading character of the short form, or of the long form when there is no
             * short form.
             */
            Collections.sort(accumulator);

            final LinkedList<LongOpt> longopts = new LinkedList<>();
            final StringBuilder help = new StringBuilder(30 * 80);
            final StringBuilder help_verbose = new StringBuilder(60 * 80);
            final StringBuilder optstring = new StringBuilder(3 * accumulator.size());
            final StringBuffer getopt_long_by_name = new StringBuffer();

            // The leading '-' returns non-options as code 1, in order. The ':' makes getopt report
            // a missing argument as ':' rather than '?'.
            optstring.append("-:");
            StringBuilder segment = new StringBuilder(3 * 80);

            /*
             * Builds the getopt option string, the long option table and both help texts.
             */
            for (final Option act : accumulator) {
                final boolean has_short = act.has_short_form();
                final boolean has_long = act.has_long_form();

                int type = LongOpt.NO_ARGUMENT;
                String display = null;

                if (has_short) {
                    optstring.append(act.shortopt);
                    switch (act.arg_kind) {
                        case OPTIONAL:
                            // A double colon marks an optional argument, which getopt accepts only
                            // when attached, as in "-xVAL".
                            optstring.append(':');
                            optstring.append(':');
                            break;

                        case REQUIRED:
                            optstring.append(':');
                            break;

                        case NONE:
                            break;
                    }
                }

                if (has_long) {
                    switch (act.arg_kind) {
                        case NONE:
                            type = LongOpt.NO_ARGUMENT;
                            display = act.longopt;
                            break;

                        case REQUIRED:
                            type = LongOpt.REQUIRED_ARGUMENT;
                            display = act.longopt + '=' + act.longarg;
                            break;

                        case OPTIONAL:
                            type = LongOpt.OPTIONAL_ARGUMENT;
                            display = act.longopt + "[=" + act.longarg + ']';
                            break;
                    }

                    if (has_short) {
                        // Options with a short form return their short character from getopt, so
                        // parse finds them in the short-form map.
                        longopts.add(new LongOpt(act.longopt, type, null, act.shortopt));
                    } else {
                        // Long-only options store 32 in the shared buffer, and getopt returns 0
                        // for them. Parse tells them apart by the long index instead.
                        longopts.add(new LongOpt(act.longopt, type, getopt_long_by_name, 32));
                    }

                    /* Options that may repeat are marked " {+}" in the help. */
                    if (act.multiple_p) {
                        display = display + " {+}";
                    }
                }
                /* Only public options appear in the help. */
                if (act.public_p) {
                    String fmt = null;

                    if (has_short) {
                        if (has_long) {
                            // Argument 3 is the '*' that marks exclusive options. Each layout pads
                            // to 31 characters, the same indent used for continuation lines.
                            fmt = "%3$c -%1$c --%2$-22s";
                        } else {
                            fmt = "%3$c -%1$-26c";
                        }
                    } else {
                        fmt = "%3$c    --%2$-22s";
                    }
                    assert fmt != null : "how did this option string happen?";

                    segment.setLength(0);
                    final StringBuilder bycolumn = new StringBuilder(
                      String.format(fmt, act.shortopt, display, (act.exclusive_p ? '*' : ' ')));

                    String[] dwords = null;
                    String[] vwords = null;
                    if (act.description != null)
                        dwords = act.description.split("\\s+");
                    if (act.vdescription != null)
                        vwords = act.vdescription.split("\\s+");

                    // When both descriptions exist, the verbose help gets the short description
                    // ended with ".", followed by the extra text on a new line.
                    final boolean mult_lines = dwords != null && vwords != null;

                    if (dwords != null) {
                        for (String tok : dwords) {

                            /* +1 for the space that goes before the word. */
                            if (bycolumn.length() + tok.length() + 1 > columns) {
                                segment.append(bycolumn).append('\n');
                                bycolumn.setLength(0);

                                for (int x = 31; x > 0; x--)
                                    bycolumn.append(' ');
                            }
                            bycolumn.append(' ').append(tok);
                        }

                        segment.append(bycolumn);
                        // Unlike the verbose help, the short help gets nothing when an option has
                        // no plain description.
                        help.append(segment).append('\n');

                        if (mult_lines) {
                            segment.append(".\n");
                            bycolumn.setLength(0);

                            for (int x = 31; x > 0; x--)
                                bycolumn.append(' ');
                        }
                    }

                    if (vwords != null) {
                        for (String tok : vwords) {
                            if (bycolumn.length() + tok.length() + 1 > columns) {
                                segment.append(bycolumn).append('\n');
                                bycolumn.setLength(0);

                                for (int x = 31; x > 0; x--)
                                    bycolumn.append(' ');
                            }
                            bycolumn.append(' ').append(tok);
                        }

                        segment.append(bycolumn);
                    }

                    help_verbose.append(segment).append('\n');

                }// if public
            }

            return new CommandLine(
              optstring.toString(), longopts, accumulator, help.toString(), help_verbose.toString());
        }

    }// CLBuilder

    /**
     * The options seen by a parse; the base class answers as if nothing was given.
     */
    public static
    class Results {

        /**
         * Tells them there are no options.
         */
        public static
        Results emptyCommandLine() {
            return new Results();
        }

        /**
         * Whether a short-only option was given.
         */
        public boolean seen(final Character shortc) {
            return false;
        }

        /**
         * Whether an option with a long form was given, looked up by its long form.
         */
        public boolean seen(final String longcform) {
            return false;
        }

        /**
         * How often a short-only option was given.
         */
        public int times_seen(final Character shortc) {
            return 0;
        }

        /**
         * How often an option with a long form was given.
         */
        public int times_seen(final String longc) {
            return 0;
        }

        /**
         * @return the last argument given for the long-form option, or null if the user did not type it
         */
        public String argFor(final String knownlong) {
            return null;
        }

        /**
         * Returns null rather than an empty list when the option was not given.
         */
        public List<String> argsFor(final String knownlong) {
            return null;
        }

        private Boolean seenActions = Boolean.FALSE;

        /**
         * Whether an exclusive option (primary action) was given.
         */
        public boolean seenExclusiveActions() {
            return seenActions;
        }
    }// Results

    private String _optstring;
    private LongOpt _longopts[];

    /**
     * Text pertaining to {@link #print_help(PrintStream, String, Boolean) print-help}. This variable is the text version
     * of the options.
     */
    private String _help;

    /** Similar to the non-verbose version: {@link #_help}. */
    private String _help_verbose;

    /** Known options by short form and by long form. */
    private Map<Character, Option> _known_short;
    private Map<String, Option> _known_long;

    /** Variable pertaining to {@link #print_help_explain(PrintStream) print-help-explain}. */
    private Consumer<PrintStream> _print_help_explain;
    /** Variable pertaining to {@link #print_help(PrintStream, String, Boolean) print-help}. */
    private BiConsumer<PrintStream, Boolean> _print_help_prologue;
    /** Variable pertaining to {@link #print_help(PrintStream, String, Boolean) print-help}. */
    private BiConsumer<PrintStream, Boolean> _print_help_epilogue;

    private CommandLine(
      final String optstring,
      final List<LongOpt> longopts,
      final List<Option> answer,
      final String help,
      final String help_v)
    {
        errd.format(">> CommandLine will parse with '%s'\n", optstring);

        this._optstring = optstring;
        this._longopts = longopts.toArray(new LongOpt[0]);
        this._help = help;
        this._help_verbose = help_v;
        this._known_short = new HashMap<>(answer.size());
        this._known_long = new HashMap<>(answer.size());

        for (final Option act : answer) {
            if (act.has_short_form())
                this._known_short.put(act.shortopt, act);
            if (act.has_long_form())
                this._known_long.put(act.longopt, act);
        }

        // Prologue and epilogue default to no-ops so that print_help can call them without null
        // checks; the explain text has no default.
        _print_help_prologue = _print_help_epilogue = (x, y) -> {};
    }

    /**
     * @param ex <code>Consumer&lt;PrintStream></code>
     * @return <code>this</code>
     */
    public CommandLine setHelpExplain(final Consumer<PrintStream> ex) {
        _print_help_explain = ex;
        return this;
    }

    /**
     * @param pro <code>BiConsumer&lt;PrintStream,Boolean></code>
     * @return <code>this</code>
     */
    public CommandLine setHelpPrologue(final BiConsumer<PrintStream, Boolean> pro) {
        _print_help_prologue = pro;
        return this;
    }

    /**
     * @param epi <code>BiConsumer&lt;PrintStream,Boolean></code>
     * @return <code>this</code>
     */
    public CommandLine setHelpEpilogue(final BiConsumer<PrintStream, Boolean> epi) {
        _print_help_epilogue = epi;
        return this;
    }

    /**
     * Normalizes the arguments before getopt sees them: expands "@file" arguments into the tokens of the named file,
     * maps "-help", "-?" and "-version" to their long forms, and rewrites ambiguous "-x=value" and "-word=value"
     * into the matching long form.
     *
     * @param list
     *            the command arguments, in order; changed in place
     */
    private List<String> preprocess(final List<String> list) {

        ListIterator<String> elem_itr = list.listIterator();

        while (elem_itr.hasNext()) {
            final String token = elem_itr.next();

            errd.format(">p>  token %d is <<%s>>\n", elem_itr.previousIndex(), token);

            // Nothing after a bare "--" is touched.
            if (token.equals("--"))
                break;

            // The "@" token is removed and the file's tokens are inserted in its place. The
            // iterator then restarts at the first inserted token, so those tokens are normalized
            // too, including nested @file tokens.
            if (token.startsWith("@")) {
                elem_itr.remove();

                // The file's tokens are inserted here and then processed themselves.
                final int file_begins_after = elem_itr.nextIndex();

                final String PASS_FILENAME = token.substring(1);

                final Path pass_filename;
                try {
                    errd.format(">p>  @file looking for filename <<%s>>\n", PASS_FILENAME);
                    pass_filename = Paths.get(PASS_FILENAME);
                } catch (final InvalidPathException e) {
                    throw new IllegalArgumentException("Bad filename given to @file!");
                }
                                                        
                // A missing path and a directory are both rejected before reading.
                if (!Files.isRegularFile(pass_filename))
                    throw new IllegalArgumentException("Name given to @file is not a file!");

                List<String> pass_lines;
                try {
                    pass_lines = Files.readAllLines(pass_filename, StandardCharsets.UTF_8);
                    errd.format(">p>      @file read %d lines\n", pass_lines.size());
                } catch (final IOException e) {
                    throw new IllegalArgumentException(e);
                }

                for (final String line : pass_lines) {
                    for (final String t : StringUtils.tokenize(line)) {
                        errd.format(">p>      @file adding <<%s>>\n", t);
                        elem_itr.add(t);
                    }
                }

                // A new iterator is needed because the list was changed through add() after
                // remove(); it restarts where the file's tokens begin.
                elem_itr = list.listIterator(file_begins_after);
            }
            else if (!token.startsWith("-")) {}
            else if (token.equalsIgnoreCase("-help") || token.equals("-?")) {
                elem_itr.set("--help");
            } else if (token.equalsIgnoreCase("-version")) {
                elem_itr.set("--version");
            }
            else {
                // A single dash with an equals sign is ambiguous; unresolvable cases stop the normalization.
                final Matcher char_eq = _pp_oneDashCharEqualsPat.matcher(token);
                if (char_eq.matches()) {
                    final Character shortc = char_eq.group(1).charAt(0);
                    final String value = char_eq.group(2);
                    // The pattern's ".*" always matches, so value is never null here, though it
                    // may be empty.
                    if (value != null) {
                        final Option known = _known_short.get(shortc);
                        if (known != null) {
                            // Assumes the short option also has a long form; if it does not, the
                            // rewrite uses "null" as the name.
                            final String guess = "--" + known.longopt + '=' + value;
                            System.out.format(
                              "Option '%1$s' is ambiguous; assuming you meant either '-%2$c %3$s' or '%4$s'.\n",
                              token, shortc, value, guess);
                            elem_itr.set(guess);
                            continue;
                        }
                    }
                } else {
                    final Matcher word_eq = _pp_oneDashWordEqualsPat.matcher(token);
                    // A dash token matching neither pattern, such as "-abc", is left for getopt
                    // and normalization continues.
                    if (!word_eq.matches())
                        continue;

                    final String word = word_eq.group(1);
                    final String value = word_eq.group(2);
                    if (value != null) {
                        final Option known = _known_long.get(word);
                        if (known != null) {
                            final String guess = "--" + known.longopt + '=' + value;
                            // For example, "-out=x" is reported as not meaning "-o ut=x".
                            final String other = token.substring(0, 2) + ' ' + token.substring(2);
                            System.out.format("Option '%1$s' is ambiguous; assuming you meant '%2$s' and not '%3$s'.\n",
                              token, guess, other);
                            elem_itr.set(guess);
                            continue;
                        }
                    }
                }
                // An "=" token that matches no known option stops normalization, so later "@file"
                // and "-help" tokens are passed through unchanged.
                break;
            }

        }// while iterator

        return list;
    }// preprocess

    private final Pattern _pp_oneDashCharEqualsPat = // _pp_onedashChar_eq_pattern
      Pattern.compile("\\-(\\w)\\=(.*)");

    private final Pattern _pp_oneDashWordEqualsPat = // _pp_onedashWord_eq_pattern
      Pattern.compile("\\-(\\w+)\\=(.*)");

    /**
     * Parses the command line, recording what was seen for {@link #getSeenOptions()}.
     *
     * @param argv_raw
     *            the arguments from the program main function
     * @param FAKE_EXE
     *            the program name used in usage and error messages
     * @param return_exc_factory
     *            makes the exception thrown after help or version information has been printed
     * @return the non-option arguments
     * @throws IllegalArgumentException
     *             on any unsuccessful parse
     *
     * @see #getSeenOptions()
     */
    public String[] parse(final String[] argv_raw, final String FAKE_EXE,
        final Function<EncryptionWizard.EXIT, RuntimeException> return_exc_factory)
    throws IllegalArgumentException
    {
        // An empty argv returns the same array and does not touch the previous results.
        if (Objects.requireNonNull(
          argv_raw, "CommandLine.parse called with a null argv!").length == 0)
            return argv_raw;

        List<String> preprocess_list = new LinkedList<String>();
        Collections.addAll(preprocess_list, argv_raw);
        final String argv[] = preprocess(preprocess_list).toArray(new String[0]);

        errd.format(">>  option parse on %s\n", Arrays.deepToString(argv));

        final List<String> nonoptions = new ArrayList<>(argv.length);

        final Map<Character, Integer> seen_shortonly = new HashMap<>();
        final Map<String, List<String>> seen_withlong = new HashMap<>();

        _results = new Results() {
            @Override
            public boolean seen(final Character shortonly) {
                return seen_shortonly.containsKey(shortonly);
            }

            @Override
            public boolean seen(final String longc) {
                return seen_withlong.containsKey(longc);
            }

            public int times_seen(final Character charc) {
                final Integer times = seen_shortonly.get(charc);
                return times != null ? times.intValue() : 0;
            }

            public int times_seen(final String longc) {
                final List<String> instances = seen_withlong.get(longc);
                return instances != null ? instances.size() : 0;
            }

            @Override
            public String argFor(final String longc) {
                final List<String> valz = seen_withlong.get(longc);
                // The list is never empty once present, so the last element always exists; it may
                // be null for an optional argument with no default.
                return valz != null ? valz.get(valz.size() - 1) : null;
            }

            public List<String> argsFor(final String longc) {
                return seen_withlong.get(longc);
            }
        };

        /*
         * Count the -v's first, so that -h knows whether to print the verbose help.
         */
        int x = 0;
        // This first pass exists only to count -v flags. Error reporting is off so that bad
        // options are reported once, by the second pass. Because -h is acted on in the second
        // pass, "-h -v" still prints the verbose help.
        Getopt pregetl = new Getopt(FAKE_EXE, argv, this._optstring, this._longopts);
        pregetl.setOpterr(false);

        // Only the count matters here; callbacks and results come from the second pass over the
        // same argv.
        for (int code = 0; (code = pregetl.getopt()) != -1;) {
            switch (code) {
                case 'v':
                    x++;
                    break;
            }
        }

        // A fresh Getopt is needed because the first one has consumed argv. Its error reporting
        // stays on, so getopt prints its own message before the ':' or '?' case throws.
        Getopt getl = new Getopt(FAKE_EXE, argv, this._optstring, this._longopts);
        Option exclusive = null;

        for (int code = 0; (code = getl.getopt()) != -1;) {
            boolean skip_default_callback = false;
            String raw = null;
            String drctv = null;

            switch (code) {
                case 0:
                    raw = getl.getOptarg();
                    // For long-only options getopt returns 0. The long index identifies which one
                    // it was.
                    drctv = this._longopts[getl.getLongind()].getName();
                    switch (drctv) {
                        case "version":
                            print_version(System.out, false);
                            throw return_exc_factory.apply(EncryptionWizard.EXIT.SUCCESS);
                        case "dump-version":
                            print_version(System.out, true);
                            throw return_exc_factory.apply(EncryptionWizard.EXIT.SUCCESS);
                        case "help-explain":
                            print_help_explain(System.out);
                            throw return_exc_factory.apply(EncryptionWizard.EXIT.SUCCESS);
                        case "pass-file":
                            final Path pcmd_fd;
                            try {
                                errd.format(">> parse() pass-file looking for filename <<%s>>\n", raw);
                                pcmd_fd = Paths.get(raw);
                            } catch (final InvalidPathException e) {
                                throw new IllegalArgumentException("Bad filename given to --pass-file!");
                            }
                            // Only the first line is read and trimmed. A file with no lines fails
                            // the parse, but an empty first line yields an empty argument.
                            try (BufferedReader fd = Files.newBufferedReader(pcmd_fd, StandardCharsets.UTF_8)) {
                                final String v = fd.readLine();
                                if (v != null)
                                    raw = v.trim();
                                else
                                    throw new IllegalArgumentException("File given to --pass-file is empty!");
                                errd.format(">> parse() pulled in passphrase from file\n");
                            } catch (final IOException e) {
                                throw new IllegalArgumentException(e);
                            }
                            // The file's first line is handled as if given with --pass.
                            drctv = "pass";
                            break;
                        default:
                            break;
                    }
                    break;

                case 'h':
                    print_help(System.out, FAKE_EXE, (x > 0));
                    throw return_exc_factory.apply(EncryptionWizard.EXIT.SUCCESS);

                // Returned because the option string begins with '-', which makes getopt hand back
                // non-options in order instead of permuting them.
                case 1:
                    raw = getl.getOptarg();
                    errd.format(">> parse() skipping non-option <%s>\n", raw);
                    nonoptions.add(raw);
                    skip_default_callback = true;
                    break;

                // A leading ':' in the option string makes getopt return ':' for a missing
                // required argument and '?' for an unknown option.
                case ':':
                    throw new IllegalArgumentException();
                case '?':
                    throw new IllegalArgumentException();

                default:
                    raw = getl.getOptarg();
            }

            if (skip_default_callback) {
                continue;
            }

            // Code 0 means a long-only option, looked up by directive name. After --pass-file the
            // name is "pass", so a "pass" option must be registered for this lookup to succeed.
            final Option known_option = code == 0 ? this._known_long.get(drctv)
              : this._known_short.get((char) code);

            // Whatever getopt returns that is not handled above must map to a registered option.
            Objects.requireNonNull(known_option, "option parsed but not 'known'?");

            errd.format(">> parse() processing option <%s> with %s <%s>\n", known_option.name(), known_option.arg_kind, raw);

            if (known_option.exclusive_p) {
                // Repeating the same exclusive option is allowed; two different ones fail the
                // parse.
                if (exclusive != null && !exclusive.equals(known_option))
                    throw new IllegalArgumentException(
                      "Only one primary action may be specified.");

                exclusive = known_option;
            }

            switch (known_option.arg_kind) {
                case NONE:
                    assert raw == null : "getOptarg violates contract";
                    break;

                case OPTIONAL:
                    if (raw == null) {
                        // The default bypasses the empty check and the sanity check, and it may be
                        // null.
                        raw = known_option.arg_opt_default.get();
                        errd.format("\t-- argument defaults to <%s>\n", raw);
                        break;
                    }// if(optional-empty):default

                // Reached from OPTIONAL when an argument was given, so optional and required
                // arguments share the empty check and the sanity check.
                case REQUIRED:
                    if (raw == null || raw.isEmpty()) {
                        if (known_option.empty_arg_okay_p) {
                            raw = "";
                        } else {
                            final String NEED_ARG = ResourceBundle
                              .getBundle(
                                "gnu/getopt/MessagesBundle", Locale.getDefault())
                              .getString("getopt.requires");
                            final String emsg = MessageFormat.format(
                              NEED_ARG, FAKE_EXE, known_option.name());
                            System.err.println(emsg);
                            throw new IllegalArgumentException(emsg);
                        }
                    }// if(uncommon):!:empty

                    errd.format("\t-- arg sanity check on <%s>\n", raw);
                    // The sanity function may rewrite the argument. Returning null rejects it and
                    // fails the parse.
                    raw = known_option.arg_user_check.apply(raw);
                    if (raw == null) {
                        throw new IllegalArgumentException(
                          "argument sanity check failure");
                    }// if(uncommon):invalid
                    errd.format("\t-- argument sane <%s>\n", raw);

                    break;
            }// switch.arg_kind

            if (known_option.has_long_form()) {
                List<String> usrvalues = null;

                // A non-multiple option keeps only its last value, because a fresh list replaces
                // any earlier one.
                if (known_option.multiple_p)
                    usrvalues = seen_withlong.get(known_option.longopt);
                if (usrvalues == null)
                    usrvalues = new LinkedList<>();

                usrvalues.add(raw);

                seen_withlong.put(known_option.longopt, usrvalues);
            }
            else {
                // Short-only options are counted rather than storing values, so they cannot carry
                // an argument.
                assert raw == null : "a short-only option with an argument?";

                int times = 1;
                if (known_option.multiple_p) {
                    final Integer times_o = seen_shortonly.get(known_option.shortopt);

                    if (times_o != null)
                        times = times_o.intValue() + 1;
                }

                seen_shortonly.put(known_option.shortopt, times);
            }

            // A callback returning false fails the whole parse. Options without a callback always
            // pass.
            final boolean parse_pass_p = known_option.onseen != null
              ? known_option.onseen.call(known_option, raw, argv, _results)
              : true;

            if (!parse_pass_p)
                throw new IllegalArgumentException();

        }// getopt

        // Set only after the loop finishes, so a callback that queries the results during the
        // parse always sees no exclusive action, even after one was parsed.
        _results.seenActions = exclusive != null;

        // Collects what getopt left unscanned, such as everything after "--".
        for (int x1 = getl.getOptind(); x1 < argv.length; x1++) {
            errd.format("Copying additional arg #%d/%d '%s'\n", x1, argv.length, argv[x1]);
            nonoptions.add(argv[x1]);
        }

        return nonoptions.toArray(new String[0]);
    }// parse

    /**
     * Prints the usage line and, unless {@code verbose_mode} is null, the option help between the prologue and
     * the epilogue.
     *
     * @param verbose_mode
     *            whether to print the verbose help; null prints only the usage line
     */
    public void print_help(final PrintStream it, final String FAKE_EXE, final Boolean verbose_mode) {
        it.format("\nUsage: java -jar %s [OPTION]... [INPUT]...\n", FAKE_EXE);
        // Null prints only the usage line, skipping the prologue, the option help and the
        // epilogue.
        if (verbose_mode == null) {
            return;
        }
        _print_help_prologue.accept(it, verbose_mode);

        it.println(verbose_mode ? _help_verbose : _help);

        _print_help_epilogue.accept(it, verbose_mode);
    }

    private void print_help_explain(final PrintStream ps) {
        if (_print_help_explain != null)
            _print_help_explain.accept(ps);
        else
            ps.println("No detailed help has been configured.  This is a bug.");
        ps.println("Complete information is provided in the Encryption Wizard User Manual.\n");
    }

    /*
     * Prints the version, either bare or after the full product name.
     */
    public void print_version(final PrintStream out, boolean bareoutput) {
        final String V = Constants.VERSION;

        if (bareoutput) {
            out.println(V);
            return;
        }

        out.println(Constants.EWFULL);
        out.print("Version ");
        out.println(V);
    }

    /**
     * @return the results of the last parse, or null if no parse has recorded any.
     * 
     * @see Results#emptyCommandLine()
     */
    public Results getSeenOptions() {
        // Null until parse() gets a non-empty argv. An empty argv leaves the previous value in
        // place.
        return _results;
    }

    /** Set by {@link #parse(String[], String, Function) parse}. */
    private Results _results;

}// class CommandLine
