package mivelia.util.task;

import java.util.concurrent.Callable;

/** Jobs enforces a primary context, and the rest are other groups.
 *  Should it be assumed that worker tasks can be shutdown by invoking
 *  primary.shutdownXX() ??
 */
public final class Jobs {
    /**
     * The primary group has no supervisor. Groups from newManager are also independent of it and
     * must be shut down separately.
     */
    private final static JobManager PRIMARY = new FlexJobManager("pri", null);
    public static JobManager primary() {
        return PRIMARY;
    }
    public static JobManager newManager(String groupName) { return new FlexJobManager(groupName, null); }
    /**
     * The name is looked up in the primary group only, as "pri:" plus the name.
     */
    public static <RetType> Job<RetType> lookup(String pathname, Class<RetType> cz) {
        return PRIMARY.lookup(pathname, cz);
    }
    public static <RetType> Job<RetType> prepare(final String myname, Callable<RetType> work, RetType defl) {
        return PRIMARY.prepare(myname, work, defl);
    }
    public static <RetType> Job<RetType> work(final String myname, JobManager.CallablePlus<RetType> work, RetType defl) {
        return PRIMARY.work(myname, work, defl);
    }
    public static <RetType> Job<RetType> work(JobManager.CallablePlus<RetType> work) {
        return PRIMARY.work(work);
    }
}
