/*
 * Declares how jobs are submitted, prepared, looked up and shut down, and how managers nest as
 * supervisors and subordinates. CallablePlus gives a task access to interrupt and priority helpers
 * by passing the task to itself, and the default overloads route it to the plain Callable methods.
 */
package mivelia.util.task;

import java.util.concurrent.Callable;

public interface JobManager {
    
    <RetType> Job<RetType> prepare(final String myname, Callable<RetType> work, RetType defl);

    @FunctionalInterface
    interface CallablePlus<T> extends Callable<T> {
        /**
         * Utility method for testing interruption; meant to encourage fine-grained testing.
         * @throws InterruptedException "noticed" that current thread was interrupted.
         */
        default void checkInterrupt() throws InterruptedException {
            // isInterrupted leaves the flag set, so later checks see it as well.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Task interrupted by external source");
            }
        }
        default void priority(int p) {
            Thread.currentThread().setPriority(p);
        }
        @Override
        default T call() throws Exception {
            // Lambdas implement the two-argument form and receive themselves, which lets them call
            // checkInterrupt and priority.
            return call(this);
        }
        T call(CallablePlus<T> m) throws Exception;
    }

    default <RetType> Job<RetType> prepare(final String myname, CallablePlus<RetType> work, RetType defl) {
        // The raw cast selects the Callable overload; without it this call would resolve to itself
        // and recurse.
        return prepare(myname, (Callable)work, defl);
    }

    /**
     * Accept a Job for work.
     * @return Job
     */
    <RetType> Job<RetType> work(Callable<RetType> work);

    default <RetType> Job<RetType> work(CallablePlus<RetType> work) {
        // Same raw cast as in prepare, to reach the Callable overload rather than this method.
        return work((Callable)work);
    }

    /**
     * Accept a Job for work.
     * @return Job
     */
    <RetType> Job<RetType> work(String myname, Callable<RetType> work, RetType defl);

    default <RetType> Job<RetType> work(String myname, CallablePlus<RetType> work, RetType defl) {
        return work(myname, (Callable)work, defl);
    }

    Job<Void> work(Runnable snippet);

    <RetType> Job<RetType> lookup(String name, Class<RetType> cz);

    void shutdownBlocking(int waitseconds);

    void shutdownNow();

    JobManager sameAsTheOldBoss(String groupName);

    void twoWeeksNotice(JobManager sub);
}
