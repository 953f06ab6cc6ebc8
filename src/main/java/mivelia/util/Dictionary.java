package mivelia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Word list of common words and passphrases, used to flag weak passphrases.
 *
 * The list is read once from the bundled resource, one word per line; blank lines and lines
 * starting with '#' are skipped.
 */
public final class Dictionary
{
    private static final String RESOURCE = "res/dictionary.txt";

    /**
     * This is created lazily, guarded by the class lock that getDictionary holds.
     */
    private static Dictionary SINGLETON = null;

    private final List<CString> words;

    public static synchronized Dictionary getDictionary()
    {
        if (SINGLETON == null)
        {
            SINGLETON = new Dictionary();
        }
        return SINGLETON;
    }

    private Dictionary()
    {
        final List<CString> loaded = new ArrayList<>(4096);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(SysUtils.getEWStream(RESOURCE), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                // The line is trimmed first, so indented comments and whitespace-only lines are
                // skipped as well.
                if (line.isEmpty() || line.charAt(0) == '#')
                {
                    continue;
                }
                // Words are stored lower-cased, so a lookup must lower-case its key too.
                loaded.add(new CString(line.toCharArray()).toLowerCase());
            }
        }
        catch (IOException e)
        {
            // The constructor throws, so SINGLETON stays null and a later getDictionary call tries
            // to read the list again.
            throw new UncheckedIOException("cannot read " + RESOURCE, e);
        }
        // The list is sorted so callers can binary-search it. Duplicate lines are kept.
        Collections.sort(loaded);
        // The list is shared by every caller of the singleton, so it is read-only.
        words = Collections.unmodifiableList(loaded);
    }

    /**
     * The words, lower-cased and sorted in {@link CString} order, ready for a binary search.
     */
    public List<CString> getDictWords()
    {
        return words;
    }
}
