package mivelia.util.task;

import mivelia.Constants;

import java.util.concurrent.Future;

/** Extension of the Future.
 *
 */
public interface Job<RetType> extends Future<RetType> {
    /**
     * Name unique within the group. getIdent is "group:name", the process-wide key.
     */
    String getName();
    String getIdent();
    /**
     * UNKNOWN until the task finishes.
     */
    Constants.LocalStatus status();

    /**
     * Kick-off job, this is a non-blocking call.
     * Calling it again while the job is running
     * throws an exception and logs a failure error.
     * @throws IllegalStateException if the job is already running.
     * @see mivelia.wizard.EncryptionWizard#logFailure(String, Throwable)
     */
    void go() throws IllegalStateException;

    /**
     * <p>Get the completed result value, nothrow style.</p>
     * <p>If the thread blows up, a fallback default is returned instead of the result.</p>
     * @return the default value if exception propagated, or the value of this task assuming all is copacetic.
     */
    RetType getNT();

}
