package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.function.Function;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * SwingWorker for accumulating the files.
 */
public class AddFileSW extends SwingWorker<Integer, EWFile> {

    private static final String ERRMSGF_NONEXIST_UNREADABLE = "Skipped '%s' because it was unreadable or did not exist.";
    private static final String ERRMSGF_NOPERMISSION        = "File '%s' was skipped because you do not have permission to use it.";

    private static final Logger LOGGER = Log.getFor(AddFileSW.class);

    private final Path[]                    baseFileList;
    private final Function<Path, EWFile>    creationFunc;
    private final DoubleAdder               progress_accum;
    private final Collection<EWFile>        fileListModel;
    private double                          percent_step;
    private boolean                         counting;
    private List<String>                    error_messages;

    /**
     * Turns each non-null entry of toExpand into an absolute path under the user base directory;
     * null entries are skipped and leave trailing null slots in baseFileList, since the array is
     * sized by the full collection.
     */
    public AddFileSW(Collection<EWFile> fileListModel, Function<Path, EWFile> creationFunc, Collection<File> toExpand) {
        LOGGER.trace("AddFile on model of size {} for list of size {}", fileListModel.size(), toExpand.size());
        baseFileList = new Path[toExpand.size()];
        {
            int i = 0;
            for(File f: toExpand) {
                if(f == null)
                    continue;
                baseFileList[i++] = SysUtils.getUserBaseDir().resolve(f.toPath());
            }
        }
        counting = true;
        this.creationFunc = creationFunc;
        this.fileListModel = fileListModel;
        error_messages = new ArrayList<>(20);
        progress_accum = new DoubleAdder();
    }

    /**
     * Messages are only collected here; callers read them through getErrors once the worker
     * finishes.
     */
    private void error(String msg, Object... args) {
        error_messages.add(String.format(msg, args));
    }
    public List<String> getErrors() {
        return error_messages;
    }

    @Override
    protected void process(List<EWFile> chunks) {
        // While paths are still being counted, publish is called with no values, so chunks may be
        // empty; this only tells listeners that counting is still in progress.
        if(counting)
            firePropertyChange("path_add", null, this);
        else if(!chunks.isEmpty()) {
            // Runs on the event dispatch thread, so the model is only changed from there, never
            // from the background thread.
            fileListModel.addAll(chunks);
            // report the name of the last file added
            firePropertyChange("file_loading", null, chunks.get(chunks.size()-1).getDisplayedName());
        }
    }

    public void addPropertyChangeListener(String propname, PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(propname, listener);
    }
    public void removePropertyChangeListener(String propname, PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(propname, listener);
    }

    @Override
    protected Integer doInBackground() throws InterruptedException {
        // The thread comes from the SwingWorker pool, so its name is put back in finally to avoid
        // leaking "EW_AddFile" into later tasks.
        final Thread thread = Thread.currentThread();
        final String origname = thread.getName();
        try { // rename the thread
            thread.setName("EW_AddFile");
            return realDIB();
        } catch (InterruptedException iex) {
            LOGGER.warn("Cancelled!");
            thread.interrupt(); // restore the interrupt status
            throw iex;
        } finally { // restore the thread
            thread.setName(origname);
        }
    }

    /**
     * Every path adds one step to the total, whether it is published or skipped, so progress still
     * reaches about 100 when some files fail.
     */
    private void maybeAddPath(String prefix, EWFile newF) throws InterruptedException {
        progress_accum.add(percent_step);
        final double progress = progress_accum.sum();
        if(newF.is()) {
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("Adding [{}] '{}', {} -> {}", prefix, newF.getStoredName(), getProgress(), progress);
            // only send to the model if readable
            publish(newF);
        } else {
            LOGGER.error("Add [{}] failed for '{}' (possible permissions error?), status {}, skipping", prefix, newF, newF.getStatusCode());
            error(ERRMSGF_NONEXIST_UNREADABLE, newF);
        }
        // Rounding in the sum can push the total just past 100, and setProgress rejects values
        // above 100; with 3 files each step is 33.33..., and the guard keeps the final set from
        // going out of range.
        if(progress <= 100.0)
            setProgress((int)(progress));
    }

    private Integer realDIB() throws InterruptedException {
        LOGGER.info("Expanding paths {}", Arrays.deepToString(baseFileList));
        final Set<Path> amDir = new HashSet<>();
        final FileUtils.Expansion exp = FileUtils.expandTree((path, attrs, isTopLevel) -> {
            // notify listeners while paths are being counted
            publish();
            // Records non-top-level paths that have attributes; a base found in this set is then
            // treated as a directory tree rather than as a single file.
            if(!isTopLevel && attrs != null)
                amDir.add(path);
            return path;
        }, true, baseFileList);
        // report the files that could not be accessed
        for(Path nilink: exp.troublesome_files)
            error(ERRMSGF_NOPERMISSION, nilink);
        // count all files found
        int fileC = 0;
        for(List<Path> l: exp.lists)
            fileC += l.size();
        if(fileC == 0) {
            LOGGER.warn("No (readable) files were given, so nothing to add!");
            return 0;
        }
        // From here on, process adds published files to the model instead of only reporting
        // progress while counting.
        counting = false;
        firePropertyChange("path_count", null, fileC);
        LOGGER.info("Examining and adding {} file(s) to the list...", fileC);

        // don't create unless it'll be used
        Set<Path> roots = null;
        // roots is only needed when some base is a directory, and it is only read in that branch,
        // so it is never null where it is used.
        if(amDir.size() > 0)
            roots = FileUtils.roots();

        // Each file is worth an equal share of 100 percent; fileC is non-zero here because of the
        // early return above.
        percent_step = 100d / fileC;
        setProgress(0);
        // exp.lists is indexed in parallel with baseFileList, so list i belongs to base i.
        for(int listI = 0; listI < exp.lists.length; listI++) {
            Path  base;
            final List<Path> lst;
            base = baseFileList[listI];
            lst = exp.lists[listI];
            
            if(lst.size() < 1)
                LOGGER.warn("AddFile list #{}/{} is empty!  Skipping...", listI, exp.lists.length);
            else if(amDir.contains(base)) {
                if(!roots.contains(base)) {
                    // base is not a filesystem root, so resolve against its parent
                    // to keep the base's own name in the resulting relative names.
                    final Path p = base.getParent();
                    if(p != null)
                        base = p;
                    else { // null parent and not a root?
                        LOGGER.error("Base '{}' was not detected as a filesystem root, yet has no parent!", base);
                    }
                }
                EWFile.newResolvePathsAgainstBase(ea -> maybeAddPath("d", ea), base, lst);
            } else {
                // A non-directory base contributes exactly one path, its first entry.
                maybeAddPath("f", creationFunc.apply(lst.get(0)));
            }
        }
        LOGGER.info("Done adding file(s).");
        return fileC;
    }

    
}
