package mivelia.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import mivelia.io.EWFile;

/**
 * Drives the main window in the test's own JVM, which must have a display (Xvfb) and
 * AFRL_EW_DATA in its environment (the failsafe configuration sets it).  The program is started
 * as Launch/EncryptionWizard start it; actions are run by their code in the "GuiMode"
 * ActionManager; dialogs are found by title among the showing windows.
 * The program ends the JVM with System.exit on quit, so tests must not quit it in-process.
 */
public final class GuiDriver {
	/** How long waits last, in milliseconds. */
	public static final long TIMEOUT = 60_000;

	private GuiDriver() {
	}

	/** The program's data folder (AFRL_EW_DATA). */
	public static Path dataDir() {
		final String d = System.getenv("AFRL_EW_DATA");
		if (d == null) {
			throw new IllegalStateException("AFRL_EW_DATA is not set for the test JVM");
		}
		return Paths.get(d);
	}

	/**
	 * Empties the data folder, starts the program with args, and waits until the main window shows
	 * and the initial inputs are listed (the list is no longer changing).  The program starts once
	 * per JVM: later calls (from other tests of the same class) only empty the list and add args
	 * as paths.
	 */
	public static GuiMode start(final String... args) throws Exception {
		// The data folder is emptied only before the first start in this JVM. Later starts keep
		// it.
		if (GuiMode.get() == null) {
			wipeData();
		}
		return startKeepingData(args);
	}

	/** Empties the data folder (the preferences and anything else the program keeps there). */
	public static void wipeData() throws IOException {
		final Path data = dataDir();
		if (Files.exists(data)) {
			try (Stream<Path> s = Files.walk(data)) {
				// Reverse order deletes children before their folders. The data folder itself
				// stays.
				for (final Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
					if (!p.equals(data)) {
						Files.delete(p);
					}
				}
			}
		}
		Files.createDirectories(data);
	}

	/** As start, keeping what the data folder holds (such as the preferences a child run saved). */
	public static GuiMode startKeepingData(final String... args) throws Exception {
		if (GuiMode.get() != null) {
			onEdt(() -> {
				final mivelia.ui.filelist.FileListModel m = (mivelia.ui.filelist.FileListModel) GuiMode.get().fileList.getModel();
				if (!m.isEmpty()) { // (clear() on an empty model fires a removal of 0 to -1)
					m.clear();
				}
				return null;
			});
			// Each arg is taken as a path to list, as at a first start.
			final Path[] paths = new Path[args.length];
			for (int i = 0; i < args.length; i++) {
				paths[i] = Paths.get(args[i]);
			}
			add(paths);
			return GuiMode.get();
		}
		Files.createDirectories(dataDir());
		// main runs on its own thread, so a main that blocks does not hold up the test. As a
		// daemon thread, it does not keep the JVM alive.
		final Thread t = new Thread(() -> EncryptionWizard.main(args), "GuiDriver start");
		t.setDaemon(true);
		t.start();
		// The main window showing is not enough: settle then waits for the initial inputs to stop
		// arriving.
		waitFor(() -> GuiMode.get() != null && GuiMode.getPrimaryFrame().isShowing(), "the main window");
		settle();
		return GuiMode.get();
	}

