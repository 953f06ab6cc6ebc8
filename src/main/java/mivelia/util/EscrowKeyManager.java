package mivelia.util;

import mivelia.BuildConfig;
import mivelia.Log;
import mivelia.Self;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * Loads the escrow certificates named in the build configuration from this program's own JAR and
 * exposes their public keys, fingerprints and display identifiers; the outcome of loading is kept
 * as a Status.
 */
public class EscrowKeyManager
{
    private static final Logger LOGGER = Log.getFor(EscrowKeyManager.class);

    /**
     * Obtain the single allowed instance of this class.
     *
     * @return
     *   The single allowed instance of this class.
     */
    public static EscrowKeyManager getManager()
    {
        // Lazy creation with no synchronization, so two threads calling this at the same moment
        // may each build an instance.
        if (SINGLETON == null)
        {
            SINGLETON = new EscrowKeyManager();
        }
        return SINGLETON;
    }

    private static EscrowKeyManager SINGLETON = null;

    public static enum Status
    {
        UNSET,
        OKAY_NOKEYS,
        OKAY_KEYSLOADED,
        UNUSUAL,
        ERROR
        ;
    }

    private final Status loadstatus;
    private PublicKey[] keys = null;
    private String[] fingerprints = null;
    private String[] formattedIDs = null;

    private EscrowKeyManager()
    {
        if (BuildConfig.escrowKeyInfo == null)
        {
            LOGGER.info("Escrow keys disabled for this build.");
            this.keys = new PublicKey[0];
            this.loadstatus = Status.OKAY_NOKEYS;
        }
        else
        {
            final int keyInfoLen = BuildConfig.escrowKeyInfo.length;
            // The array must be triples plus one trailing element, so valid lengths are 4, 7, 10
            // and so on; a length of 1 would mean zero triples and is rejected.
            if (keyInfoLen < 4 || (keyInfoLen - 1) % 3 != 0)
            {
                LOGGER.error("Escrow key configuration garbled!  Keys disabled.");
                this.keys = new PublicKey[0];
                this.loadstatus = Status.ERROR;
            }
            else
            {
                // Stays UNSET only if the call below neither returns nor throws one of the caught
                // exceptions.
                Status stat = Status.UNSET;
                try
                {
                    stat = loadEscrowKeys(BuildConfig.escrowKeyInfo);
                }
                catch (GeneralSecurityException | IOException e)
                {
                    final String report = EncryptionWizard.dumpFailure(
                                            "Escrow key manager fails to initialize", e);
                    LOGGER.error(report, e);
                    stat = Status.ERROR;
                }
                this.loadstatus = stat;
            }
        }
    }

    public Status status()
    {
        return this.loadstatus;
    }

    /**
     * Get a combined array of the escrow keys loaded from this JAR's contents
     * followed by the public keys passed in by the caller.
     * @param keysToAdd
     * is a list of keys that the caller wants to ensure we use.  This may be
     * null or an empty array (zero keys).
     * @return
     * the joined list of both sets of keys.  If no escrow keys are usable, the
     * caller's keys are returned as-is; otherwise a new array is returned.
     */
    public PublicKey[] getPublicKeys(PublicKey... keysToAdd)
    {
        if (keysToAdd == null)
        {
            keysToAdd = new PublicKey[0];
        }
        // On ERROR the loaded keys are ignored entirely, even if some were stored before the
        // failure was found.
        if (this.keys == null || this.loadstatus == Status.ERROR)
        {
            return keysToAdd;
        }
        // Else, preserve this.keys.
        final int count = keysToAdd.length + this.keys.length;
        // The copy is padded with nulls up to count; the arraycopy below fills that tail, e.g. 2
        // escrow keys plus 3 caller keys gives slots 0-1 escrow and 2-4 caller.
        final PublicKey[] grub = Arrays.copyOf(this.keys, count);
        // Fill from where this.keys was ended.
        System.arraycopy(keysToAdd, 0,
                         grub, this.keys.length, keysToAdd.length);
        for (PublicKey key : grub)
        {
            // Only checked when assertions are enabled; a null passed by the caller inside
            // keysToAdd would trip this.
            assert key != null : "gathered pubkey array contains null element";
        }

        return grub;
    }


    public String[] getDisplayIdents()
    {
        if (this.formattedIDs == null)
        {
            return new String[0];
        }
        // Returns a copy so callers cannot alter the stored identifiers.
        final String[] grab = new String[this.formattedIDs.length];
        System.arraycopy(this.formattedIDs, 0, grab, 0, this.formattedIDs.length);
        return grab;
    }

    /**
     * Obtain the number of escrow keys loaded by this wizard.
     *
     * @return
     * the number of keys loaded by the wizard.
     */
    public int size()
    {
        // keys may still be null when loading stopped early, which counts as zero keys.
        return keys == null ? 0 : keys.length;
    }

    /**
     * Determine if any escrow keys have been loaded by this wizard.
     *
     * @return
     *   True if any escrow keys have been loaded, false otherwise.
     */
    public boolean containsKeys()
    {
        return size() > 0;
    }

