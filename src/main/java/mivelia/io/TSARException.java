package mivelia.io;

import java.io.IOException;

/** <p>A subclass of IOException that has been specialized
 * for use by TSAR streams.
 *
 * <p>This subclass is just that:  it allows you to distinguish
 * TSAR errors from others, while implementing identically to IOException.
 */
public class TSARException extends IOException {
    private static final long serialVersionUID = 5963910660243693662L;

    /**
     * Only a message-and-cause constructor exists, so every TSAR error carries the failure that
     * triggered it.
     */
    public TSARException(String message, Throwable cause) {
        super(message, cause);
    }

}
