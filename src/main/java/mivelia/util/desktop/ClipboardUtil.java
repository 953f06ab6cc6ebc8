package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.IntConsumer;

import org.slf4j.Logger;

/**
 * Puts text on the clipboard and can overwrite it after a delay. Only one delayed clear, held in
 * ERASER, is pending at a time; a newer copy cancels the older one.
 */
public class ClipboardUtil implements ClipboardOwner {
	/**
	 * Counts down one tick per second on its own timer thread, then replaces the clipboard with
	 * the cleared message. Ticks report the seconds left, and the done callback gets the count
	 * left at cancel time.
	 */
	private static final class EraserTimerTask extends TimerTask {
		private int remaining;
		private Timer myTimer;
		private final StringSelection ss;
		private final ClipboardOwner nextOwner;
		private final IntConsumer tickFn;
		private final IntConsumer doneFn;

		public EraserTimerTask(int timeout, final String clearedMsg, final ClipboardOwner nextOwner, final IntConsumer tickListener, final IntConsumer doneListener) {
			remaining = timeout;
			myTimer = new Timer("EW Clipboard Thread");
			ss = new StringSelection(clearedMsg);
			this.nextOwner = nextOwner;
			// Null listeners become no-op consumers, so run and cancel never need null checks.
			tickFn = (tickListener != null ? tickListener : x -> {});
			doneFn = (doneListener != null ? doneListener : x -> {});
		}

		public void go() {
			// tick once per second
			myTimer.schedule(this, 1000L, 1000L);
		}

		@Override
		public void run() {
	    // ERASER is cleared by a newer copy or by lostOwnership, so a tick that still fires after
	    // that must not touch the clipboard.
	    if (ERASER == null) {
	      DBG.println("run's eraser is null, doing nothing");
	      return;
	    }
			// With a timeout of 3, ticks report 2 and 1, and the third tick overwrites; there is
			// no tick for 0.
			remaining--;
			if (remaining == 0) {
				DBG.println("eraser overwriting!");
				// ERASER is cleared before setContents, so a lostOwnership callback on the
				// previous owner does not also cancel this task.
				ERASER = null;
				CLIPBOARD.setContents(ss, nextOwner);
				cancel(); // so that future remaining notifications don't occur
			} else {
				tickFn.accept(remaining);
			}
		}

		@Override
		public boolean cancel() {
      DBG.println("task finished/cancel!");
			// The done callback runs on every cancel path: expiry, being overtaken, or
			// lostOwnership.
			boolean rv = super.cancel();
			myTimer.cancel();
			doneFn.accept(remaining);
			return rv;
		}

		public void overtaken() {
			cancel();
			// Purge drops the cancelled task from this task's own timer queue; each task creates
			// its own timer.
			myTimer.purge();
		}
	}

	private static final Logger LOGGER = Log.getFor(ClipboardUtil.class);
	private static final PrintStream DBG = Constants.toggledPrefixed("clipboard");

	/**
	 * Fixed once at class load; it is either the system clipboard or a private in-process one.
	 */
	private static final Clipboard CLIPBOARD;
  private static EraserTimerTask ERASER;

	static {
		Clipboard c;
		try {
			c = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (SecurityException e) {
			LOGGER.warn("Unable to use system clipboard (error was {}).  Using internal clipboard.", Log.d(e));
			c = new Clipboard("EncryptionWizard Sandbox Clipboard");
		}
		CLIPBOARD = c;
		assert CLIPBOARD != null : "how is CLIPBOARD still null?! investigate!";
	}

	/**
	 * Set only on the owner created for a copy with a positive timeout; lostOwnership uses it to
	 * tell whether that copy's clear is still the pending one.
	 */
	private TimerTask atTheTime = null;

	private ClipboardUtil() {
	}

	public static Clipboard getClipboard() {
		return CLIPBOARD;
	}

	/**
	 * @see #copySensitive(ClipboardOwner, Transferable)
	 */
  public static TimerTask copySensitive(final int timeout,
      final ClipboardOwner nextOwner, final String content,
      final IntConsumer tickListener, final IntConsumer doneListener) {
    return copySensitive(timeout, nextOwner, new StringSelection(content),
        tickListener, doneListener);
  }

	/**
	 * Copy sensitive data to the clipboard presuming a system default for the
	 * timeout (prefs value) and not invoking a notifyCallback.
	 *
	 * @param nextOwner
	 *            - if not absolutely needed, provide null and the
	 *            ClipboardUtil instance will try to detect the next owner
	 *            instead.
	 * @param contents
	 *            - what data to add
	 */
  public static TimerTask copySensitive(final ClipboardOwner nextOwner,
      final Transferable contents) {
    // The timeout comes from the clipboard clear delay preference; no tick or done listeners are
    // passed.
    return copySensitive(ConfigManager.getPreferences().get_clipboard_clear_delay().intValue(),
        nextOwner, contents, null, null);
  }

  /**
   * Copies the contents and, when timeout is positive, schedules a clear after that many seconds.
   * The return value is the pending clear task, or null when timeout is 0 or less.
   */
  public static TimerTask copySensitive(final int timeout,
      final ClipboardOwner nextOwner, final Transferable contents,
      final IntConsumer tickListener, final IntConsumer doneListener) {
		DBG.println("copying with overwrite delay " + timeout);

		// Cancel the earlier clear first, so its timer cannot wipe the new contents.
		if (ERASER != null) {
			// stomp!
			DBG.println("new copy canceling earlier scheduled clear");
			ERASER.overtaken();
			ERASER = null;
		}
		// If nextOwner is null, a ClipboardUtil instance becomes the owner so that
    // lostOwnership can tell whether the delay was > 0.

		ClipboardUtil dontPassDirect = new ClipboardUtil();
		// A caller-supplied owner gets the clipboard directly, so the lostOwnership check here
		// only runs when nextOwner is null.
		ClipboardOwner intermediateOwner = (nextOwner == null ? dontPassDirect : nextOwner);
		CLIPBOARD.setContents(contents, intermediateOwner);
		if (timeout > 0) {
			ERASER = new EraserTimerTask(timeout, String.format("[EW data cleared after %ds]", timeout),
					(nextOwner == null ? dontPassDirect : nextOwner), tickListener, doneListener); // does forced
			// copy too
			dontPassDirect.atTheTime = ERASER; // non-null only when a delayed clear was scheduled
			ERASER.go();
			DBG.println("scheduled!");
		}
		return ERASER;
	}

	@Override
	public void lostOwnership(Clipboard clip, Transferable contents) {
		// Someone else took the clipboard, so the delayed clear is dropped. Identity with ERASER
		// avoids cancelling a newer copy's clear.
		if (atTheTime != null) {
			DBG.println("lostOwnership triggered, and delay was nonzero");

			// we have a delay
			// so, does the TimerTask match up with the current eraser?
			if (atTheTime == ERASER) {
				DBG.println("lostOwnership canceling earlier scheduled clear");
				ERASER.cancel();
				ERASER = null;
			}
		}
	}
}
