package mivelia.util;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;

import org.slf4j.Logger;

/**
 * Reference to a password.
 *
 * This is the class by which EncryptionWizard passes passwords around.  The
 * normal usage is a Pass object being fed into a Hut8 stretch bundle for
 * generation of an appropriate key.
 *
 * The stretch loops can be started early by calling startStretching(); they
 * run as jobs of the bundle's job manager, and getStretched[Compat]() blocks
 * until the requested result is available.
 *
 */
public abstract class Pass
{
    private static final Logger LOGGER = Log.getFor(Pass.class);

    private static final String ERR_NULL = "null passwords not allowed";
    private static final String ERR_EMPTY = "empty passwords not allowed";

    /**
     * Both factories reject null with NullPointerException and empty input with
     * IllegalArgumentException, so a created Pass is never empty.
     */
    public static Pass mkpass(String data)
    {
        if (Objects.requireNonNull(data, ERR_NULL).length() == 0)
        {
            throw new IllegalArgumentException(ERR_EMPTY);
        }
        return new StringPass(data);
    }

    public static Pass mkpass(char[] data)
    {
        if (Objects.requireNonNull(data, ERR_NULL).length == 0)
        {
            throw new IllegalArgumentException(ERR_EMPTY);
        }
        return new StringPass(data);
    }

    /**
     * Overwrite the given characters with zeros; null is ignored.
     */
    public static void zap(char[] chars)
    {
        if (chars == null)
        {
            return;
        }
        Arrays.fill(chars, '\0');
    }

    public abstract int length();
    public abstract char[] asCharArray();
    public abstract String asString();
    public abstract byte[] asByteArray();

    public static final Pass[] EMPTYARRAY = new Pass[0];

    private Job<SecretKey>[] stretching = null;
    private Job<SecretKey>[] stretching_compat33 = null; 
    private byte[][] saltForSanity = null;
    /**
     * Default used only until startStretching copies the bundle's count.
     */
    private int numberOfStretchIterations = 2048;

    public int getNumberOfStretchIterations()
    {
        return this.numberOfStretchIterations;
    }

    public boolean hasStartedStretching()
    {
        return this.stretching != null;
    }

    private SecretKey getStretchedAux(int index, boolean compat)
    throws InterruptedException, ExecutionException
    {
        if (this.stretching == null)
        {
            throw new IllegalStateException("This passphrase never started stretching!");
        }
        // The compat argument picks the main jobs when true and the compat33 jobs when false; the
        // latter is null unless the bundle had compat33 set.
        final Job<SecretKey>[] arr = compat ? this.stretching : this.stretching_compat33;
        SecretKey key = null;
        try
        {
            key = arr[index].get();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            throw e;
        }
        catch (ExecutionException e)
        {
            // Disambiguate from the normal ExecutionException that mostly
            // happens on crypto failures.
            final Throwable cause = e.getCause();
            if (cause instanceof InterruptedException)
            {
                LOGGER.error("This passphrase was interrupted before finishing stretching!", cause);
                throw (InterruptedException)cause;
            }
            else
            {
                LOGGER.error("This passphrase failed to finish stretching!", cause);
                throw e;
            }
        }
        return key;
    }

    /**
     * Obtain the resulting SecretKey from the stretch loops.
     *
     * Note that this will block on the calling thread until any remaining work
     * at that moment finishes.
     *
     * @param index
     * is the index of the round key being requested.
     * @return
     * the requested SecretKey used for encryption/decryption.
     * @throws InterruptedException
     * if the calling thread interrupted us before we cold update the key, or
     * if we were interrupted before the stretch loop had completed.
     * @throws ExecutionException
     * if any other crypto-related failure occurs in the creation of the key.
     * @throws IllegalStateException
     * if startStretching() was never called.
     */
    public SecretKey getStretched(int index)
    throws InterruptedException, ExecutionException
    {
        return getStretchedAux(index, true);
    }

    public SecretKey getStretchedCompat(int index)
    throws InterruptedException, ExecutionException
    {
        return getStretchedAux(index, false);
    }

    /**
     * Obtain the salt value being used for this Pass instance.
     *
     * @param index
     * is the index of the salt block being requested.
     * @return
     * the salt for this pass, as-is.
     */
    public byte[] getUsedSalt(int index)
    {
        // Throws NullPointerException before startStretching has been called.
        return this.saltForSanity[index];
    }

