package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/** A TSARFileOutputStream is an OutputStream that writes to a holding
 * file and moves the data into place when closed.
 *
 * <p>When <code>mknew</code> is called, it determines where the destination
 * file is and then creates a 'holding' file in the same directory.  All
 * data written to the stream is stored there until {@code
 * close} is successfully called, at which time the holding file is
 * moved to the destination pathname.
 *
 * <p>If the stream is still open when the object is finalized, the
 * finalizer tries to close it.  <i>However</i>, there are no guarantees
 * as to when the JVM will decide to run it.  If closing or renaming
 * fails, another rename attempt is registered for program exit.
 */
public class TSARFileOutputStream extends FilterOutputStream {
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO,TSARFileOutputStream.class);
    /**
     * Defaults to 256 * 1024 = 262144 bytes of buffering in front of the holding file, unless the
     * "io.holdbuf" parameter overrides it.
     */
    private static final int BUFSIZE =
        EncryptionWizard.getStaticParam(
            "io.holdbuf", "holding buffer size",
            256 * 1024
            );
    /* Debugging overrides, if debugging support is on.
     */
    private static final boolean ONEFILE_P, KEEP_P;
    static {
        // Debug value "single" writes straight to the destination and "keep" sets KEEP_P. "remove"
        // changes nothing but is still logged. Any other value is ignored without a log line.
        boolean o2 = false, k2 = false;
        final String VARNAME = "io.holdoutput";
        String mval = Constants.isDebugVal(VARNAME);
        if (mval != null && !mval.isEmpty()) {
            boolean overbool = false;
            switch (mval) {
            case "remove":
                overbool = true; break;
            case "keep":
                k2 = true; overbool = true; break;
            case "single":
                o2 = true; overbool = true; break;
            default:
                break;
            }
            if (overbool)
                LOG.info("Override holding output now '{}'", mval);
        }
        ONEFILE_P = o2; KEEP_P = k2;
    }

    /* State for close.  Start in "open" state.  When we're
     * closed, go to "close started" state.  Once we succeed
     * in renaming, go to "close finished" state.
     */
    private Path me, dest;
    private java.nio.channels.FileChannel dest_chan, holding_chan;
    /**
     * State only moves forward, OPEN to CLOSE_START to CLOSE_DONE, and close() acts only while it
     * is still OPEN.
     */
    private int state;
    private static final int OPEN = 0, CLOSE_START = 1, CLOSE_DONE = 2;

    /**
     * Creates a stream that writes to a holding file for {@code dest}.
     */
    public static OutputStream mknew(Path dest, boolean createdirs, Path... holding_fname)
        throws IOException
    {
        if (dest == null) {
            throw new NullPointerException(
                "TSAROutput mknew called with null destination");
        }
        // The destination is recorded before any check, so isCreatedByUs reports true even when
        // mknew later throws.
        OURS.add(dest);
        Path ddir = dest.getParent(); /* Can be null */

        if (createdirs &&
            ddir != null) {
            FileUtils.ensureDir(ddir);
        }

        // The holding file must sit beside the destination so the final step is a rename within
        // one directory. A path with no parent falls back to its root.
        if (ddir == null)
            ddir = dest.getRoot();

        // This returns a plain stream with no holding file, lock or probe. Closing it renames
        // nothing.
        if (ONEFILE_P) {
            /* Single-file debug mode:  don't hold anything, just
             * write directly to the destination.
             */
            LOG.trace("Opening stream for [non-]holding file '{}'", dest);
            return java.nio.file.Files.newOutputStream(dest);
        }

        Path hfile = FileUtils.randsibling(ddir, dest);
        LOG.trace("For destination file '{}', decided on holding pathname '{}'.", dest, hfile);
        // Optional out-parameter: when a non-empty array is passed, slot 0 receives the holding
        // file's bare name, not its full path.
        if (holding_fname != null &&
            holding_fname.length > 0) {
            holding_fname[0] = hfile.getFileName();
        }
        // Checking that an existing destination can be renamed
        try {
            if (Files.exists(dest)) {
                File df = dest.toFile();
                // Renaming an existing destination onto itself checks that a rename is possible
                // before anything is truncated. A failure is logged and rethrown.
                if (!df.renameTo(df)) {
                    throw new IOException("Error testing rename capabilities.");
                }
            }
        } catch (Exception e) {
            LOG.error(String.format("Error testing rename capabilities for destination file '%s', stack trace follows.", dest.toString()), e);
            throw e;
        }

        FileChannel dest_chan = null;
        try {
            // TRUNCATE_EXISTING empties an existing destination at once. From here until the
            // rename it holds only the probe text.
            dest_chan = FileChannel.open(dest,
                                              StandardOpenOption.WRITE,
                                              StandardOpenOption.TRUNCATE_EXISTING,
                                              StandardOpenOption.CREATE);
            FileUtils.sanePermissions(dest, false);
            /* Fail at once if another program holds a lock on the destination.
             */
            if (dest_chan.tryLock(0,2,false) == null) {
                try { dest_chan.close(); } catch (IOException ioe) {/*NOP*/}
                throw new IOException(String.format("Destination file '%s' is in use by another program!", dest.toString()));
            }
            { byte[] bp = ("""
This is a write capabilities probe.  If this file is still present, some
kind of error has prevented the temporary file from being renamed.  The
contents of the temporary file might still be found here:
"""+hfile.toString()+"\n").getBytes();
              // The probe names the holding file, so its data can still be found if the rename
              // never happens.
              dest_chan.write(ByteBuffer.wrap(bp));
            }
            dest_chan.position(0);
        }
        catch (Exception e) {
            if (e instanceof java.nio.channels.OverlappingFileLockException) {
                LOG.error("Error locking destination file '{}' because of another transformation with that output.", dest.toString());
            } else {
                LOG.error(String.format("Error preparing destination file '%s', stack trace follows.", dest.toString()), e);
            }
            if (dest_chan != null) {
                FileUtils.close_seriously(dest_chan);
            }
            throw e;
        }

        // If createNewFile returns false, a file already sits at the holding path. The destination
        // channel is closed and the destination keeps the probe text.
        if (hfile.toFile().createNewFile()) {

            FileUtils.sanePermissions(hfile, false);
            LOG.trace("Opening channel and stream for holding file '{}'", hfile);
            // CREATE is omitted because createNewFile has just made the file.
            FileChannel hf_chan = FileChannel.open(hfile,
                                                   StandardOpenOption.WRITE,
                                                   StandardOpenOption.TRUNCATE_EXISTING);
            return new TSARFileOutputStream(
                    hfile,
                    dest,
                    hf_chan,
                    dest_chan,
                    new BufferedOutputStream(
                            java.nio.channels.Channels.newOutputStream(hf_chan),
                            BUFSIZE) {
                            /* Zero the buffer once the stream is closed. */
                            @Override
                            public void close() throws IOException {
                                try {
                                    super.close();
                                } finally {
                                    // This runs in finally, so the buffered bytes are wiped from
                                    // memory even when the flush inside super.close() throws.
                                    Arrays.fill(this.buf, (byte)0);
                                }
                            }
                        }
            );
        }

        LOG.error("Could not create temporary file for holding '{}'.", hfile);
        dest_chan.close();
        throw new IOException("Holding file already exists, see log for details.");
    }

    @SuppressWarnings("serial")
    private static final Set<Path> OURS = new HashSet<Path>();

    /**
     * <p>Returns true if the passed-in path is in the set of Path objects
     * that were created by calls to <code>mknew()</code> during the process
     * lifetime.  Note that this does not depend on whether the file still
     * exists, only whether it was passed to <code>mknew()</code>.
     *
     * @param p destination path that might created by us
     * @return true if {@code p} was passed to {@code mknew} this process
     */
    public static boolean isCreatedByUs(Path p) {
        // Matching uses Path.equals with no normalisation, so a relative and an absolute spelling
        // of the same file do not match.
        return OURS.contains(p);
    }


    private TSARFileOutputStream(Path me,Path dest,
                                 FileChannel me_chan, FileChannel dest_chan,
                                 java.io.OutputStream my_stream) {
        super(my_stream);
        this.me = me;
        this.dest = dest;
        this.dest_chan = dest_chan;
        this.holding_chan = me_chan;
        this.state = OPEN;
    }

    /** Drops everything written so far; writing starts again at offset 0.
     */
    public void rewind() throws IOException {
        // Buffered bytes are flushed first, so that the truncation drops them too.
        out.flush();
        holding_chan.truncate(0);
    }

    /**
     * @throws IOException if it could not close and/or move the destination
     *  file.
     */
    @Override
    public void close() throws IOException {
        /* Only the first call does anything. */
        if (this.state > OPEN)
            return;

        IOException thrower = null;
        try {
            // Both channels are closed before the rename is attempted. If either close throws,
            // state stays OPEN, so a later close() repeats the whole sequence.
            FileUtils.close_seriously(dest_chan);
            FileUtils.close_seriously(out);
            this.state = CLOSE_START;

            if (FileUtils.rename_seriously(me,dest)) {
                LOG.trace("moved {} -> {}", me, dest);
                this.state = CLOSE_DONE;
            } else {
                throw new IOException("Rename of holding file to destination did not succeed.");
            }

        } catch (Throwable t) {
            // Any Throwable, Errors included, becomes a TSARException. The finally block wraps it
            // again, so callers catch a plain IOException whose cause is the TSARException.
            thrower = failure(t);
        } finally {

            if (thrower != null) {
                throw new IOException(thrower);
            }
        }
    }

    private IOException failure(final Throwable t) {
        LOG.error(
            "Failure during closure and rename of holding file '{}' to destination file '{}', details '{}'.  Another attempt will be made at program exit, and the holding file will be {}.",
            me,
            dest,
            Log.d(t),
            KEEP_P ? "left behind on failure" : "removed if possible"
            );
        // Retry is decided now. Once CLOSE_DONE is reached, the exit hook just returns 0.
        final boolean retry = this.state != CLOSE_DONE;
        Path[] renamePair = new Path[2];
        renamePair[0]=me;
        renamePair[1]=dest;
        // The exit hook returns 0 on success. On failure it prints the paths and cause to the
        // stream it is given and returns 1.
        SysUtils.registerCleanup(
            String.format("TSAR_FOS fallback removal[%s]", me.toString()),
            new SysUtils.CleanupCallback() {
                @Override public Integer cleanup(java.io.PrintStream out) {
                    boolean rval = true;
                    Throwable crp = null;
                    if (retry) {
                        try {
                            rval = FileUtils.rename_seriously(renamePair[0], renamePair[1]);
                        } catch (Throwable t) {
                            rval = false;
                            crp = t;
                        }
                    }
                    if (rval) {
                        return 0;
                    }
                    java.io.PrintStream paniconia = out;
                    paniconia.format(
                        "Failed to rename '%s' to '%s':  %s\n",
                        renamePair[0].toString(),
                        renamePair[1].toString(),
                        crp == null ? "unknown error" : Log.d(crp));
                    return 1;
                }
            });
        return new TSARException("Could not close and rename holding file; will try again at exit.  Details in the log.", t);
    }

    @Override
    protected void finalize() throws Throwable {
        switch(this.state) {
        case OPEN:
            LOG.debug("Files still open when object finalized, trying to close...");
            // Any exception from close() escapes finalize, and the JVM ignores exceptions thrown
            // by finalizers.
            close();
            break;
        case CLOSE_START:
            // Only logged here. An exit retry exists only if failure() already ran.
            LOG.debug("Rename failed when object finalized...");
            break;
        case CLOSE_DONE:
        default:
            break;
        }
    }
}
