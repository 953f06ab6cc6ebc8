/*
 * Static text helpers for console and HTML output: a word wrapper, hex and Base64 encoders,
 * printable byte dumps, HTML escaping and stripping, a shell-like tokenizer, a joiner and a
 * byte-size formatter. The wrap methods split input into paragraphs on "##", hand each paragraph
 * to a tokenizer, and feed the tokens through the shared Wrap class, which measures each token and
 * breaks lines at a maximum width. The HTML wrappers measure tokens by their stripHTML length, so
 * markup does not count toward the width. The shared mutable state is lazily filled caches: the
 * column width read from the environment and two compiled regex patterns.
 */
package mivelia.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

@SuppressWarnings("unused")
public final class StringUtils {

    /**
     * Cached width; stays null until the first getColumns call fills it.
     */
    private static Integer MAXCOLUMNS;
    /**
     * Reads the COLUMNS environment variable once and caches the result for later calls. A missing
     * or non-numeric value gives 80. Any parsed integer is kept as is, including zero or a
     * negative number.
     */
    public static int getColumns() {
        if (MAXCOLUMNS == null) {
            var env = System.getenv("COLUMNS");
            if (env != null) {
                try {
                    MAXCOLUMNS = Integer.valueOf(env);
                } catch (NumberFormatException ignore) {}
            }
            if (MAXCOLUMNS == null) MAXCOLUMNS = 80;
        }
        return MAXCOLUMNS;
    }

    /**
     * An empty token is never a sentence end, so it returns false without reading a character.
     * A split on "\\s+" of text with leading whitespace yields an empty first token, which reaches
     * this check.
     */
    private static boolean lastWord(String token) {
        if (token.isEmpty()) return false;
        var lchar = token.charAt(token.length()-1);
        return switch (lchar) {
            case '.', ':', '?', '!' -> true;
            default -> false;
        };
    }

    /**
     * Holds one wrapping job: paragraphs, separators, tokenizer and width go in, and the wrapped
     * text is in output after wrap() runs. Settings changed through the setters take effect only
     * if made before wrap().
     */
    private static class Wrap {
        public final String[] paragraphs;
        public       boolean  linebreak_between_paras;
        public final String   indent;
        public final String   linebreak;
        public final String   wordbreak;
        /**
         * Turns one paragraph into tokens; each token is placed whole and never split across
         * lines.
         */
        public final Function<String,Iterable<String>> tokenizer;
        public final StringBuilder output;
        public final int maxwidth;
        /**
         * Measures a token's width. The default is String::length; the HTML wrappers replace it so
         * that tags and entities are not counted as visible width.
         */
        public ToIntFunction<String> strlen;

        public Wrap(String[] paragraphs, int textlen, String indent, String linebreak,
                String wordbreak, int maxwidth,
                Function<String, Iterable<String>> tokenizer) {
            this.paragraphs = Objects.requireNonNull(paragraphs, "null paragraph array");
                                  linebreak_between_paras =            true;
            this.indent =     (   indent != null) ?     indent:          "";
            this.linebreak =  (linebreak != null) ?  linebreak:        "\n";
            this.wordbreak =  (wordbreak != null) ?  wordbreak:         " ";
            this.tokenizer = tokenizer;
            // Reserves a fifth more than the input length as room for the added line breaks.
            this.output = new StringBuilder((int)(1.20 * textlen));
            // A width of zero or less falls back to getColumns().
            this.maxwidth = (maxwidth > 0) ? maxwidth : StringUtils.getColumns();
            strlen = String::length;
        }

        public void setTokenMeasuring(ToIntFunction<String> strlen) {
            this.strlen = Objects.requireNonNull(strlen, "null length function");
        }

        public void outputLineBreakBetweenParagraphs(boolean b) { linebreak_between_paras = b; }

