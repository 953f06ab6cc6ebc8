package mivelia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Various useful utility functions for dealing with KeyStores.
 *
 */
public class KeyStoreUtils
{
    /**
     * Create a Java KeyStore loaded and initialized from the passed Path.
     *
     * @param path
     * is the path of the keystore file.
     * @param passwd
     * is the password to unlock the keystore file.
     * @return
     * the initialized KeyStore
     * @throws IOException
     * if the file could not be opened for reading.
     * @throws GeneralSecurityException
     * if some problem occurred loading the KeyStore (may be a crypto issue
     * or file-format issue).
     */
    public static KeyStore openKeyStore(Path path, char[] passwd)
    throws IOException, GeneralSecurityException
    {
        try (InputStream is = Files.newInputStream(path))
        {
            // The format is fixed to PKCS12 whatever the file's extension.
            final KeyStore ret = KeyStore.getInstance("PKCS12");
            // A null password lets KeyStore.load skip the integrity check of the file.
            ret.load(is, passwd);
            return ret;
        }
    }

    /**
     * Create a Java KeyStore loaded and initialized from the passed File.
     *
     * @param file
     * is the keystore file.
     * @param passwd
     * is the password to unlock the keystore file.
     * @return
     * the initialized KeyStore
     * @throws IOException
     * if the file could not be opened for reading.
     * @throws GeneralSecurityException
     * if some problem occurred loading the KeyStore (may be a crypto issue
     * or file-format issue).
     */
    public static KeyStore openKeyStore(File file, char[] passwd)
    throws IOException, GeneralSecurityException
    {
        // Converts to a Path and delegates, so both overloads share one loading path.
        return openKeyStore(file.toPath(), passwd);
    }

    /**
     * Obtain a list of all aliases in the keystore.
     *
     * @param keystore
     * to get aliases for.
     * @return
     * all aliases in the keystore.
     * @throws GeneralSecurityException
     * if some problem occurs invoking more-or-less any implementation of
     * java.security.KeyStore
     */
    public static List<String> getAliases(KeyStore keystore)
    throws GeneralSecurityException
    {
        final List<String> al = new ArrayList<>();
        // Copies the aliases into a list so callers can go over them more than once.
        final Enumeration<String> iter = keystore.aliases();
        while (iter.hasMoreElements())
        {
            al.add(iter.nextElement());
        }
        return al;
    }
}
