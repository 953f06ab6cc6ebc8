package mivelia.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A character string held in a char array that can be wiped, for text such as passphrases that
 * should not linger in memory the way an immutable String does.
 *
 * Instances order like Strings: char by char, a shorter prefix first.
 */
public final class CString implements Comparable<CString>, Iterable<Character>
{
    private final char[] chars;

    /**
     * Copies the given characters, so the caller may wipe its own array right away.
     */
    public CString(char[] source)
    {
        chars = Arrays.copyOf(source, source.length);
    }

    public int length()
    {
        return chars.length;
    }

    /**
     * The array held by this instance, not a copy: wiping it wipes this string.
     */
    public char[] directArray()
    {
        return chars;
    }

    /**
     * Overwrites the characters with zeros; the length stays the same.
     */
    public void erase()
    {
        // Copies made earlier by toLowerCase, and Characters already returned by the iterator, are
        // not wiped.
        Arrays.fill(chars, '\0');
    }

    /**
     * A new instance with every character lower-cased; the caller should erase it when done.
     */
    public CString toLowerCase()
    {
        // The constructor copies, so lower-casing never touches this string's own characters.
        final CString lower = new CString(chars);
        for (int i = 0; i < lower.chars.length; i++)
        {
            // Each char is lower-cased alone, with no locale; for example 'Ä' becomes 'ä'.
            lower.chars[i] = Character.toLowerCase(lower.chars[i]);
        }
        return lower;
    }

    @Override
    public int compareTo(CString other)
    {
        // Chars are compared by numeric value, so "ab" comes before "abc" and "abc" before "b"; a
        // null other throws.
        return Arrays.compare(chars, other.chars);
    }

    @Override
    public Iterator<Character> iterator()
    {
        return new Iterator<Character>()
        {
            private int next = 0;

            @Override
            public boolean hasNext()
            {
                // The iterator reads the live array, so an erase during iteration yields zeros.
                return next < chars.length;
            }

            @Override
            public Character next()
            {
                if (next >= chars.length)
                {
                    throw new NoSuchElementException();
                }
                // Each char is boxed into a Character, which cannot be wiped afterwards.
                return chars[next++];
            }
        };
    }
}