    /**
     * Ask the Pass instance to beginning looping its data through the hashes
     * in an attempt to preemptively stretch the password.
     *
     * This affects the SecretKey returned by getStretched[Compat]().
     *
     * This method will not do anything if called more than once.
     *
     * @param bundle may be a freshly-generated or newly-loaded StretchBundle
     *               associated with the wizard trying to encrypt stuff.
     */
    public void startStretching(Hut8.Hut4.StretchBundle bundle)
    {
        // Short tag for logging, taken from the low 16 bits of the hash code, so two instances can
        // share the same tag.
        final String idleadm = "p" + (this.hashCode() & 0xFFFF);
        if (this.stretching != null)
        {
            // Already triggered.
            LOGGER.warn("Passphrase code {} already triggered, ignoring new request.", idleadm);
            return;
        }

        final Hut8.Hut4.StretchBundle comp33bundle;
        if (bundle.compat33)
        {
            // The compat33 array exists only when the bundle asks for it; later reads of it must
            // check the same flag.
            this.stretching_compat33 = new Job[bundle.getSize()];
            comp33bundle = bundle.forCompat33();
        }
        else
        {
            comp33bundle = null;
        }

        this.numberOfStretchIterations = bundle.iterations;
        this.stretching = new Job[bundle.getSize()];
        // Empty slots passed to every stretch job by reference, so each job can fill in the salt
        // for its own index.
        this.saltForSanity = new byte[this.stretching.length][];
        final JobManager jm = bundle.jobManager;
        for (int i=0; i<this.stretching.length; i++)
        {
            final String idl = idleadm + "_s" + (i + 1);
            // The lambdas need a final copy, since the loop counter changes.
            final int aoi = i;  // capture as variable
            LOGGER.trace("Passphrase {} stretching /{}", idl, this.stretching.length);
            this.stretching[i] = jm.work("stretch_" + idl, task -> {
                    task.priority(1);
                    LOGGER.trace("Starting {} stretching ({})...", idl, numberOfStretchIterations);
                    final SecretKey sk = bundle.stretch(this, saltForSanity, aoi);
                    LOGGER.trace("Done with {} loop", idl);
                    return sk;
                 },
                 null);
            if (bundle.compat33)
            {
                this.stretching_compat33[i] = jm.work("stretchC_" + idl, task -> {
                        task.priority(1);
                        LOGGER.trace("Starting {} stretching ({})...", idl, comp33bundle.iterations);
                        final SecretKey sk = comp33bundle.stretch(this, saltForSanity, aoi);
                        LOGGER.trace("Done with {} loop", idl);
                        return sk;
                     },
                     null);
            }
        }
    }

    //======================================================================

    private static final class CharArrayPass extends Pass
    {
        private char[] data = null;

        private CharArrayPass(String data)
        {
            this.data = data.toCharArray();
        }

        private CharArrayPass(char[] data)
        {
            this.data = Arrays.copyOf(data, data.length);
        }

        private void cleanup()
        {
            Pass.zap(this.data);
            this.data = null;
        }

        private char[] characters()
        {
            if (this.data == null)
            {
                LOGGER.warn("Request for a cleared passphrase!  Claiming empty.");
                LOGGER.warn("Dumping stack", new Exception("for stack trace").fillInStackTrace());
                return new char[0];
            }
            return this.data;
        }

        @Override
        public int length()
        {
            return characters().length;
        }

        @Override
        public char[] asCharArray()
        {
            return characters();
        }

        @Override
        public String asString()
        {
            final String s = new String(characters());
            return s;
        }

        @Override
        public byte[] asByteArray()
        {
            final char[] chars = characters();
            final byte[] answer = new byte[chars.length];
            for (int i=0; i<chars.length; i++)
            {
                // Keeps only the low byte of each character, so anything beyond Latin-1 loses
                // information, unlike StringPass which uses UTF-8.
                answer[i] = (byte)(chars[i] & 0x00FF);
            }
            return answer;
        }

        @Override
        @Deprecated
        protected void finalize()
        throws Throwable
        {
            try
            {
                // Zeroes the characters before the object is collected, so copies handed out by
                // asCharArray are zeroed too.
                cleanup();
            }
            finally
            {
                super.finalize();
            }
        }
    }

    private static final class StringPass extends Pass
    {
        private final String data;

        private StringPass(String data)
        {
            this.data = data;
        }

        private StringPass(char[] data)
        {
            this.data = new String(data);
        }

        @Override
        public int length()
        {
            return data.length();
        }

        @Override
        public char[] asCharArray()
        {
            return data.toCharArray();
        }

        @Override
        public String asString()
        {
            return data;
        }

        @Override
        public byte[] asByteArray()
        {
            // UTF-8, so non-ASCII characters give more bytes than length() reports.
            return data.getBytes(StandardCharsets.UTF_8);
        }
    }
}
