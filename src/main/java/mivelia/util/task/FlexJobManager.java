/*
 * Runs Callables on a per-group thread pool and wraps each in a Job whose status, result and
 * completion are tracked, with named jobs findable by a group-qualified name. Managers form a tree
 * through sameAsTheOldBoss and twoWeeksNotice, and each shutdown passes from a manager to its
 * subordinates before it waits on its own pool. All managers share static state: the pool factory
 * chosen by determineThreading, a map from "group:name" to weak references, a set of strong
 * references that keeps a named job reachable until 20 seconds after a get has waited out its
 * completion, and a cleanup thread that drops the names of collected jobs. A named job is built by
 * prepare, registered in workHelper, and scheduled at once or by its go(). Its FutureTask's done()
 * sets the final status and then releases a latch that every get waits on.
 */
package mivelia.util.task;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.PrefixedLogger;
import mivelia.wizard.EncryptionWizard;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;

public class FlexJobManager implements JobManager {

    private static Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "Job", FlexJobManager.class, "LOGGER");
    private static Logger LOGTASK = Log.getFor(Log.Cat.TASK, "Job", FlexJobManager.class, "LOGTASK");

    /**
     * Weak reference to a job that is enqueued on DEAD_QUEUE once the job is collected; it copies
     * the ident because the referent is gone by the time expunge reads it.
     */
    private static class Ref extends WeakReference<Object> {
        final String name;
        Ref(Job<?> j) {
            super(j, FlexJobManager.DEAD_QUEUE);
            this.name = j.getIdent();
        }
    }

    /**
     * Shared by every manager, so transient names and collision suffixes never repeat within the
     * process, e.g. "transient1", then "load2".
     */
    private static final AtomicInteger TRANSIENT_NUM = new AtomicInteger(1);
    /**
     * Receives each Ref whose job has been collected; drained by expunge.
     */
    private static final ReferenceQueue<Object> DEAD_QUEUE;
    /**
     * Keyed by "group:jobname" and shared by all managers, so the group name is the only
     * namespace; values are weak so the map alone does not keep a job alive.
     */
    private static final Map<String, Ref> MAP_N2R;
    /**
     * Strong references to registered jobs; without them a named job could be collected, and its
     * name dropped, before anyone fetched its result.
     */
    private static final Set<Job<?>> ACTIVE_NAMEDS;
    /**
     * Seconds a job stays in ACTIVE_NAMEDS after doGet has passed its wait.
     */
    private static final int ACTIVE_FORCED_LIFETIME = 20;

    private static final ScheduledExecutorService EXECUTOR_CLEANUP;

    /**
     * Filled once by determineThreading and then used by every constructor, so all managers share
     * one pool policy.
     */
    private static Function<String, ExecutorService> EXECUTOR_CREATOR = null;

    // ----------------------------------------------

    private final String groupName;
    /**
     * Null for top-level managers; otherwise the parent that gets twoWeeksNotice at shutdown.
     */
    private final JobManager supervisor;
    private final ExecutorService executor;
    /**
     * Created on the first sameAsTheOldBoss and set back to null by either shutdown.
     */
    private List<JobManager> subordinates;

    /*default*/ static void determineThreading() {
        // Default size is one less than the processor count but at least 5: 8 processors give 7, 2
        // processors give 5.
        final int availProcessors = Runtime.getRuntime().availableProcessors();
        int max = Math.max(5, availProcessors -1);
        boolean given = false;
        final String pri_override = System.getProperty("mivelia.job.num");
        // A numeric property replaces the default and selects a fixed pool; a non-numeric one is
        // logged and ignored, leaving the computed size and the dynamic pool.
        if (pri_override != null) {
            LOGGER.info("Possible override exec service count of '{}'...", pri_override);
            try {
                max = Integer.parseInt(pri_override, 10);
                given = true;
            } catch (NumberFormatException x) {
                ; // -- no problem, we'll default to something fixed or dynamic
            }
        }
        // Zero or negative sizes, e.g. the property "0", fall back to a single-thread executor.
        final int num =  max > 0? max: 1;
        if (num == 1) {
            EXECUTOR_CREATOR = name -> Executors.newSingleThreadExecutor(new TaskThreadFactory(name));
        } else if (given) {
            // -- Honor their preference for a bunch of threads without thinking much.
            EXECUTOR_CREATOR = name -> Executors.newFixedThreadPool(num, new TaskThreadFactory(name));
        } else {
            // Dynamic pool: num core threads, up to num+2 threads in all, extra threads retired
            // after 60 idle seconds.
            EXECUTOR_CREATOR = name -> {
                // ThreadPoolExecutor offers a task to the queue once its core threads exist;
                // because offer only succeeds when an idle worker is already waiting to take it, a
                // refused offer makes the pool start another thread up to num+2.
                LinkedTransferQueue<Runnable> queue = new LinkedTransferQueue<>() {
                    @Override
                    public boolean offer(Runnable r) {
                        // -- Try to enqueue job in an idle thread immediately, else allocate a new thread.
                        return tryTransfer(r);
                    }
                };
                ThreadPoolExecutor ex = new ThreadPoolExecutor(num, num+2,
                        60L, TimeUnit.SECONDS, queue, new TaskThreadFactory(name)) {
                    // Resets the worker to normal priority before each task, since a previous
                    // task's run() may have lowered it (transient jobs use MIN_PRIORITY).
                    @Override
                    protected void beforeExecute(Thread t, Runnable r) {
                        LOGTASK.trace("Restoring {} priority to normal", t.getName());
                        t.setPriority(Thread.NORM_PRIORITY);
                        super.beforeExecute(t, r);
                    }
                };
                // Reached once all num+2 threads are busy; put places the task in the queue so it
                // runs when a worker frees up instead of being rejected.
                ex.setRejectedExecutionHandler((r, executor) -> {
                    try {
                        LOGTASK.trace("Enqueuing {}", r);
                        // -- block for an idle worker, otherwise an InterruptedException
                        executor.getQueue().put(r);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so the submitting thread still sees the
                        // interruption; the task is then not queued.
                        Thread.currentThread().interrupt();
                    }
                });
                return ex;
            };
        }
        LOGTASK.trace("exec service with n={}:{} f={}", num, availProcessors, given);
    }

    private static class TaskThreadFactory implements ThreadFactory {
        private final String threadPrefix;
        private final AtomicInteger threadNum;
        public TaskThreadFactory(String groupName) {
            // Non-word characters are stripped, so "pri_io-x" gives prefix "EW_Task-pri_iox-" and
            // threads named "EW_Task-pri_iox-1", "-2" and so on.
            groupName = Objects.requireNonNull(groupName, "missing factory name").replaceAll("\\W+", "");
            this.threadPrefix = "EW_Task-"+ groupName +'-';
            this.threadNum = new AtomicInteger(1);
        }
        @Override
        public Thread newThread(Runnable r) {
            final String tname = threadPrefix + threadNum.getAndIncrement();
            final Thread t = new Thread(null, r, tname, 0);
            LOGTASK.trace("New exec service thread {}", tname);
            // Daemon workers do not keep the JVM alive after the main threads end.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            t.setUncaughtExceptionHandler(new EncryptionWizard.LogCatcher(tname, t.getUncaughtExceptionHandler()));
            return t;
        }
    }

    private static void expunge() {
        Ref junk;
        // Drains every collected Ref without blocking and removes its ident; poll returns null
        // once the queue is empty.
        while ((junk = (Ref) DEAD_QUEUE.poll()) != null) {
            LOGTASK.trace("removing '{}' from N2J mapping", junk.name);
            MAP_N2R.remove(junk.name);
            junk = null;
        }
    }

    static {
        LOGTASK.trace("setting up exec service");
        DEAD_QUEUE = new ReferenceQueue<>();
        MAP_N2R = new ConcurrentHashMap<>();
        ACTIVE_NAMEDS = Collections.synchronizedSet(new HashSet<>());
        EXECUTOR_CLEANUP = Executors.newScheduledThreadPool(1, new TaskThreadFactory("cleanup"));
        // Requests a collection first so that unreachable jobs are more likely to have been
        // enqueued before expunge drains them.
        Runnable cleanup = () -> { System.gc(); expunge(); };
        // Runs first after 35 seconds, then every 60 seconds, on the single cleanup thread.
        EXECUTOR_CLEANUP.scheduleAtFixedRate(cleanup, 35, 60, TimeUnit.SECONDS);
    }

    // --------< JobManager API Methods >---------------

    /*default*/ FlexJobManager(String groupName, JobManager supervisor) {
        // The pool policy is chosen on the first construction and then reused by every later
        // manager.
        if (EXECUTOR_CREATOR == null) {
            determineThreading();
        }
        this.groupName = groupName;
        this.supervisor = supervisor;
        this.executor = EXECUTOR_CREATOR.apply(this.groupName);
        this.subordinates = null;
        String etype = executor.getClass().getSimpleName();
        // The dynamic pool is an anonymous subclass, whose simple name is empty.
        if (etype.isEmpty()) {
            etype = "<normal path>";
        }
        LOGTASK.trace("exec service from {}", etype);
    }

    private void execute(Normal<?> task) {
        // After shutdown starts, execute does not schedule the task. Callers still get the Job, but
        // it is cancelled, so get() reports cancellation.
        if (isShuttingDown) {
            // Cancelling runs the FutureTask's done(), which sets status CANCEL and releases the
            // latch, so waiters on this job return instead of blocking.
            task._task.cancel(false);
            return; // task remains unscheduled
        }
        executor.execute(task._task);
        LOGGER.debug("Task '{}' enqueued", task._jobname);
    }

    /**
     * Transient jobs get MIN_PRIORITY and are neither put in MAP_N2R nor in ACTIVE_NAMEDS, so
     * lookup never finds them.
     */
    @Override
    public <RetType> Job<RetType> work(Callable<RetType> work) {
        // names require two-step return before calling go(), so no jobs are entered in the super-lookup
        Normal<RetType> rv = workHelper(
        		work, null, s -> "transient" + TRANSIENT_NUM.getAndIncrement(), Thread.MIN_PRIORITY, false);
        // Scheduled immediately; the caller never calls go() for these.
        execute(rv);
        return rv;
    }

    @Override
    public Job<Void> work(Runnable work) {
        // Adapts the Runnable to a Callable that returns null after running it.
        return work(Executors.callable(work, (Void)null));
    }

    @Override
    public <RetType> Job<RetType> work(String myname, Callable<RetType> work, RetType dfl) {
        // Prepared as a registered named job, then scheduled at once, so go() is not needed.
        Normal<RetType> rv = (Normal<RetType>) prepare(myname, work, dfl);
        execute(rv);
        return rv;
    }

    @Override
    public <RetType> Job<RetType> prepare(final String myname, Callable<RetType> work, RetType dfl) {
        // The namer's first call gets null and returns myname; if that name is taken in this
        // group, later calls append the shared counter, e.g. "load" then "load3".
        Normal<RetType> rv = workHelper(work, dfl,
                s -> (s == null)? myname : s + TRANSIENT_NUM.getAndIncrement(),
                Thread.NORM_PRIORITY, true);
        LOGGER.debug("Task '{}' prepared", rv.getName());
        return rv;
    }

    /**
     * Only jobs built with willRun set are registered; the Normal constructor has already picked a
     * name that lookup does not find in this group.
     */
    private <RetType> Normal<RetType> workHelper(Callable<RetType> work, RetType dfl,
                Function<String,String> namer, int pri, boolean willRun)
    {
        // Purges names of collected jobs before naming, so a name freed by collection can be
        // reused.
        expunge();
        Normal<RetType> job = new Normal<>(namer, work, dfl, pri);
        if (willRun) {
            String ident = job.getIdent();
            // Strong reference added before the weak one, so the job stays reachable until doGet
            // schedules its removal.
            ACTIVE_NAMEDS.add(job);
            Ref deep = new Ref(job);
            // put returns the old entry when one was still stored under this ident, e.g. a Ref
            // whose job was collected but not yet expunged.
            if (MAP_N2R.put(ident, deep) != null) {
                LOGGER.warn("A task in this group with name '{}' already existed!", job.getName());
            }
        }
        return job;
    }

    @Override
    @SuppressWarnings("unchecked") // cast for templated return type
    synchronized public <RetType> Job<RetType> lookup(String name, Class<RetType> cz) {
        expunge();
        // Names are qualified with this manager's group, so lookup("load") in group "pri" reads
        // "pri:load".
        Ref weak = MAP_N2R.get(groupName +':'+ name);
        if (weak == null) return null;
        Job<RetType> rv = null;
        try {
            // Null when the job has already been collected; cz fixes only the static type and is
            // not compared with the job's result type.
            rv = (Job<RetType>) weak.get();
        } catch (ClassCastException ccx) {
        }
        return rv;
    }

    /**
     * Set by whichever shutdown method runs first; both return at once on later calls, and execute
     * cancels new jobs from then on.
     */
    private volatile boolean isShuttingDown = false;

    @Override
    public void shutdownBlocking(int limit) {
        if (isShuttingDown) return;
        isShuttingDown = true;
        final boolean muzzleLog = LOGGER.getName().startsWith("Fallback");
        if (!muzzleLog) {
            LOGGER.info("Task manager '{}' shutting down.", groupName);
        }
        // Queued and running tasks still complete; only new submissions are refused.
        executor.shutdown(); // start process of refusing new tasks
        if (subordinates != null && !subordinates.isEmpty()) {
            if (!muzzleLog) {
                LOGGER.info("Task manager '{}' waiting on subordinate groups.", groupName);
            }
            // This stream serves solely as an efficient way to propagate shutdownBlocking() across supervised groups.
            // A copy is streamed since each subordinate removes itself via twoWeeksNotice().
            new ArrayList<>(subordinates).parallelStream().forEach(jm -> jm.shutdownBlocking(limit));
        }
        subordinates = null; // help w/ gc
        if (!muzzleLog) {
            LOGGER.info("Task manager '{}' waiting on incomplete tasks, if any.", groupName);
        }
        try {
            // Waits up to limit seconds, then interrupts running tasks and waits once more, so the
            // total can reach 2*limit: limit 10 warns after 20 seconds.
            if (!executor.awaitTermination(limit, TimeUnit.SECONDS)) {
                // force shutdown of the remaining tasks
                executor.shutdownNow();
                // wait once more
                if (!executor.awaitTermination(limit, TimeUnit.SECONDS)) {
                    LOGGER.warn("Task manager '{}' was still waiting after {} seconds!",
                            groupName, 2*limit);
                }
            }
        } catch (InterruptedException ix) {
            LOGGER.warn("Task manager didn't get to finish waiting.", ix);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            // Runs even after interruption, so the parent always drops this manager from its list.
            if (supervisor != null) {
                supervisor.twoWeeksNotice(this);
            }
        }
    }

    @Override
    public void shutdownNow() {
        if (isShuttingDown) return;
        isShuttingDown = true;
        final boolean muzzleLog = LOGGER.getName().startsWith("Fallback");
        if (subordinates != null && !subordinates.isEmpty()) {
            if (!muzzleLog) {
                LOGGER.info("Task manager '{}' halting subordinate groups.", groupName);
            }
            // A copy is streamed since each subordinate removes itself via twoWeeksNotice().
            new ArrayList<>(subordinates).parallelStream().forEach(JobManager::shutdownNow);
        }
        subordinates = null; // help w/ gc
        if (!muzzleLog) {
            LOGGER.info("Task manager '{}' halting incomplete tasks, if any.", groupName);
        }
        // Interrupts running tasks and stops queued ones from starting.
        executor.shutdownNow();
        if (supervisor != null) {
            supervisor.twoWeeksNotice(this);
        }
    }

    @Override
    synchronized public JobManager sameAsTheOldBoss(String tag) {
        // A null tag throws NullPointerException and an empty one IllegalArgumentException.
        if (Objects.requireNonNull(tag).isEmpty())
            throw new IllegalArgumentException("task group name must be non-empty");
        // The child's group is parent plus tag, e.g. "pri" and "io" give "pri_io", and it gets its
        // own pool.
        FlexJobManager subord = new FlexJobManager(groupName +'_'+ tag, FlexJobManager.this);
        if (subordinates == null) {
            subordinates = new ArrayList<>(4);
        }
        subordinates.add(subord);
        return subord;
    }

    @Override
    synchronized public void twoWeeksNotice(JobManager sub) {
        if (subordinates != null) {
            subordinates.remove(sub);
        }
    }

    // ------------------------------------------------

    class Normal<RetType> implements Job<RetType>
    {
        private final String _jobname;
        private final Logger _tasklog;
        private final RetType _nothrowDefault;
        private final FutureTask<RetType> _task;
        /**
         * Set when run() starts and cleared in done(); go() treats a non-null value as already
         * running.
         */
        private volatile Thread _runner;
        private volatile Constants.LocalStatus _status;
        /**
         * Released only at the end of done(), so a waiter sees the final status and restored
         * thread name, which FutureTask.get alone does not ensure.
         */
        private final CountDownLatch _doneFinished;

        private Normal(Function<String,String> namer, Callable<RetType> work, RetType dfl, int pri)
        {
            String uniq = null;
            // Retries with the namer until lookup in this group finds no live job under the
            // candidate name.
            do {
                uniq = namer.apply(uniq);
            } while (lookup(uniq, Object.class) != null);
            _jobname = uniq; // first group-wide job-name assignment
            // The prefix supplier reads the current status each time it is evaluated, so log lines
            // show the job's latest state.
            _tasklog = new PrefixedLogger(LOGTASK, () -> _jobname +'/'+ _status.toString());
            _nothrowDefault = dfl;
            _task = new FutureTask<>(work) {
                private String origThreadName;
                @Override
                public void run() {
                    _runner = Thread.currentThread();
                    Thread t = _runner;
                    // Applies the requested priority on the worker; beforeExecute in the dynamic
                    // pool restores normal priority for the next task.
                    if (t.getPriority() != pri) {
                        LOGTASK.trace("Setting {} priority to {}", _jobname, pri);
                        t.setPriority(pri);
                    }
                    // Saved so done() can give the worker back its name if the task renamed its
                    // thread.
                    origThreadName = t.getName();
                    LOGGER.debug("Task '{}' started", _jobname);
                    super.run();
                }
                @Override
                protected void done() {
                    try {
                        if (isCancelled()) {
                            setStatus(Constants.LocalStatus.CANCEL);
                        } else {
                            _tasklog.trace("testing collapse state...");
                            get();
                            setStatus(Constants.LocalStatus.OKAY);
                            _tasklog.trace("...task completed");
                        }
                    } catch (InterruptedException ix) {
                        _runner.interrupt();
                    } catch (ExecutionException exx) {
                        // The cause is logged but not rethrown; callers get it again from get() or
                        // a fallback from getNT().
                        setStatus(Constants.LocalStatus.ERRORSOFT);
                        Class<?> cz = exx.getCause().getClass();
                        String cn = cz.getSimpleName();
                        if (cn == null || cn.isEmpty()) cn = cz.getName();
                        _tasklog.trace("...future get() will report {}, trace follows", cn);
                        _tasklog.warn("task exception trace", exx.getCause());
                    } finally {
                        // no runner when cancelled before it ever started
                        Thread runner = _runner;
                        if (runner != null) {
                            runner.setName(origThreadName);
                        }
                        _runner = null;
                        LOGGER.debug("Task '{}' done, status {}", _jobname, status());
                        // Counted down last, after status and thread name are settled, so any
                        // thread blocked in doGet sees the final state.
                        _doneFinished.countDown();
                    }
                }
            };
            _runner = null;
            _status = Constants.LocalStatus.UNKNOWN;
            _doneFinished = new CountDownLatch(1);
        }

        @Override
        public String getName() {
            return _jobname;
        }

        @Override
        public String getIdent() {
            return groupName + ':' + _jobname;
        }

        private Constants.LocalStatus setStatus(Constants.LocalStatus rv) {
            _status = rv;
            return rv;
        }

        @Override
        public Constants.LocalStatus status() {
            return _status;
        }

        @Override
        public void go() {
            // _runner is null both before the task starts and after it finishes.
            if (_runner == null) {
                execute(this);
            } else {
                IllegalStateException notallowed = new IllegalStateException(
                        String.format("Task '%s' is already running!", _jobname));
                EncryptionWizard.logFailure("Attempt to start task twice!", notallowed);
                throw notallowed;
            }
        }

        @Override
        public boolean isCancelled() { return _task.isCancelled(); }

        @Override
        public boolean cancel(boolean ok) { return _task.cancel(ok); }

        @Override
        public boolean isDone() { return _task.isDone(); }

        @Override
        public final RetType getNT() {
            // Holds the default until doGet returns, so any caught exception resolves to dfl, e.g.
            // a task throwing IOException with dfl 0 yields 0.
            RetType rv = _nothrowDefault;
            try {
                _tasklog.trace("Job.getNT called");
                rv = doGet(false, 0);
            } catch (ExecutionException xx) {
                Throwable cx = xx.getCause();
                // Call this the /fail and swallow/ paradigm:
                LOGGER.error(String.format(
                        "Swallowing thrown task exception (%s) and resolving as fallback", Log.d(cx)), cx);
            } catch (InterruptedException | TimeoutException | CancellationException ix) {
                LOGGER.error(String.format(
                        "Swallowing task interruption/timeout/cancellation (%s) and resolving as fallback", Log.d(ix)), ix);
            }
            _tasklog.trace("Job.getNT returning");
            return rv;
        }

        @Override
        public RetType get() throws InterruptedException, ExecutionException, CancellationException {
            try {
                _tasklog.trace("Job.get called");
                return doGet(false, 0);
            } catch (TimeoutException tx) {
                // The untimed path of doGet never throws TimeoutException, so reaching this means
                // an internal inconsistency.
                throw new AssertionError("Timeout from Job during indefinite wait?", tx);
            }
        }

        @Override
        public RetType get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException
        {
            // Timeout converted to nanoseconds for the latch, e.g. 2 SECONDS becomes
            // 2,000,000,000.
            return doGet(true, unit.toNanos(timeout));
        }

        protected RetType doGet(boolean isTimed, long nanos)
                throws InterruptedException, ExecutionException, TimeoutException
        {
            RetType rv = null;
            try {
                _tasklog.trace("Job.doGet about to test/block for task completion");
                if (isTimed) {
                    // A timeout throws before the removal below is scheduled, so the job stays in
                    // ACTIVE_NAMEDS.
                    if (!_doneFinished.await(nanos, TimeUnit.NANOSECONDS)) {
                        throw new TimeoutException();
                    }
                } else {
                    _doneFinished.await();
                }
                _tasklog.trace("Job.doGet past test/block, about to fetch");
                // Each successful wait schedules removal of the strong reference 20 seconds later;
                // after that the job can be collected and expunge drops its name.
                EXECUTOR_CLEANUP.schedule(() -> {
                        ACTIVE_NAMEDS.remove(this);
                    },
                    ACTIVE_FORCED_LIFETIME, TimeUnit.SECONDS);
                // CancellationException from a cancelled task propagates from here unchanged.
                rv = _task.get(); // non-blocking, really
            } catch (ExecutionException xx) {
                setStatus(Constants.LocalStatus.ERRORSOFT);
                // If the task itself was interrupted, the caller's interrupt flag is set so the
                // interruption is not lost.
                if (xx.getCause() instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw xx;
            } catch (InterruptedException | TimeoutException ix) {
                throw ix;
            } finally {
                _tasklog.trace("Task '{}' fetch {}", _jobname, _status);
            }
            return rv;
        }

    }

}
