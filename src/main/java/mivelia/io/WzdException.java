package mivelia.io;

import mivelia.Log;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Exceptions that pertain to processing I/O with WZD (~ "Encryption Wizard")
 * data packets, files, streams, etc., generally prevent continuing to deal
 * with that particular resource.
 */
public class WzdException extends IOException {
    private Object ancillary = null;

    public WzdException(String message) {
        super(message);
    }

    public WzdException(String message,
                            Throwable cause)
    {
        super(message,cause);
    }

    /**
     * Returns the ancillary data attached to this exception, if any.
     */
    public Object getAncillary() { return ancillary; }

    /**
     * Attach ancillary data to the exceptional condition.
     *
     */
    public WzdException setAncillary(Object a) {
        ancillary = a;
        // Returns this, so a caller can write throw new WzdException(m).setAncillary(x).
        return this;
    }

    /**
     * Returns true if (1) the passed-in Exception is a WzdException,
     * and (2) that exception has ancillary data, and (3) the ancillary
     * data is object-comparably equal to the provided object.
     *
     */
    public final static boolean compAncillary(Exception e, Object ort) {
        // A null ancillary never matches, even when ort is null. Otherwise the ancillary's own
        // equals decides.
        return ((e instanceof WzdException) &&
                (((WzdException)e).getAncillary() != null) &&
                (((WzdException)e).getAncillary().equals(ort)))
            ? true
            : false;
    }

    /**
     * Log throw:  send the exception, if any, to the given
     * logger, generate the message if any, and throw it.
     */
    final static WzdException LT(
        Logger log,
        final Throwable exc,
        final String msg,
        Object... varies)
        throws WzdException
    {
        String message = msg, librarian = "{WzdException.LT logging pre-throw, stack trace follows} ";
        // Formatting happens only when arguments are given, so a '%' in a message without
        // arguments stays literal.
        if (varies.length > 0)
            message = String.format(message, varies);

        if (log == null) {
            // With no logger given, this falls back to Log.mkfallback(true) and prefixes the
            // message to say so.
            log = Log.mkfallback(true);
            librarian = "{No log available! Trying stderr.}" + librarian;
        }

        if (exc != null) {
            // This overwrites exc's stack trace with LT's call site, discarding where exc was
            // first thrown. LT always throws, so callers may write throw LT(...).
            exc.fillInStackTrace();
            log.error(librarian+message,exc);
            throw new WzdException(message,exc);
        } else {
            log.error(librarian+message);
            throw new WzdException(message);
        }
    }
}