    /**
     * Provide a summary string that briefly describes the escrow keys loaded
     * by the keymanager.  This should only be used when printing a string that
     * just needs to refer to the fact that escrow keys were followed.
     *
     * @return
     *   A string representing all loaded keys.
     */
    public String summaryIdent()
    {
        // Fingerprints are stored without duplicates, so two identical certificates count as one
        // here.
        if (this.fingerprints == null || this.fingerprints.length == 0)
        {
            return "EMPTY";
        }
        if (this.fingerprints.length == 1)
        {
            // Assumes every fingerprint is at least 8 characters long.
            return this.fingerprints[0].substring(0, 8);
        }
        return this.fingerprints.length + " keys";
    }

    //----------------------------------------------------------------------

    /**
     * Load any escrow keys bundled with the build.
     *
     * @param indexData
     *   Array of triples, each being: (filename, length, hash).  Entries of
     *   certificates that were found are cleared to null.
     * @throws IOException
     *   should something go wrong while checking key files.
     * @throws GeneralSecurityException
     *   should something go wrong regarding loading the keys
     */
    private Status loadEscrowKeys(Object[] indexData)
    throws IOException, GeneralSecurityException
    {
        // One-element arrays let sundry_checks report results back across calls; sus becomes true
        // if any certificate fails its date check, reportedDates keeps the long warning to a
        // single log line.
        final boolean[] sus = { false };
        final boolean[] reportedDates = { false };
        final JarFile buildJar = Self.getSourceProbe().jar;
        // Without a JAR to read from, no keys can be checked, so loading stops with UNUSUAL and
        // keys stays null.
        if (buildJar == null)
        {
            LOGGER.warn("Avoiding escrow keys");
            return Status.UNUSUAL;
        }

        // Entries are removed from this list as they are matched, so whatever remains after the
        // loop is an unexpected file.
        List<JarEntry> entries = Self.filterEntries("ESCROW/");
        {
            ListIterator<JarEntry> it = entries.listIterator();
            while (it.hasNext())
            {
                if (it.next().isDirectory())
                {
                    // Directories inside the ESCROW directory are not keys.
                    it.remove();
                }
            }
        }

        final String UNEXPECTED_FOOTER = "This should probably be reported as a configuration error to " +
                                         BuildConfig.contact + " and <" + "escrow-outreach@mail.example" + ">.";

        // The trailing element of indexData is not part of any triple, e.g. length 7 gives 2
        // certificates.
        final int expectedEscrowCount = (indexData.length - 1) / 3;
        final ArrayList<PublicKey> pubkeys = new ArrayList<>(expectedEscrowCount);
        final Set<String> fingerprints = new HashSet<>(expectedEscrowCount);
        final List<String> formattedIDs = new ArrayList<>(expectedEscrowCount);
        final CertUtils.CertLoader loader = CertUtils.loadCert();
        boolean reportDupes = false;
        boolean reportUnexpected = false;
        // Stops before the trailing element, so i only visits the first slot of each triple.
        for (int i = 0; i < indexData.length - 1; i += 3)
        {
            assert indexData[i] != null : "indexing succeeded but filename is null";
            assert indexData[i+1] != null : "indexing succeeded but filesize is null";
            assert indexData[i+2] != null : "indexing succeeded but file hash is null";
            final String certFilename = (String)indexData[i];
            final Integer filesize = (Integer)indexData[i+1];
            final String filehash = (String)indexData[i+2];

            X509Certificate x509 = null;
            for (JarEntry entry : entries)
            {
                String nom = entry.getName();
                // Matching is by the bare file name only, so two entries in different
                // subdirectories with the same name compete and only the first found is used.
                nom = nom.substring(nom.lastIndexOf('/') + 1);
                if (!nom.equals(certFilename))
                {
                    continue;
                }
                // loadCert returns null on a size or hash mismatch, which then falls through to
                // the missing-certificate error below.
                x509 = loadCert(loader, buildJar, entry, filesize, filehash);
                // Safe to remove during the for-each only because the loop breaks right after.
                entries.remove(entry);
                // Clears the triple only once the entry is found, as the method's javadoc promises
                // to callers.
                indexData[i+2] = indexData[i+1] = indexData[i] = null;
                break;
            }

            if (x509 == null)
            {
                LOGGER.error("Escrow certificate '{}' missing!", certFilename);
                // A single missing or mismatched certificate aborts loading; keys stored earlier
                // are not kept.
                return Status.ERROR;
            }

            final PublicKey pk = x509.getPublicKey();
            pubkeys.add(pk);
            sundry_checks(x509, certFilename, sus, reportedDates);

            final String fingerprint = CertUtils.createFingerprint(x509);
            // A duplicate is still added to pubkeys and formattedIDs; only the fingerprint set
            // drops it, so keys can outnumber fingerprints.
            final boolean dupe = !fingerprints.add(fingerprint);
            if (dupe)
            {
                final String report = "Escrow certificate '" + certFilename +
                                      "' loaded, but its fingerprint (" + fingerprint +
                                      ") was already seen by a previously-loaded escrow certificate.  " +
                                      UNEXPECTED_FOOTER;
                LOGGER.info(report);
                reportDupes = true;
            }

            final String formatted = StringUtils.wrapHTML(CertUtils.extractIssuer(x509).trim()) + fingerprint;
            formattedIDs.add(formatted);
        }

        for (JarEntry entry : entries)
        {
            // Unknown/unexpected entries.
            final String report = "An unexpected file ('" + entry.toString() +
                                  "') was found among the escrow keys.  If this was a certificate, it has NOT been loaded.  " +
                                  UNEXPECTED_FOOTER;
            LOGGER.info(report);
            reportUnexpected = true;
        }

        this.keys = pubkeys.toArray(new PublicKey[0]);
        this.fingerprints = fingerprints.toArray(new String[0]);
        this.formattedIDs = formattedIDs.toArray(new String[0]);

        // Any duplicate, stray file or out-of-date certificate downgrades the result to UNUSUAL,
        // but the keys are still in use.
        final boolean good = !(reportDupes | reportUnexpected | sus[0]);
        final Status result = good ? Status.OKAY_KEYSLOADED : Status.UNUSUAL;
        return result;
    }