        /**
         * Fills lines greedily: each token goes on the current line unless it would push the width
         * past maxwidth, in which case the line is flushed first. Each flushed line keeps its
         * trailing wordbreak, so output lines end in a space before the linebreak.
         */
        public void wrap() {
            final var wibr = strlen.applyAsInt(wordbreak);
            var line = new StringBuilder(maxwidth+4);

            for (int p = 0; p < paragraphs.length; ++p) {
                line.setLength(0);
                line.append(indent);
                int wide = strlen.applyAsInt(indent);

                for (var token : tokenizer.apply(paragraphs[p])) {
                    int tlen = strlen.applyAsInt(token);

                    // Example with maxwidth 10 and a one-character wordbreak: after "hello " wide
                    // is 6, and the token "world" gives 6 + 5 + 2 = 13 > 10, so "hello " is
                    // flushed and "world" starts a new line. With an empty indent, wide is 0 at
                    // the start of a line, so a token wider than maxwidth is placed there instead
                    // of an empty line being emitted.
                    if (wide + tlen + 2*wibr > maxwidth && wide > 0) {
                        String text = line.toString();
                        output.append(text).append(linebreak);
                        line.setLength(0);
                        line.append(indent);
                        wide = strlen.applyAsInt(indent);
                    }
                    line.append(token).append(wordbreak);
                    wide += tlen + wibr;

                    // A token ending in '.', ':', '?' or '!' gets a second wordbreak, so a
                    // sentence end is followed by two spaces, and the extra width counts toward
                    // the limit.
                    if (StringUtils.lastWord(token)) {
                        line.append(wordbreak);
                        wide += wibr;
                    }
                }
                // The last line of each paragraph is emitted even if it holds only the indent and
                // separators, so each paragraph ends with a linebreak.
                String text = line.toString();
                output.append(text).append(linebreak);
                // Paragraphs are separated by one extra linebreak unless that is switched off;
                // none follows the last paragraph.
                if (linebreak_between_paras && p < paragraphs.length-1) {
                    output.append(linebreak);
                }
            }
        }
    }

    /**
     * Splits text into paragraphs on "##" and each paragraph into tokens with the given regex. A
     * null indent, linebreak or wordbreak takes the default "", "\n" or " ". Because String.split
     * drops trailing empty strings, a trailing "##" adds no empty paragraph.
     */
    public static String wrap(String text, String regex, String wordbreak, String linebreak, String indent, int maxwidth) {
        var parts = text.split("##");
        var wrap = new Wrap(parts, text.length(), indent, linebreak, wordbreak, maxwidth, t -> Arrays.asList(t.split(regex)));
        wrap.wrap();
        return wrap.output.toString();
    }

    /** Constructs strings on the fly from predetermined sets of sequential indices in the source string */
    private static class IndexedStringGroup implements Iterable<String> {
        /**
         * The source is sliced lazily, and no pieces are stored; breakpoints must be ascending and
         * within the string for substring to succeed.
         */
        private String str;
        private int[] breakpoints;

        public IndexedStringGroup(String str, int[] breakpoints) {
            this.str = str;
            this.breakpoints = breakpoints;
        }

        /**
         * current counts the pieces already returned, so breakpoints.length cuts give
         * breakpoints.length + 1 pieces.
         */
        class Iter implements Iterator<String> {
            private int current;

            public Iter() { current = 0; }

            @Override
            public boolean hasNext() { return current <= breakpoints.length; }

            @Override
            public String next() {
                if (current > breakpoints.length) throw new NoSuchElementException();
                // Piece k runs from cut k-1 (or 0) to cut k (or the string end). For "ab cd" with
                // breakpoints {2} this yields "ab" and then " cd", so the break character starts
                // the next piece.
                int begin = (current == 0)?                0 : breakpoints[current-1];
                int end   = (current == breakpoints.length)? str.length() : breakpoints[current];
                ++current;
                return str.substring(begin, end);
            }
        }

        @Override
        public Iterator<String> iterator() { return new Iter(); }
    }

