package mivelia.io;

import mivelia.Log;
import mivelia.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.MatchResult;

import org.slf4j.Logger;

/**
 * Container for user metadata included with a wizfile. Metadata values are unconstrained
 * {@code string}s.
 */
public class WzdMeta {

    private static final Logger LOGGER = Log.getFor(Log.Cat.WZDIO, WzdMeta.class);

    private DataIO _dataWriter;

    Map<UserMeta,String> _metadata;


    /**
     * Constructor for internal use. It assumes the caller can be trusted; data integrity is not
     * explicitly checked.
     *
     * @param metadata {@code Map} of metadata key/value pairs
     */
    protected WzdMeta(Map<UserMeta,String> metadata) {
        _metadata = metadata;
    }

    /**
     * Constructor that parses a byte array from a {@code WzdInputFile}. Unknown codes are skipped;
     * if the data cannot be read, a warning is logged and the entries read so far are kept.
     *
     * @param buf byte array read from the wizfile
     */
    public WzdMeta(byte[] buf) {
        _metadata = new EnumMap<>(UserMeta.class);

        DataIO reader = new DataIO(LOGGER);
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);

        try {
            // Each entry is a one-byte code, then an unsigned two-byte length, then that many
            // UTF-8 bytes. Reading stops at the END code (0xff). A stream that ends before END
            // raises IOException, and the catch below keeps every entry read up to that point.
            byte code = reader.readByte(bis);
            while (code != UserMeta.END.code) {
                UserMeta meta = UserMeta.id(code);
                // The value is read even when the code is unknown, so the stream stays aligned on
                // the next entry's code byte.
                String value = readEntry(reader, bis);

                if (meta == UserMeta.UNKNOWN) {
                    // UNKNOWN (0x00) is skipped here too, so a zero code byte never reaches the
                    // map.
                    LOGGER.warn("Unrecognized metadata code '{}', skipping!", code);
                } else {
                    // A repeated code overwrites the earlier value, so the last occurrence wins.
                    _metadata.put(meta, value);
                }
                code = reader.readByte(bis);
            }
        } catch (IOException e) {
            LOGGER.warn("WzdMeta caught!", e);
        }

    }

    /**
     * Create a metadata object from label/value pairs. Unrecognized labels or an odd number of
     * remaining parameters (such as a dangling label) will cause an exception to be thrown. Pairs
     * with a {@code null} label or a {@code null} or empty value are skipped.
     *
     * @param label first metadata label
     * @param value first metadata value associated with {@code label}
     * @param args  any remaining label/value pairs
     */
    public WzdMeta(String label, String value, String... args) {
        // Checked before anything is stored, so a dangling label throws before any pair is read;
        // three extra args, for example, fail at once.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("mismatched metadata label/value pairs");
        }
        _metadata = new EnumMap<>(UserMeta.class);

        UserMeta key = null;

        // Null labels and null or empty values are skipped silently. Only unknown labels throw.
        if ((label != null) && (value != null) && !value.isEmpty()) {
            // label() matches by prefix, ignoring case, so "T" or "tit" both resolve to TITLE.
            key = UserMeta.label(label);
            if (key == UserMeta.UNKNOWN) {
                LOGGER.warn("Unrecognized metadata label '{}'!", label);
                throw new IllegalArgumentException("unrecognized metadata label in pairwise constructor");
            }
            _metadata.put(key, value);
        }

        for (int i = 0; i < args.length; i += 2) {
            label = args[i];
            value = args[i + 1];

            if ((label != null) && (value != null) && !value.isEmpty()) {
                key = UserMeta.label(label);
                if (key == UserMeta.UNKNOWN) {
                    LOGGER.warn("Unrecognized metadata label '{}'!", label);
                    throw new IllegalArgumentException("unrecognized metadata label in pairwise constructor");
                }
                _metadata.put(key, value);
            }
        }
    }

    public String get (Object meta)
    {
        UserMeta key = UserMeta.UNKNOWN;

        if(meta instanceof UserMeta)
        {
            key = (UserMeta) meta;
        }
        else if(meta instanceof String)
        {
            key = UserMeta.label((String) meta);
        }
        else if(meta instanceof Byte || meta instanceof Integer)
        {
            // A Byte or Integer is narrowed to a byte, so 257 maps to code 1 (TITLE), and 255 or
            // -1 maps to END.
            key = UserMeta.id(((Number) meta).byteValue());
        }

        // Hidden keys (UNKNOWN, END) and anything unrecognized always read as null.
        return key.visible ? _metadata.get(key) : null;
    }

    public int count() {
        return _metadata.size();
    }

    public Set<Map.Entry<UserMeta, String>> snapshot() {
        return Collections.unmodifiableSet(_metadata.entrySet());
    }

    /**
     * Length of this object, including EOR overhead.
     *
     * @return total byte length
     */
    public int length() {

        // length is 0 means no metadata was parsed, so stream is empty
        // length >0 requires room for EOR marker
        int len = (_metadata.size() > 0) ? 1 : 0;
        for (String cur : _metadata.values()) {
            // Per entry: 1 code byte, plus 2 length bytes, plus the UTF-8 byte count.
            // "Title"="abc" costs 6, and with the END byte the total is 7. This matches
            // toByteArray except with no entries, where toByteArray still writes the single END
            // byte while this returns 0.
            len += 1 + 2 + cur.getBytes(StandardCharsets.UTF_8).length;
        }

        return len;
    }

    /**
     * Generate a byte array for this object for writing to a wizfile's payload.
     *
     * @return the byte array representation
     * @throws IOException if any unexpected {@code IOExceptions}s occur
     */
    public byte[] toByteArray() throws IOException {

        if (_dataWriter == null) {
            _dataWriter = new DataIO(LOGGER);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (UserMeta cur : _metadata.keySet()) {
            String value = _metadata.get(cur);
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // writeShort keeps only the low 16 bits of the length, so a value over 65535 UTF-8
            // bytes gets a header that disagrees with the data written after it.
            writeEntry(bos, cur.code, bytes);
        }

        // The END marker is required; the byte[] constructor reads until it sees this code.
        bos.write(UserMeta.END.code);

        return bos.toByteArray();
    }

    public void writeOut(FileUtils.NamedOpenFile f, String comments) {

        // try-with-resources closes the caller's writer even on success, so f cannot be written to
        // afterwards.
        try (PrintWriter w = f.writer) {

            Properties p = new Properties();
            for (UserMeta cur : _metadata.keySet()) {
                String value = _metadata.get(cur);

                // Only visible keys are written, under their labels, so newFromFile can map them
                // back.
                if (cur.visible && (value != null)) {
                    p.setProperty(cur.label, value);
                }
            }

            p.store(w, comments);
            // Properties.store writes its own line separators; this adds one more blank line at
            // the end.
            w.println(); // terminating newline

        } catch (IOException e) {
            LOGGER.error("Could not open {} for writing metadata:  {}", f, Log.d(e));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // EnumMap equality compares key/value pairs regardless of map type. hashCode is not
        // overridden, so equal objects may hash differently.
        return (obj instanceof WzdMeta) && _metadata.equals(((WzdMeta) obj)._metadata);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{");

        if (_metadata != null) {
            int rem = _metadata.size();
            for (UserMeta key : _metadata.keySet()) {
                buf.append(String.format("%s:<<%s>>", key.label, _metadata.get(key)));
                if (--rem > 0) {
                    buf.append(", ");
                }
            }
        }

        buf.append("}");

        return buf.toString();
    }

    /**
     * Read the string value out of the byte array; structure is an unsigned {@code short} for the
     * string value length, followed by the string data. Assumes the string is encoded using UTF-8.
     */
    private String readEntry(DataIO reader, InputStream is) throws IOException {
        int len = reader.readUnsignedShort(is);
        byte[] vbuf = new byte[len];
        reader.readBuf(is, vbuf);
        return new String(vbuf, StandardCharsets.UTF_8);
    }

    private void writeEntry(OutputStream os, int code, byte[] value) throws IOException {
        _dataWriter.writeByte(os, code);
        _dataWriter.writeShort(os, value.length);
        _dataWriter.writeBuf(os, value);
    }

    public static WzdMeta newFromMap(Map<WzdMeta.UserMeta, String> source) {

        boolean hasValue = false;
        WzdMeta.UserMeta meta = null;
        String value = null;
        for (Map.Entry<WzdMeta.UserMeta,String> cur : source.entrySet()) {
            meta = cur.getKey();
            value = cur.getValue();

            // A single hidden key rejects the whole map. Null values are not allowed here, since
            // isEmpty would throw.
            if(!meta.visible) {
                LOGGER.error("invalid metadata label '{}' passed from panel", meta.label);
                return null;
            }

            hasValue |= !value.isEmpty();
        }

        // At least one non-empty value is required. The source map is stored without copying, so
        // later changes to it show through.
        return hasValue ? new WzdMeta(source) : null;
    }

    public static WzdMeta newFromFile(Path path) {

        BufferedReader br;
        try {
            br = Files.newBufferedReader(path, Charset.defaultCharset());
        } catch (IOException e) {
            LOGGER.error("Could not open {} for reading metadata: {}", path, Log.d(e));
            return null;
        }

        boolean success = false;
        Properties p = new Properties();
        try {
            // Properties.load treats "=", ":" and whitespace as separators and handles escapes. If
            // it throws, the fallback below re-reads the file as plain lines.
            p.load(br);
            success = true;

        } catch (Exception e) {
            LOGGER.error("Error reading metadata from {}:  {}", path, Log.d(e));
        }

        if(!success) {

            // fall back to reading the file line by line as key=value pairs
            try {
                br.close();
                br = Files.newBufferedReader(path, Charset.defaultCharset());
                String line = br.readLine();
                while (line != null) {

                    // Lines with more than one "=" are dropped, because the split gives more than
                    // two parts. Keys are lower-cased, which label() accepts since it ignores
                    // case.
                    String[] kv = line.split("=");
                    if (kv != null && kv.length == 2 && kv[0].length() > 0 && kv[1].length() > 0) {
                        p.setProperty(kv[0].toLowerCase(), kv[1]);
                    }

                    line = br.readLine();
                }
            } catch (IOException e) {
                LOGGER.error("Fallback failed to parse metadata from file {}:  {}", path, Log.d(e));
                return null;
            }

            success = true;
        }

        try {
            br.close();
        } catch (IOException e) {
            // ignored
        }

        if(!success) {
            return null;
        }

        WzdMeta meta = new WzdMeta(new EnumMap<WzdMeta.UserMeta, String>(WzdMeta.UserMeta.class));

        boolean hasAttribute = false;
        for(String cur : p.stringPropertyNames()) {
            // Prefix matching means any property name that starts a label maps to it, for example
            // "auth" maps to AUTHOR. Two names resolving to one key leave whichever is iterated
            // last.
            UserMeta um = UserMeta.label(cur);
            if(!um.visible) {
                continue;
            }

            meta._metadata.put(um, p.getProperty(cur));
            hasAttribute = true;
        }
        if(!hasAttribute) {
            LOGGER.warn("File {} contained no known metadata descriptors", path);
            return null;
        }

        return meta;
    }

    /**
     * Parses and returns a metadata object from an expression string, if possible. Provides a
     * subset of the functionality of the pairwise constructor, supporting a useful subset of
     * metadata labels. Labels are represented by the first letter of their name. A colon
     * separates labels and values. Mapping of available labels is:
     * <table>
     * <caption>Metadata Codes</caption>
     * <tr>
     * <th>Code</th>
     * <th>Label</th>
     * </tr>
     * <tr>
     * <td>A</td>
     * <td>Author</td>
     * </tr>
     * <tr>
     * <td>C</td>
     * <td>Comments</td>
     * </tr>
     * <tr>
     * <td>K</td>
     * <td>Keywords</td>
     * </tr>
     * <tr>
     * <td>S</td>
     * <td>Subject</td>
     * </tr>
     * <tr>
     * <td>T</td>
     * <td>Title</td>
     * </tr>
     * </table>
     * <p>Metadata values are separated by semicolons {@code ;}, so values may not contain them. For example:
     * <center>{@code {T:Example;A:How To Use Labels;K:see also - "Metadata"}}</center></p>
     * Unknown labels are reported and skipped; if no valid values are found, returns
     * {@code null}.
     *
     * @param source metadata entries to include in file
     * @return A new object containing the parsed metadata, or {@code null} on error
     */
    public static WzdMeta newFromExpression(String source) {

        // catch the cases where the source is incomplete
        if ((source.charAt(0) != '{') || (source.charAt(source.length() - 1) != '}')) {
            // An empty source throws StringIndexOutOfBoundsException here instead of returning
            // null.
            return null;
        }

        // cut off the surrounding brackets
        source = source.substring(1, source.length() - 1);

        String[] data = new String[5];
        boolean hasData = false;

        try (Scanner s = new Scanner(source)) {
            // Each match is one letter, a colon, and then everything up to the next ';'. Text that
            // does not match is passed over by findInLine, so separators and stray characters are
            // ignored.
            while (s.findInLine("(\\w):([^;]+)") != null) {
                MatchResult r = s.match();
                char label = r.group(1).toUpperCase().charAt(0);
                String value = r.group(2).trim();

                switch (label) {
                    case 'T':
                        hasData = true;
                        data[0] = value;
                        break;

                    case 'A':
                        hasData = true;
                        data[1] = value;
                        break;

                    case 'S':
                        hasData = true;
                        data[2] = value;
                        break;

                    case 'K':
                        hasData = true;
                        data[3] = value;
                        break;

                    case 'C':
                        hasData = true;
                        data[4] = value;
                        break;

                    default:
                        System.err.println("Unknown metadata character '" + label + "', ignoring \"" + value + "\"");
                        break;
                }
            }
        } catch (IllegalStateException e) {
            System.err.println("no matches:  " + e.getMessage());
            return null;
        }

        // Unset slots are null, and the pairwise constructor skips null pairs, so only the labels
        // that were given get stored.
        return !hasData ? null : new WzdMeta("Title", data[0],
                "Author", data[1],
                "Subject", data[2],
                "Keywords", data[3],
                "Comments", data[4]
        );
    }

    public enum UserMeta {
        /**
         * UNKNOWN and END have null labels, which makes them invisible, and their label becomes
         * "". Because "" is a prefix of every string, label("") returns UNKNOWN, the first
         * constant.
         */
        UNKNOWN(0x00, ' ', null),  // null label ~ invisible
        TITLE(0x01, 'T', "Title"),
        AUTHOR(0x02, 'A', "Author"),
        SUBJECT(0x03, 'S', "Subject"),
        KEYWORDS(0x04, 'K', "Keywords"),
        COMMENTS(0x05, 'C', "Comments"),

        // reserved for end of record marker ~ not actually meta
        END(0xff, ' ', null);

        public final byte code;
        public final char key;
        public final String label;
        public final boolean visible;

        UserMeta(int code, char key, String label) {
            // The cast below keeps only the low byte, so END's 0xff is stored as -1. id() compares
            // bytes, so this still round-trips.
            assert (code <= 0xff) : "code override too large";

            this.visible = (label != null);
            this.label = visible ? label.trim() : "";
            this.key = key;

            // code is stored as a single byte
            this.code = (byte) code;
        }

        public static UserMeta id(byte code) {
            for (UserMeta cur : UserMeta.values()) {
                if (cur.code == code) {
                    return cur;
                }
            }
            return UNKNOWN;
        }

        public static UserMeta label(String label) {
            label = label.toLowerCase();
            for (UserMeta cur : UserMeta.values()) {
                // Declaration order matters. An empty or short prefix returns the first match, and
                // since every label starts with "", UNKNOWN matches any input first only when the
                // input is "".
                if (cur.label.toLowerCase().startsWith(label)) {
                    return cur;
                }
            }
            return UNKNOWN;
        }
    }
}