    /**
     * Load a single certificate.
     *
     * The returned certificate is assured to match the size and hash as given.
     * On any kind of disagreement in loading, null is returned.
     *
     * @param loader
     * is the canonical loader to use.
     * @param buildJar
     * is the JAR file being loaded.
     * @param entry
     * is the JAR entry for the particular certificate being loaded.
     * @param filesize
     * indicates the expected size of the certificate file.
     * @param filehash
     * indicates the expected SHA-512 hash of the certificate file.
     * @return
     * the certificate matching the parameters if it matched, nor null if it
     * did not (for any reason).
     * @throws IOException
     * if a failure related to I/O or resource allocation occured.
     */
    private X509Certificate loadCert(CertUtils.CertLoader loader, JarFile buildJar, JarEntry entry,
                                     Integer filesize, String filehash)
    throws IOException
    {
        // Compares a long with an unboxed Integer; getSize() returns -1 when the JAR does not
        // record the size, which always fails here.
        if (entry.getSize() != filesize)
        {
            LOGGER.error("Size of certificate {} ({} bytes) does not match expected value!",
                         entry, filesize);
            return null;
        }
        final MessageDigest hasher = MessageDigestAlgorithm.getIfAvail(MessageDigestAlgorithm.SHA2_512);
        if (hasher == null)
        {
            LOGGER.error("Cannot create digest for SHA-512!");
            return null;
        }
        try
        {
            LOGGER.debug("Loading certificate from {}", entry);
            // The digest only covers the bytes the loader actually reads from the stream, so the
            // hash check below depends on it reading the whole entry.
            try (InputStream is = new DigestInputStream(buildJar.getInputStream(entry),
                                                        hasher))
            {
                final X509Certificate x509 = loader.from(is);
                // Lowercased so the comparison with the configured hash does not depend on the
                // case of the hex digits.
                final String realhash = StringUtils.toHexString(hasher.digest()).toLowerCase(Locale.ENGLISH);
                if (!realhash.equals(filehash))
                {
                    LOGGER.error("Certificate {} mismatched hashes!\nExpected:  {}\nActual:  {}",
                                 entry, filehash, realhash);
                    return null;
                }
                return x509;
            }
        }
        catch (GeneralSecurityException e)
        {
            LOGGER.error("Loading certificate from safe provider failed!  {}", Log.d(e));
            return null;
        }
    }

    /**
     * Perform the sundry checks for discouraged states of each certificate.
     *
     * @param x509 certificate to check
     * @param certFilename file name for reporting purposes
     * @param expired set to true if the validity-date check failed
     * @param reportStrong set to true once the date-range warning has been logged
     */
    private void sundry_checks(X509Certificate x509, String certFilename,
                               boolean[] expired, boolean[] reportStrong)
    {
        boolean failed = false;
        try
        {
            // Checks against the current clock; a failure here only warns and never rejects the
            // key.
            x509.checkValidity();
        }
        catch (CertificateExpiredException e)
        {
            failed = true;
            LOGGER.warn("Certificate '{}' has expired!", certFilename);
        }
        catch (CertificateNotYetValidException e)
        {
            failed = true;
            LOGGER.warn("Certificate '{}' is not yet valid!", certFilename);
        }

        if (failed && !reportStrong[0])
        {
            reportStrong[0] = true;
            LOGGER.warn("Keys outside their valid date ranges will still be used by Encryption Wizard, but you may experience difficulties using or managing such keys with other software.  For help, contact " +
                        BuildConfig.contact + " with a copy of this log.");
        }
        // OR-ing keeps a failure from an earlier certificate from being cleared by a later valid
        // one.
        expired[0] |= failed;
    }
}