    @FunctionalInterface
    public interface CursorBreakPredicate {
        /**
         * A purely syntactic break predicate used for the "smart string wrapper".
         * @param str the string to apply the break predicate to
         * @param cursor where to look for the break point
         * @return true for a break, false to indicate mid-word
         */
        boolean breakHere(String str, int cursor);
    }
    /**
     * Tokenizes each paragraph by cutting before every index where breakHere is true. With a
     * predicate that holds at spaces, "to be" becomes "to" and " be", and these are joined as "to
     * be" once the wordbreak is added.
     */
    public static String wrap(String text, CursorBreakPredicate breakHere, String wordbreak, String linebreak, String indent, int maxwidth) {
        var parts = text.split("##");
        var wrap = new Wrap(parts, text.length(), indent, linebreak, wordbreak, maxwidth,
                t -> {
                    // Each index where the predicate holds becomes a cut point. An index of 0
                    // produces an empty first piece, which lastWord treats as no sentence end.
                    int[] a = IntStream.range(0, t.length()).filter(i -> breakHere.breakHere(t,i)).toArray();
                    return new IndexedStringGroup(t, a);
                }
        );
        wrap.wrap();
        return wrap.output.toString();
    }

    /**
     * Wraps on runs of whitespace with no indent, "\n" line breaks and single-space word breaks.
     * The optional first argument is the width; without it, 0 selects getColumns(). Text that
     * starts with whitespace yields an empty first token, which still adds one wordbreak at the
     * line start.
     */
    public static String wrap(String text, Integer... args) {
        int maxwidth = 0;
        if (args != null && args.length > 0) maxwidth = args[0];
        var parts = text.split("##");
        var wrap = new Wrap(parts, text.length(), "", "\n", " ", maxwidth, t -> Arrays.asList(t.split("\\s+")));
        wrap.wrap();
        return wrap.output.toString();
    }

    /**
     * Fixed width of 80, with an extra "<br>" between paragraphs.
     */
    public static String wrapHTML(String text) {
        return wrapHTMLimpl(text, true, 80);
    }

    /**
     * Like wrapHTML but with a width chosen by the caller and no extra "<br>" between paragraphs.
     */
    public static String wrapHTMLNoBlankLinesKludge(int maxwidth, String text) {
        return wrapHTMLimpl(text, false, maxwidth);
    }

    /**
     * Lines are joined with "<br>". Token width is the length after stripHTML, so "<b>word</b>"
     * counts as 4 and "&amp;" counts as 1.
     */
    private static String wrapHTMLimpl(String text, boolean linebreak_between_paras, int maxwidth) {
        var parts = text.split("##");
        var wrap = new Wrap(parts, text.length(), "", "<br>", " ", maxwidth, t -> Arrays.asList(t.split("\\s+")));
        wrap.setTokenMeasuring((String s) -> stripHTML(s).length());
        wrap.outputLineBreakBetweenParagraphs(linebreak_between_paras);
        wrap.wrap();
        return wrap.output.toString();
    }

    /**
     * Zero selects the standard MIME encoder. Any other value is the line length, which the
     * library rounds down to a multiple of 4, with CRLF separators; a negative value gives output
     * that is not split into lines.
     */
    public static byte[] toBase64(byte[] bytes,int SYNTH_FILE_WRAP) {
        Base64.Encoder encoder;
        if (SYNTH_FILE_WRAP == 0) {
            encoder = Base64.getMimeEncoder();
        } else {
            encoder = Base64.getMimeEncoder(SYNTH_FILE_WRAP, new byte[] { '\r', '\n' } );
        }
        return encoder.encode(bytes);
    }

