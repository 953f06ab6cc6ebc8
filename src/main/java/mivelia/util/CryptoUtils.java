package mivelia.util;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Picks the passphrase stretching strength for this machine.
 *
 * Passphrases are stretched with PBKDF2 over HMAC-SHA-256 into AES keys (see
 * {@link Hut8.Hut4#generatePbkdf2Key}); the iteration count is chosen so that one stretch takes
 * about {@link #TARGET_NANOS} with the active crypto provider, and is never below the legacy count.
 */
public final class CryptoUtils
{
    /**
     * Every message from this class goes through this logger, including the fallback warnings from
     * the benchmark.
     */
    private static final Logger LOGGER = Log.getFor(CryptoUtils.class);

    /** The iteration count used before any benchmark has run (text mode never runs one). */
    private static final int LEGACY_ITERATIONS = 2048;

    /** How long stretching one passphrase should take. */
    private static final long TARGET_NANOS = TimeUnit.MILLISECONDS.toNanos(100);

    /** A benchmark run must last at least this long for its timing to be trusted. */
    private static final long PROBE_NANOS = TimeUnit.MILLISECONDS.toNanos(25);

    /** Counts are rounded down to a multiple of this. */
    private static final int GRANULARITY = 1024;

    /**
     * Zero means no benchmark has finished yet. The field is volatile so a count set on one thread
     * is seen by readers on others.
     */
    private static volatile int recommended = 0;

    private CryptoUtils() { }

    /**
     * Times the key stretch of the active provider, doubling the iteration count until a run lasts
     * long enough to measure, and scales that count to the target time.  On failure the previous
     * recommendation stays.
     *
     * @return the recommended iteration count
     */
    public static int calculateRecommendedStretchIterations()
    {
        final Hut8.Hut4 keyUtils = Hut8.getActive().keyUtils();
        final char[] passphrase = "stretch benchmark".toCharArray();
        final byte[] salt = new byte[32];
        try
        {
            // This starts at half the legacy count so the first doubling times exactly 2048
            // iterations.
            int probe = LEGACY_ITERATIONS / 2;
            long elapsed;
            do
            {
                probe *= 2;
                final long start = System.nanoTime();
                // A null key means the provider cannot stretch this way. The earlier
                // recommendation is returned unchanged.
                if (keyUtils.generatePbkdf2Key(passphrase, salt, probe, 256, "SHA-256", "AES") == null)
                {
                    LOGGER.warn("Stretch benchmark impossible, keeping {} iterations", getRecommendedStretchIterations());
                    return getRecommendedStretchIterations();
                }
                elapsed = System.nanoTime() - start;
            } while (elapsed < PROBE_NANOS);

            // TARGET_NANOS is a long, so the product is computed in long and cannot overflow
            // before the clamp. For example, 4096 iterations taking 40 ms scale to 4096 * 100 / 40
            // = 10240.
            final long scaled = Math.min(Integer.MAX_VALUE, probe * TARGET_NANOS / elapsed);
            // This rounds down to a multiple of 1024 and never goes below 2048. For example, 2048
            // iterations in 30 ms scale to 6826, which is recorded as 6144.
            recommended = (int)Math.max(LEGACY_ITERATIONS, scaled / GRANULARITY * GRANULARITY);
            LOGGER.info("{} iterations took {} ms; recommending {} stretch iterations",
                probe, TimeUnit.NANOSECONDS.toMillis(elapsed), recommended);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            LOGGER.warn("Stretch benchmark interrupted, keeping {} iterations", getRecommendedStretchIterations());
        }
        catch (WzdException e)
        {
            LOGGER.warn("Stretch benchmark failed, keeping {} iterations:  {}", getRecommendedStretchIterations(), Log.d(e));
        }
        return getRecommendedStretchIterations();
    }

    /**
     * @return the count found by {@link #calculateRecommendedStretchIterations()}, or the legacy
     *     2048 when it never ran
     */
    public static int getRecommendedStretchIterations()
    {
        // The volatile field is read once so the test and the returned value agree.
        final int r = recommended;
        return (r > 0) ? r : LEGACY_ITERATIONS;
    }
}