	/**
	 * Starts the program in a child JVM with the same display and data folder, where this class's
	 * main runs the steps (see main; end them with quit, which ends the child).  The child's
	 * output (and that of any program it starts) goes to the file out.
	 * @return the child's exit status
	 */
	public static int child(final Path out, final String steps, final String... args) throws Exception {
		// The child gets the same class path and receives its steps through the gui.steps
		// property.
		final List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dgui.steps=" + steps, "-cp", System.getProperty("java.class.path"), GuiDriver.class.getName()));
		cmd.addAll(List.of(args));
		// stderr is merged into the same file as stdout.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// A child still running after 120 seconds is killed, and its output goes into the failure.
		if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("child timed out:\n" + Files.readString(out));
		}
		return p.exitValue();
	}

	/**
	 * Child JVM entry: starts the program with args (keeping the data folder), then runs the
	 * steps of the system property gui.steps, separated by ';', each one of:
	 * CODE runs that action; TITLE&gt;TEXT clicks the button (check box, radio button) with that
	 * text in the window with that title; TITLE#N=TEXT types into its N-th text field;
	 * TITLE:=PATH picks the file in its file chooser.  An empty TITLE means the panel over the
	 * main window (the glass pane, where the wizards show).
	 */
	public static void main(final String[] args) throws Exception {
		startKeepingData(args);
		// An absent property splits into one empty step, which is skipped.
		for (final String step : System.getProperty("gui.steps", "").split(";")) {
			// ":=" is checked first, so a path containing '#' or '>' is taken whole.
			if (step.contains(":=")) {
				final String[] tp = step.split(":=", 2);
				chooseFiles(tp[0], Paths.get(tp[1]));
			} else if (step.matches("(?s)[^>]*#\\d+=.*")) {
				// The text is everything after the first '='. The index is the digits after the
				// last '#' of the part before it.
				final String[] tv = step.split("=", 2);
				final int hash = tv[0].lastIndexOf('#');
				type(stepWindow(tv[0].substring(0, hash)), JTextComponent.class, Integer.parseInt(tv[0].substring(hash + 1)), tv[1]);
			} else if (step.contains(">")) {
				final String[] tb = step.split(">", 2);
				click(stepWindow(tb[0]), tb[1]);
			} else if (!step.isEmpty()) {
				act(step);
			}
			// A 300 ms pause lets each step's effects start before the next step.
			Thread.sleep(300);
		}
	}

	private static Container stepWindow(final String title) throws Exception {
		// An empty title means the glass pane over the main window.
		return title.isEmpty() ? glass(Container.class) : dialog(title);
	}

	/** Waits until the event queue is drained and the list has stopped changing for a moment. */
	public static void settle() throws Exception {
		// -1 matches no size, so the first poll never counts. Three equal polls 150 ms apart mean
		// about 450 ms without change.
		int last = -1;
		for (int stable = 0; stable < 3;) {
			Thread.sleep(150);
			final int n = onEdt(() -> GuiMode.get().fileList.getModel().getSize());
			stable = (n == last) ? stable + 1 : 0;
			last = n;
		}
	}

	/** Runs the action with this code (as its menu item or button does), without waiting for it. */
	public static void act(final String code) {
		// invokeLater, because the action may open a modal dialog, and waiting for it would block
		// until the dialog closes.
		SwingUtilities.invokeLater(() -> ActionManager.<GuiMode>getManager("GuiMode").getAction(code)
				.actionPerformed(new java.awt.event.ActionEvent(GuiMode.getPrimaryFrame(), 0, code)));
	}

	/** Whether the action with this code is enabled now. */
	public static boolean enabled(final String code) throws Exception {
		return onEdt(() -> ActionManager.<GuiMode>getManager("GuiMode").getAction(code).isEnabled());
	}

	/** The entries of the main window's list, in their shown order. */
	public static List<EWFile> entries() throws Exception {
		return onEdt(() -> {
			final List<EWFile> l = new ArrayList<>();
			for (int i = 0; i < GuiMode.get().fileList.getModel().getSize(); i++) {
				l.add(GuiMode.get().fileList.getModel().getElementAt(i));
			}
			return l;
		});
	}

	/** The full paths of the list's entries, in their shown order. */
	public static List<Path> paths() throws Exception {
		final List<Path> l = new ArrayList<>();
		for (final EWFile f : entries()) {
			l.add(f.getFullPath());
		}
		return l;
	}

	/** Puts these files or folders on the list (as given INPUTs are), and waits for them. */
	public static void add(final Path... which) throws Exception {
		onEdt(() -> {
			final List<EWFile> l = new ArrayList<>();
			for (final Path p : which) {
				l.add(new EWFile(p));
			}
			((mivelia.ui.filelist.FileListModel) GuiMode.get().fileList.getModel()).addAll(l);
			return null;
		});
		settle();
	}

	/**
	 * Waits for a dialog with this title, clicks its button with this text, and waits for it to
	 * close; returns the dialog's texts (as describe gives them).
	 */
	public static String answer(final String title, final String button) throws Exception {
		final Window w = dialog(title);
		final String text = describe(w);
		click(w, button);
		// The texts were read before the click, while the dialog still showed them.
		waitFor(() -> !w.isShowing(), "the window '" + title + "' to close");
		return text;
	}

	/** Answers the report a transform ends with (titled as the main window) and returns its text. */
	public static String report() throws Exception {
		// The report has the main window's title. findWindow skips the main window, so only the
		// dialog matches.
		return answer("Encryption Wizard", "OK");
	}

	/** Selects the entries whose full path is one of these (none: clears the selection). */
	public static void select(final Path... which) throws Exception {
		onEdt(() -> {
			final List<Path> want = List.of(which);
			final List<Integer> idx = new ArrayList<>();
			for (int i = 0; i < GuiMode.get().fileList.getModel().getSize(); i++) {
				// Entries are matched by equal full path. Paths with no entry are ignored.
				if (want.contains(GuiMode.get().fileList.getModel().getElementAt(i).getFullPath())) {
					idx.add(i);
				}
			}
			// An empty array clears the selection.
			GuiMode.get().fileList.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
			return null;
		});
	}

	/** The full paths of the selected entries. */
	public static List<Path> selected() throws Exception {
		return onEdt(() -> {
			final List<Path> l = new ArrayList<>();
			for (final EWFile f : GuiMode.get().fileList.getSelectedValuesList()) {
				l.add(f.getFullPath());
			}
			return l;
		});
	}

	/** Waits for a showing dialog or frame whose title contains this text, and returns it. */
	public static Window dialog(final String title) throws Exception {
		final Window[] found = { null };
		// Holding the result in an array lets the lambda store what it found.
		waitFor(() -> (found[0] = findWindow(title)) != null, "a window titled '" + title + "'");
		Thread.sleep(200); // lets it finish laying out
		return found[0];
	}

	/** Waits for a showing window of this type (such as an untitled dialog), and returns it. */
	public static <T extends Window> T window(final Class<T> type) throws Exception {
		final Object[] found = { null };
		waitFor(() -> {
			for (final Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found[0] = w;
					return true;
				}
			}
			return false;
		}, "a showing " + type.getSimpleName());
		Thread.sleep(200);
		return type.cast(found[0]);
	}

	/** A showing window (other than the main one) whose title contains this text, or null. */
	public static Window findWindow(final String title) {
		try {
			return onEdt(() -> {
				for (final Window w : Window.getWindows()) {
					final String t = (w instanceof Dialog) ? ((Dialog) w).getTitle()
							: (w instanceof Frame) ? ((Frame) w).getTitle() : null;
					// Only showing windows count, and the main window never does.
					if (w.isShowing() && t != null && t.contains(title) && w != GuiMode.getPrimaryFrame()) {
						return w;
					}
				}
				return null;
			});
		} catch (Exception e) {
			// The checked exception is wrapped so that waitFor's BooleanSupplier can call this.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits until the main window's glass pane (where the wizards' panels show, such as the
	 * key chooser, the passphrase and file panels) is showing and is of this type, and returns it.
	 */
	public static <T extends Component> T glass(final Class<T> type) throws Exception {
		waitFor(() -> {
			final Component g = GuiMode.getPrimaryFrame().getGlassPane();
			return type.isInstance(g) && g.isShowing();
		}, "a " + type.getSimpleName() + " over the main window");
		Thread.sleep(200);
		return type.cast(GuiMode.getPrimaryFrame().getGlassPane());
	}

	/** Waits until no showing window other than the main one has this title. */
	public static void waitGone(final String title) throws Exception {
		waitFor(() -> findWindow(title) == null, "the window '" + title + "' to close");
	}

	/**
	 * The first showing component of this type under root (in depth-first order) whose text
	 * (button, label or text field text, HTML tags ignored) contains text; any text when null.
	 */
	public static <T extends Component> T find(final Container root, final Class<T> type, final String text)
			throws Exception {
		final List<T> all = findAll(root, type, text);
		// A failure lists every text under root, to show what was there instead.
		if (all.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + (text != null ? " with '" + text + "'" : "")
					+ " in " + root.getName() + " " + describe(root));
		}
		return all.get(0);
	}

	/** Every showing component of this type under root whose text contains text (any when null). */
	public static <T extends Component> List<T> findAll(final Container root, final Class<T> type, final String text)
			throws Exception {
		return onEdt(() -> {
			final List<T> l = new ArrayList<>();
			// Hidden components never count, so the indexes used by type() cover only showing
			// fields.
			collect(root, c -> type.isInstance(c) && c.isShowing() && (text == null || textOf(c).contains(text)), l, type);
			return l;
		});
	}

	private static <T> void collect(final Component c, final Predicate<Component> p, final List<T> out, final Class<T> type) {
		// Preorder, depth first, with root itself tested first.
		if (p.test(c)) {
			out.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (final Component k : ((Container) c).getComponents()) {
				collect(k, p, out, type);
			}
		}
	}

	/** The text a component shows, without HTML tags ("" if none). */
	public static String textOf(final Component c) {
		String t = null;
		if (c instanceof AbstractButton) {
			t = ((AbstractButton) c).getText();
		} else if (c instanceof JLabel) {
			t = ((JLabel) c).getText();
		} else if (c instanceof JTextComponent) {
			t = ((JTextComponent) c).getText();
		}
		// Tags are removed so that "<html>OK</html>" matches "OK". Components of other types give
		// "".
		return t == null ? "" : t.replaceAll("<[^>]*>", "");
	}

	/** All the texts shown under root, one per line, for failure messages and checks. */
	public static String describe(final Container root) throws Exception {
		final StringBuilder sb = new StringBuilder();
		for (final Component c : findAll(root, Component.class, null)) {
			final String t = textOf(c);
			if (!t.isEmpty()) {
				sb.append(c.getClass().getSimpleName()).append(": ").append(t).append('\n');
			}
		}
		return sb.toString();
	}

	/** Replaces the text of a field (password fields too). */
	public static void type(final JTextComponent field, final String text) throws Exception {
		onEdt(() -> {
			// The field takes focus before the text is set, as when a user types.
			field.requestFocusInWindow();
			field.setText(text);
			return null;
		});
	}

	/** Types into the index-th showing text field of this type under root. */
	public static <T extends JTextComponent> void type(final Container root, final Class<T> type, final int index,
			final String text) throws Exception {
		// Out-of-range indexes throw IndexOutOfBoundsException.
		type(findAll(root, type, null).get(index), text);
	}

	/** Clicks the first showing, enabled button under root whose text contains text, without waiting for it. */
	public static void click(final Container root, final String text) throws Exception {
		final AbstractButton[] b = { null };
		waitFor(() -> {
			// A failed search counts as "not yet", and the wait goes on.
			try {
				for (final AbstractButton x : findAll(root, AbstractButton.class, text)) {
					if (x.isEnabled()) {
						b[0] = x;
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}, "an enabled button '" + text + "'");
		// invokeLater, because doClick may open a modal dialog that would keep a waiting caller
		// blocked.
		SwingUtilities.invokeLater(b[0]::doClick);
	}

	/** Clicks this button, without waiting for what it does (which may open a modal dialog). */
	public static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Picks these files (several when the chooser allows) in the file chooser of the dialog with this title. */
	public static void chooseFiles(final String title, final Path... files) throws Exception {
		final javax.swing.JFileChooser fc = find(dialog(title), javax.swing.JFileChooser.class, null);
		onEdt(() -> {
			// A chooser allowing one file takes only the first path.
			if (fc.isMultiSelectionEnabled()) {
				fc.setSelectedFiles(Stream.of(files).map(Path::toFile).toArray(java.io.File[]::new));
			} else {
				fc.setSelectedFile(files[0].toFile());
			}
			return null;
		});
		// Approval runs later, since it may close the dialog and start work that opens another.
		SwingUtilities.invokeLater(fc::approveSelection);
	}

	/** Waits until cond holds (checked every 100 ms), failing after TIMEOUT. */
	public static void waitFor(final BooleanSupplier cond, final String what) throws InterruptedException {
		// cond runs on the calling thread, not the event thread, so conditions that touch Swing go
		// through onEdt themselves.
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; windows: " + windowTitles());
			}
			Thread.sleep(100);
		}
	}

	/** The titles of the showing windows. */
	public static List<String> windowTitles() {
		final List<String> l = new ArrayList<>();
		for (final Window w : Window.getWindows()) {
			if (w.isShowing()) {
				// Windows other than dialogs and frames show their toString.
				l.add(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : w.toString());
			}
		}
		return l;
	}

	/** Runs work on the event thread and returns its result. */
	public static <T> T onEdt(final Callable<T> work) throws Exception {
		// On the event thread, the work runs directly, because invokeAndWait there throws an
		// Error.
		if (SwingUtilities.isEventDispatchThread()) {
			return work.call();
		}
		final Object[] r = { null };
		final Exception[] x = { null };
		try {
			// Exceptions, unchecked ones too, are caught inside and rethrown as they are. Only
			// Errors arrive wrapped in InvocationTargetException.
			SwingUtilities.invokeAndWait(() -> {
				try {
					r[0] = work.call();
				} catch (Exception e) {
					x[0] = e;
				}
			});
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
		if (x[0] != null) {
			throw x[0];
		}
		@SuppressWarnings("unchecked")
		final T t = (T) r[0];
		return t;
	}

	/** Writes a file with this text, making its folder. */
	public static Path write(final Path file, final String text) throws IOException {
		// Missing parent folders are made first, so the paths in the tests may be nested.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}
}