    private static final char[] BIN_TO_HEX = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    private static final int[] HEX_TO_BIN = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0,  0,  0,  0,  0,  0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0,  0,  0,  0,  0,  0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0,  0,  0,  0,  0,  0,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9,  0,  0,  0,  0,  0,  0,
            0, 10, 11, 12, 13, 14, 15
    };

    public static String toHexString(byte[] bytes, Character sep) {
        if (bytes == null) throw new NullPointerException("hex conversion called with null data pointer");
        final var hex = new StringBuilder(3*bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // b is sign-extended when it is promoted to int, so the shifted value is masked to the
            // high nibble: byte 0xAB (-85) gives "AB". With sep ':', the bytes {0x01, 0xFF} give
            // "01:FF", and no separator follows the last byte.
            hex.append(BIN_TO_HEX[b >>>  4 &  0x0F]).append(BIN_TO_HEX[b & 0x0F]);
            if (sep != null && i < bytes.length-1) {
                hex.append((char)sep);
            }
        }
        return hex.toString();
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, null);
    }

    public static byte[] hexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length()/2];
        for (int i = 0; i < bytes.length; ++i) {
            // Two characters make one byte: "3f" yields {0x3F}.
            char hi = hex.charAt(i*2);
            char lo = hex.charAt(i*2+1);
            // The lookup table covers only '0'-'9' and 'A'-'F'; lowercase digits are upper-cased
            // first. Other characters beyond 'F' run past the table, and other unknown characters
            // map to 0.
            // Given an odd-length string, the last character is dropped.
            bytes[i] = (byte)((HEX_TO_BIN[Character.toUpperCase(hi)] << 4) | HEX_TO_BIN[Character.toUpperCase(lo)] & 0x0F);
        }
        return bytes;
    }

    public static String toPrintableString(byte b) {
        var str = new StringBuilder(8);
        // Zero is returned as "NUL", printable ASCII 32 through 126 as itself, and every other
        // value as ".(XX)": 10 gives ".(0A)" and -1 gives ".(FF)".
        if (b == 0) {
            return "NUL";
        } else if (b > 31 && b < 127) {
            str.append(Character.toChars(b));
        } else {
            str.append(".(").append(BIN_TO_HEX[b >>> 4 & 0x0F]).
                    append(BIN_TO_HEX[b & 0x0F]).append(')');
        }
        return str.toString();
    }

    /**
     * Dumps bytes in printable form with runs of zero bytes collapsed. It takes either no extra
     * arguments, meaning the whole array, or exactly an offset and a length. Any other count
     * throws IllegalArgumentException, and a range past the array end throws
     * ArrayIndexOutOfBoundsException from the loop.
     */
    public static String toPrintableString(byte[] bytes, int... params) {
        if (bytes == null) throw new NullPointerException("hex conversion called with null data pointer");
        int ofs=0, len=0;
        if (params.length == 2) {
            ofs = params[0];
            len = params[1];
        } else if (params.length != 0) {
            throw new IllegalArgumentException("Bad argument list for printable hex conversion");
        } else {
            len = bytes.length;
        }
        final var str = new StringBuilder(3*len);
        boolean collapsing = false;
        int zeroes = 0;
        for (int i = ofs; i < ofs+len; i++) {
            var b = bytes[i];
            // A zero run opens with "0(", writes one '0' per zero byte, and closes with "*n)" when
            // a non-zero byte arrives or the data ends: {0, 0, 'A'} gives "0(00*2)A".
            if (b == 0) {
                zeroes++;
                if (!collapsing) {
                    str.append("0(0");
                    collapsing = true;
                } else {
                    str.append('0');
                }
            } else {
                if (collapsing) {
                    str.append('*').append(zeroes).append(')');
                    collapsing = false;
                    zeroes = 0;
                }
                if (b > 31 && b < 127) {
                    str.append(Character.toChars(b));
                } else {
                    str.append(".(").append(BIN_TO_HEX[b >>> 4 & 0x0F]).
                            append(BIN_TO_HEX[b & 0x0F]).append(')');
                }
            }
        }
        // Closes a run of zeros that reaches the end of the range.
        if (collapsing) {
            str.append('*').append(zeroes).append(')');
        }
        return str.toString();
    }

    /**
     * Escape a file path for use in HTML.
     * Some escape sequences are dictated by xHTML standards. Beyond that
     * it's okay to escape all characters outside the ASCII range, though
     * that isn't necessary in modern browsers. This function also uses
     * &nbsp; to replicate space characters, in order to preserve white space.
     * <p>Valid xHTML characters: <em>#x9</em> | <em>#xA</em> | <em>#xD</em>
     * | [<em>#x20</em> - <em>#xD7FF</em>] | [<em>#xE000</em> - <em>#xFFFD</em>]
     * | [<em>#x10000</em> - <em>#x10FFFF</em>]</p>
     * @param path a path to encode
     * @return an entity encoded string ready for display
     */
    public static String encodeHTML(Path path) {
        return encodeHTML(path.toString(), Boolean.TRUE);
    }

    public static String encodeHTML(String src) {
        // The plain-string form keeps spaces as ordinary spaces.
        return encodeHTML(src, Boolean.FALSE);
    }

    /**
     * Maps each code point either to itself or to an entity. The four markup characters get named
     * entities, a space becomes "&nbsp;" only when nbspEntity is true, and code points above 127
     * get decimal references.
     */
    public static String encodeHTML(String src, Boolean nbspEntity) {
        return src.codePoints().flatMap(i -> {
                    boolean escape = false;
                    switch (i) {
                        case '<': return "&lt;".chars();
                        case '>': return "&gt;".chars();
                        case '"': return "&quot;".chars();
                        case '&': return "&amp;".chars();
                        // Without nbspEntity the space falls through to default, where, as a code
                        // point below 128, it is kept as is.
                        case ' ':
                            if (nbspEntity) {
                                return "&nbsp;".chars();
                            }
                        default:
                            // Code points above 127 become decimal references. For example, 'é'
                            // (233) is written as "&#233;". Working on code points keeps a
                            // surrogate pair as one reference.
                            if (i > 127) {
                                escape = true;
                            }
                    }
                    if (escape) {
                        return IntStream.concat(
                                IntStream.concat(
                                        IntStream.of('&', '#'),
                                        Integer.toString(i).chars())
                                , IntStream.of(';'));
                    } else {
                        return IntStream.of(i);
                    }
                }).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }

    private static Pattern htmlAmpEntity;
    private static Pattern htmlMarkup;
    /**
     * Runs two passes, tags first and then entities. Because tags are removed before entities are
     * decoded, "&lt;b&gt;" ends up as the literal text "<b>" instead of being stripped.
     */
    public static String stripHTML(String input) {
        // The patterns are compiled on first use and then reused.
        if (htmlAmpEntity == null) htmlAmpEntity = Pattern.compile("&((?:\\w+)|(?:#\\d+));");
        // The reluctant .+? makes each tag end at its first '>', so "<b>x</b>" loses both tags and
        // keeps "x". "<>" does not match and stays in the text.
        if (htmlMarkup == null)    htmlMarkup    = Pattern.compile("<(.+?)>");
        StringBuffer buf1 = new StringBuffer(input.length());
        Matcher m = htmlMarkup.matcher(input);
        while (m.find()) {
            String s;
            if ((s = m.group(1)) != null) {
                // Paragraph ends, line breaks and centre ends become newlines, and any other tag
                // is dropped. These replacements contain no dollar sign or backslash, so they need
                // no quoting.
                String subst = switch (s) {
                    case "/p" -> "\n";    // new line for paragraph end markup
                    case "br/", "br" -> "\n"; // br only acceptable in xhtml as standalone markup
                    case "/center" -> "\n";
                    default -> "";
                };
                m.appendReplacement(buf1, subst);
            }
        }
        m.appendTail(buf1);
        Matcher m2 = htmlAmpEntity.matcher(buf1.toString());
        StringBuffer buf2 = new StringBuffer(buf1.length());
        while (m2.find()) {
            String s;
            if (((s = m2.group(1)) != null)) {
                s = switch (s) {
                    case "nbsp" -> " ";
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "amp" -> "&";
                    // A numeric reference becomes its character, so "&#65;" gives "A". An unknown
                    // named entity such as "&copy;" is written back unchanged. A number too large
                    // for an int makes parseInt throw, and one beyond the Unicode range makes
                    // toChars throw.
                    default -> {
                        var ss = s;
                        if (ss.charAt(0) == '#') {
                            ss = new String(Character.toChars(Integer.parseInt(ss.substring(1))));
                        } else {
                            ss = "&" + ss + ";";
                        }
                        yield ss;
                    }
                };
                // Decoded text can contain '$' or a backslash, for example from "&#36;", and
                // appendReplacement would otherwise read these as a group reference or an escape.
                m2.appendReplacement(buf2, Matcher.quoteReplacement(s));
            }
        }
        m2.appendTail(buf2);
        return buf2.toString();
    }

    /**
     * A fairly straightforward command line tokenizer.
     * Tokens are separated by whitespace; text within single or double quotes
     * stays in one token, and a backslash escapes the next character except
     * inside single quotes.
     * @param input a character sequence ordinarily taken as a command line (just one string)
     * @return a list of strings, one per token
     */
    public static List<String> tokenize(CharSequence input) {
        final List<String> tokens = new ArrayList<>();
        // backslash records that the previous character was an escaping backslash. quoting and
        // quoteChar track an open quote, and quoteChar is read only while quoting is true.
        boolean backslash = false;
        boolean quoting = false;
        char quoteChar = ' '; // init, ignored

        StringBuilder command = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            // An escaped character is kept literally, even if it is a quote, whitespace or another
            // backslash. A backslash at the very end of the input is dropped.
            if (backslash) {
                // don't even process quotes if backslash escaped
                command.append(c);
                backslash = false;
                continue;
            } else if (c == '\\') { // backslash, if not within single quotes, escape next character
                // Inside single quotes the backslash falls through and is appended as an ordinary
                // character.
                if (!quoting || !(quoteChar == '\'')) {
                    backslash = true;
                    continue;
                }
            }

            // Quote characters are never copied into the token, so quoted and unquoted text run
            // together: ab"c d" gives the single token abc d. A quote of the other kind inside an
            // open quote is an ordinary character.
            if (quoting && c == quoteChar) { // ending quote
                quoting = false;
            } else if (!quoting && (c == '\'' || c == '"')) { // starting quote
                quoting = true;
                quoteChar = c;
            }

            else if (!quoting && Character.isWhitespace(c)) {
                // Empty tokens are never added, so "" on its own produces no token, and a run of
                // whitespace ends the token only once.
                if (command.length() > 0) { // skip blanks and superfluous whitespace...
                    tokens.add(command.toString());
                    command = new StringBuilder();
                }
            } else {
                command.append(c);
            }
        }
        // Flushes the last token; the text of an unclosed quote stays in this token.
        if (command.length() > 0) {
            tokens.add(command.toString());
        }
        return tokens;
    }

    public static String join(Object[] parts, String delimeter) {
        // A null array returns null; otherwise this is the list form with nulls skipped.
        if (parts == null) return null;
        return join(Arrays.asList(parts), delimeter, false);
    }

    public static String join(List<?> parts, String delimeter) {
        return join(parts, delimeter, false);
    }

    /**
     * Joins the String.valueOf of each element with the delimiter. When keepIntermediateNulls is
     * false, every null is skipped and gets no delimiter: [null, "a", null, "b"] with "," gives
     * "a,b", while keeping nulls gives "null,a,null,b". A one-element list returns String.valueOf
     * of that element, so a lone null gives "null", while a list of two or more nulls alone gives
     * "".
     */
    public static String join(List<?> parts, String delimeter, boolean keepIntermediateNulls) {
        if (parts == null) return null;
        if (parts.size() == 0) return "";
        if (parts.size() == 1) return String.valueOf(parts.get(0));
        // step 1: discard leading nulls (ignore if testing for null is not allowed)
        final var buf = new StringBuffer();
        ListIterator<?> it;
        Object o;
        // Step 1 leaves the iterator just past the first written element, so step 2 puts the
        // delimiter before each later element and no leading delimiter appears.
        for (it = parts.listIterator(); it.hasNext();) {
            if ((o = it.next()) != null || keepIntermediateNulls) {
                buf.append(String.valueOf(o)); // found first non-null, or keeping nulls
                break;
            }
        }
        // step 2: write all remainder elements
        for (; it.hasNext();) {
            if ((o = it.next()) != null || keepIntermediateNulls) {
                buf.append(delimeter).append(String.valueOf(o));
            }
        }
        return buf.toString();
    }

    /**
     * Picks the largest binary unit in which the size exceeds 1 and prints one decimal place: 1536
     * gives "1.5 KiB". The tests are strict, so exactly 1024 gives "1024 bytes" and exactly
     * 1048576 gives "1024.0 KiB". Zero and negative sizes fall through to the bytes form, only 1
     * is singular, and the decimal separator follows the default locale.
     */
    public static String getByteSizeString(long sz) {
        double GiB = sz / 1073741824.0;
        if (GiB > 1) {
            return String.format("%.1f GiB",GiB);
        }
        double MiB = sz / 1048576.0;
        if (MiB > 1) {
            return String.format("%.1f MiB",MiB);
        }
        double KiB = sz / 1024.0;
        if (KiB > 1) {
            return String.format("%.1f KiB",KiB);
        }
        return String.format("%d %s", sz, sz == 1 ? "byte" : "bytes");
    }
}
