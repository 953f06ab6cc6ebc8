/*
 * The main window of the graphical mode: it builds the frame, the file list, the menus and the
 * button row on the event thread, then carries out each menu action over the list's selection, or
 * over the whole list when nothing is selected. startGUI creates the single instance and hands
 * back tasks for the caller to run later. Every change to the list or its selection goes through
 * updateActions, which enables or disables the registered actions. A transform asks its wizards
 * for keys and settings, runs a WzdTransformer in a SwingWorker inside runModal's secondary loop,
 * then adds the outputs to the list and reports. A stack of CursorWait objects, shared by all long
 * work, decides which cursor the frame shows.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.EWFile;
import mivelia.io.FileType;
import mivelia.io.WzdException;
import mivelia.io.WzdTransformer;
import mivelia.ui.FileInfoDialog;
import mivelia.ui.HelpDialog;
import mivelia.ui.UIU;
import mivelia.ui.bits.EEEncodeSW;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.FilePanel;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.bits.ProgressPanel;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.bits.WzdTransformationSW;
import mivelia.ui.filelist.AddFileSW;
import mivelia.ui.filelist.FastList;
import mivelia.ui.filelist.FileListCellRenderer;
import mivelia.ui.filelist.FileListModel;
import mivelia.ui.filelist.FileListTransferHandler;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.log.LogDialog;
import mivelia.ui.smartcard.SmartCardDialog;
import mivelia.ui.wizards.ArchivePanel;
import mivelia.ui.wizards.DecryptConfigWizard;
import mivelia.ui.wizards.EncryptConfigWizard;
import mivelia.util.CertUtils;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.Job;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.SecondaryLoop;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.slf4j.Logger;

/**
 * The main window: the list of files, the menus built from the actions GuiModeActions registers,
 * and the work behind each of those actions, handed on to the wizards, dialogs and transformer.
 * Actions work on the selected entries, or on the whole list when nothing is selected.
 */
public final class GuiMode {

	private static final Logger LOGGER = Log.getFor(GuiMode.class);

	/** Lists of more files than this show the progress panel while they are added. */
	private static final int QUIET_ADDS = 20;

	/**
	 * Null until startGUI's invokeAndWait has built the window; getPrimaryFrame and get read it
	 * and return null before then.
	 */
	private static GuiMode INSTANCE = null;

	/** The files shown in the main window. */
	final FastList<EWFile> fileList;

	private final Hut8 crypto;
	private final ConfigManager cm;
	private final KeychainManager kcm;
	private final JFrame frame;
	private final ActionManager<GuiMode> A;
	private final FileListModel model;
	private final FileListCellRenderer renderer;
	/**
	 * The same launcher is also handed to the drag, drop and paste setup, so files dropped or
	 * pasted on the list take the same adding path as those picked in the chooser.
	 */
	private final AddFileLauncher launcher = new AddFileLauncher();
	/**
	 * Stack of the open cursor requests with the most recent at the head; every read and write
	 * synchronizes on the deque itself, and its head decides the frame's cursor.
	 */
	private final Deque<CursorWait> cursors = new ArrayDeque<>();
	/**
	 * Insertion-ordered and free of repeats: notes show in the order first added, and adding the
	 * same HTML twice shows it only once.
	 */
	private final Set<String> notes = new LinkedHashSet<>();
	private final JLabel notesLabel = new JLabel();
	/**
	 * Made on the first doHelpDialog call that succeeds; it stays null when the help pages are
	 * missing or fail to open, so the next call tries again.
	 */
	private HelpDialog helpDialog = null;

	/**
	 * Builds and shows the main window on the event thread, and returns what is left to do once
	 * the program is ready: fill the list with the initial inputs, show the log when asked
	 * (modalessMsg 1, or 2 to exit after it), and run --smart.
	 */
	public static List<Runnable> startGUI(final CommandLine.Results pcli, final Job<List<EWFile>> inputs,
			final Hut8 crypto, final int modalessMsg) {
		// The constructor runs on the event thread while this thread waits, so INSTANCE is set
		// before the line below reads it.
		try {
			SwingUtilities.invokeAndWait(() -> INSTANCE = new GuiMode(crypto));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// When interrupted, the caller gets null instead of a task list and the interrupt flag
			// is set again.
			return null;
		} catch (InvocationTargetException e) {
			// Anything the constructor throws arrives wrapped in InvocationTargetException; its
			// cause is passed on inside an IllegalStateException.
			throw new IllegalStateException("Failed to build the main window", e.getCause());
		}
		final GuiMode g = INSTANCE;
		final List<Runnable> todo = new ArrayList<>();
		// Each task is meant to run off the event thread and wraps its Swing work in onEDT; this
		// one puts the inputs job's files into the model and sorts them while keeping any
		// selection.
		todo.add(() -> onEDT(() -> {
			g.model.addAll(inputs.getNT());
			g.sortKeepSelection();
		}));
		if (modalessMsg > 0) {
			todo.add(() -> {
				onEDT(g::showLogDialog);
				// With modalessMsg 2 the program exits as soon as onEDT returns from showing the
				// log; with 1 it keeps running.
				if (modalessMsg == 2) {
					EncryptionWizard.exit(EncryptionWizard.EXIT.ESCROW_KEYS);
				}
			});
		}
		if (pcli.seen("smart")) {
			todo.add(() -> {
				// The one-element array carries doSmart's Boolean out of the lambda: null
				// (cancelled, nothing to do, or the GUI task failed) exits with CANCEL, true with
				// SUCCESS, false with HARDFAIL.
				final Boolean[] result = { null };
				onEDT(() -> result[0] = g.doSmart());
				EncryptionWizard.exit(result[0] == null ? EncryptionWizard.EXIT.CANCEL
						: result[0] ? EncryptionWizard.EXIT.SUCCESS : EncryptionWizard.EXIT.HARDFAIL);
			});
		}
		return todo;
	}

	public static JFrame getPrimaryFrame() {
		return (INSTANCE != null) ? INSTANCE.frame : null;
	}

	public static GuiMode get() {
		return INSTANCE;
	}

	/**
	 * InformInquire.inquire over the given component, run on the event thread and waited for when
	 * called from elsewhere (such as a transform's worker).
	 * @return the number paired with the chosen entry, 0 if cancelled
	 */
	public static int inquire(final Component parent, final String title, final int defIndex, final String body,
			final Object... terms) {
		// Already on the event thread, so the dialog is shown directly; invokeAndWait would throw
		// an Error if called from this thread.
		if (SwingUtilities.isEventDispatchThread()) {
			return InformInquire.inquire(parent, title, defIndex, body, terms);
		}
		// Stays 0, the same as a cancel, if the wait is interrupted or the dialog task fails.
		final int[] answer = { 0 };
		onEDT(() -> answer[0] = InformInquire.inquire(parent, title, defIndex, body, terms));
		return answer[0];
	}

	/**
	 * Must be called off the event thread, because invokeAndWait throws an Error there. It waits
	 * for the task, sets the interrupt flag again when interrupted, and logs a failing task
	 * instead of rethrowing it.
	 */
	private static void onEDT(final Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			EncryptionWizard.logFailure("GUI task failed", e.getCause());
		}
	}

	private GuiMode(final Hut8 crypto) {
		this.crypto = crypto;
		cm = ConfigManager.getPreferences();
		kcm = KeychainManager.getKeychainManager();
		// The keychain manager gets the crypto source before any action or menu that may open a
		// keychain is built.
		kcm.setCryptoSource(crypto);
		frame = new JFrame(Constants.EW);
		final DesktopProvider dp = DesktopProvider.getInstance();
		// Registered before the menus are made, because a() looks every action up in this manager,
		// and the actions call back into this instance's do methods.
		A = ActionManager.registerManager("GuiMode", GuiMode.class, this);
		GuiModeActions.registerActions(cm, kcm, frame, dp, crypto);

		model = new FileListModel(0);
		fileList = new FastList<>(model);
		// The renderer asks the model through findMatchingPath when it draws a path, and colours
		// full-path prefixes, encrypted files and folders differently.
		renderer = new FileListCellRenderer(model::findMatchingPath, UIU.Colors.FILE_FULLPATH_PREFIX,
				UIU.Colors.ENCRYPTED_FILE, UIU.Colors.DIRECTORY);
		fileList.setCellRenderer(renderer);
		// With a prototype value the list takes one fixed row size from it instead of measuring
		// every entry.
		fileList.setPrototypeCellValue(EWFile.getFakeForGUIPrototype());
		// Only the final event of a selection gesture updates the actions, not each step of a
		// drag.
		fileList.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) updateActions(); });
		// Any insert, removal or content change in the model re-evaluates which actions are
		// enabled.
		model.addListDataListener(new ListDataListener() {
			@Override public void intervalAdded(ListDataEvent e) { updateActions(); }
			@Override public void intervalRemoved(ListDataEvent e) { updateActions(); }
			@Override public void contentsChanged(ListDataEvent e) { updateActions(); }
		});
		// The drag, drop and paste setup hands back the Paste menu item, which goes first in the
		// Edit menu.
		final JMenuItem paste = FileListTransferHandler.setupDragDropPaste(fileList, launcher).get();

		final JMenuBar bar = new JMenuBar();
		bar.add(menu("File", KeyEvent.VK_F, a("addFile"), a("remFile"), a("refresh"), a("info"), null,
				a("encrypt"), a("archive"), a("decrypt"), a("expand"), null,
				a("mimewrap"), a("mimeunwrap"), null, a("scrubFile"), null, a("quit")));
		final JMenu edit = menu("Edit", KeyEvent.VK_E, paste, null,
				a("selectEncrypted"), a("selectUnencrypted"), a("clearSelection"), null, a("openDataDir"));
		// The platform's desktop provider may add its own items to the Edit menu and hooks to the
		// frame.
		dp.populatePlatformMenu(this, frame, edit);
		bar.add(edit);
		bar.add(menu("Options", KeyEvent.VK_O, label("displayLabel"),
				radioMenu("fileDisplayStyleMenu", "file_display_style",
						FileDisplayStyle.values(), "fileDisplayFull", "fileDisplayRelative", "fileDisplayName"),
				toggle("sortEncrypted"), null, label("behaviorLabel"),
				radioMenu("postProcInputMenu", "post_proc_inputs",
						new Object[] { PostProcInputHandling.NOTHING, PostProcInputHandling.DELETE, PostProcInputHandling.ASK },
						"keepFiles", "deleteFiles", "askAboutFiles"),
				toggle("useSecureErase"), toggle("showMetadataDialog"), toggle("askFileSaves"),
				toggle("showKeychainPassphrases"), null, a("advancedOptions")));
		final JMenu keychains = menu("Keychains", KeyEvent.VK_K, a("keychainCreate"), a("keychainOpen"), a("keychainImport"));
		// The count of fixed items is taken before any keychain is listed, so listKeychains
		// removes only the entries it added itself.
		final int fixedKeychainItems = keychains.getMenuComponentCount();
		// Keychain changes are applied to the menu later on the event thread through invokeLater,
		// whichever thread reports them.
		kcm.addPropertyChangeListener(e -> SwingUtilities.invokeLater(() -> listKeychains(keychains, fixedKeychainItems)));
		bar.add(keychains);
		bar.add(menu("Crypto Utilities", KeyEvent.VK_U, a("genPass"), a("genKeypair"), a("exportCAC"), null,
				a("configureSmartCardConfig")));
		bar.add(menu("Help", KeyEvent.VK_H, a("help"), a("log"), a("restart"), a("systemInfo"), null, a("about")));

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
		// The buttons reuse the same Action objects as the menu items, so their enabled state,
		// text and icon follow the actions.
		for (final String code : new String[] { "addFile", "encrypt", "archive", "decrypt", "expand" }) {
			buttons.add(new JButton(a(code)));
		}
		// Hidden until addMainPanelNote adds the first note.
		notesLabel.setVisible(false);
		final JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.CENTER);
		south.add(notesLabel, BorderLayout.SOUTH);
		final JPanel main = new JPanel(new BorderLayout(0, 4));
		main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		main.add(new JScrollPane(fileList), BorderLayout.CENTER);
		main.add(south, BorderLayout.SOUTH);

		// Each list preference listener defers its work to the event thread with invokeLater
		// before touching the model or the renderer.
		cm.addListener("file_display_style", "GuiMode list style",
				(FileDisplayStyle s) -> SwingUtilities.invokeLater(() -> setDisplayStyle(s)));
		cm.addListener("file_display_encfirst", "GuiMode list order", (Boolean b) -> SwingUtilities.invokeLater(() -> {
			model.setEncryptedFirstComparison(b);
			sortKeepSelection();
		}));
		cm.addListener("file_display_tooltip", "GuiMode list tooltips",
				(Boolean b) -> SwingUtilities.invokeLater(() -> renderer.setTooltipVisible(b)));
		// The preference listeners, here and elsewhere, learn the values in force.
		cm.broadcastCurrent();

		frame.setContentPane(main);
		frame.setJMenuBar(bar);
		// The window's close button does nothing on its own; the listener below sends it through
		// doQuit, so unsaved keychains are offered for saving first.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doQuit();
			}
		});
		UIU.setEWIcons(frame);
		frame.setSize(720, 520);
		frame.setLocationByPlatform(true);
		// Runs once before the window shows, so the actions start out matching the empty list.
		updateActions();
		frame.setVisible(true);
	}

	// *** menus *************************************************************************************

	private Action a(final String code) {
		return A.getAction(code);
	}

	private static JMenu menu(final String name, final int mnemonic, final Object... items) {
		final JMenu m = new JMenu(name);
		m.setMnemonic(mnemonic);
		UIU.assembleMenu(m, items);
		return m;
	}

	private JMenuItem toggle(final String code) {
		return A.getPrefToggle(code).makeCheckBoxMenuItem();
	}

	/**
	 * A disabled menu item acting as a heading: the label-only UI paints the disabled text in a
	 * set colour instead of the usual greyed look, and the disabled item cannot be chosen.
	 */
	private JMenuItem label(final String code) {
		final JMenuItem item = new JMenuItem(a(code));
		final UIU.LabelOnlyMenuItemUI ui = new UIU.LabelOnlyMenuItemUI();
		ui.setDisabledForeground(UIU.Colors.USAF_BLUE);
		item.setUI(ui);
		item.setEnabled(false);
		return item;
	}

	/** A submenu of radio items, one per value of the preference, kept in step with it. */
	private JMenu radioMenu(final String menuCode, final String prefKey, final Object[] values, final String... codes) {
		// values[i] is paired with codes[i], so values needs at least as many entries as codes,
		// and every value the preference can hold must be among them for the listener to find an
		// item to select.
		final JMenu menu = new JMenu(a(menuCode));
		final ButtonGroup group = new ButtonGroup();
		final Map<Object, JRadioButtonMenuItem> items = new HashMap<>();
		for (int i = 0; i < codes.length; i++) {
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(a(codes[i]));
			group.add(item);
			menu.add(item);
			items.put(values[i], item);
		}
		cm.addListener(prefKey, menuCode + " radio",
				(Object v) -> SwingUtilities.invokeLater(() -> items.get(v).setSelected(true)));
		return menu;
	}

	/** Lists the open keychains after the fixed items, each bringing its manager dialog back. */
	private void listKeychains(final JMenu menu, final int fixed) {
		// Removing at index fixed again and again drops every item after the fixed ones, whatever
		// their number.
		while (menu.getMenuComponentCount() > fixed) {
			menu.remove(fixed);
		}
		// A separator goes in only when at least one keychain is open.
		if (kcm.getNumOpenKeychains() > 0) {
			menu.addSeparator();
		}
		// The TreeSet lists the keychain names sorted and once each.
		for (final String name : new TreeSet<>(kcm.getKeychainNames())) {
			final JMenuItem item = new JMenuItem(name + " Keychain");
			item.addActionListener(e -> {
				// Nothing happens if the manager has no dialog for that name.
				final var dialog = kcm.getKeychainManagerDialog(name);
				if (dialog != null) {
					dialog.setVisible(true);
					dialog.toFront();
				}
			});
			menu.add(item);
		}
	}

	// *** list state ********************************************************************************

	private void setDisplayStyle(final FileDisplayStyle style) {
		// FULL_PATH orders by full path and NAME by file name ignoring case, so "a.txt" comes
		// before "B.txt"; any other style sets a null comparison and leaves the ordering to the
		// model. A path without a file name compares as the text "null".
		final Comparator<EWFile> order;
		switch (style) {
			case FULL_PATH:
				order = Comparator.comparing(EWFile::getFullPath);
				break;
			case NAME:
				order = Comparator.comparing((EWFile f) -> String.valueOf(f.getFullPath().getFileName()),
						String.CASE_INSENSITIVE_ORDER);
				break;
			default:
				order = null;
		}
		renderer.setNameStyle(style);
		model.setDisplayStyleComparison(order);
		// Setting the prototype again makes the list recompute its fixed row size for the new
		// style of name.
		fileList.setPrototypeCellValue(EWFile.getFakeForGUIPrototype());
		sortKeepSelection();
		fileList.repaint();
	}

	private void sortKeepSelection() {
		// The selection is saved as entries, not indices, because sorting moves them; afterwards
		// each entry is found again with indexOf, and any no longer in the model (index -1) is
		// dropped.
		final List<EWFile> selected = fileList.getSelectedValuesList();
		model.sort();
		fileList.setSelectedIndices(selected.stream().mapToInt(model::indexOf).filter(i -> i >= 0).toArray());
	}

	/**
	 * Enables the actions for the list and selection.  The custom tests get the number of
	 * entries, the number of encrypted entries, the number selected and the number of those
	 * that are encrypted.
	 */
	private void updateActions() {
		// For example 5 entries with 2 encrypted, and 3 selected of which 1 is encrypted, make all
		// four state flags true and pass 5, 2, 3, 1 to the custom tests; an empty list makes every
		// flag false.
		final int total = model.size();
		int encrypted = 0;
		for (final EWFile f : model) {
			if (f.isEncrypted()) {
				encrypted++;
			}
		}
		final List<EWFile> selected = fileList.getSelectedValuesList();
		final int selectedEncrypted = (int) selected.stream().filter(EWFile::isEncrypted).count();
		A.setNeedsState(ActionManager.ActiveOn.FILES, total > 0);
		A.setNeedsState(ActionManager.ActiveOn.SELECTED, !selected.isEmpty());
		A.setNeedsState(ActionManager.ActiveOn.ENCRYPTED, encrypted > 0);
		A.setNeedsState(ActionManager.ActiveOn.ENCRYPTED_SELECTED, selectedEncrypted > 0);
		A.runNeedsCustom(total, encrypted, selected.size(), selectedEncrypted);
	}

	/** The selected entries, or every entry when nothing is selected. */
	private List<EWFile> working() {
		final List<EWFile> selected = fileList.getSelectedValuesList();
		// When nothing is selected, a copy of the model is returned, so callers can filter or keep
		// the list without changing the model.
		return selected.isEmpty() ? new ArrayList<>(model) : selected;
	}

	// *** notes and cursors *************************************************************************

	/** Adds a line of HTML below the list. */
	public void addMainPanelNote(final String html) {
		// The set and the label are changed only on the event thread, so notes from any thread are
		// added one at a time.
		SwingUtilities.invokeLater(() -> {
			notes.add(html);
			notesLabel.setText("<html>" + String.join("<br>", notes));
			notesLabel.setVisible(true);
		});
	}

	/** Adds a lasting warning below the list. */
	public void addMainFrameWarning(final String text) {
		// The text is HTML-encoded first, so any markup in a message is shown literally inside the
		// red font.
		addMainPanelNote("<font color=red>" + StringUtils.encodeHTML(text) + "</font>");
	}

	/** A cursor shown over the main window until closed; the most recent open one is shown. */
	public final class CursorWait implements AutoCloseable {
		private final Cursor cursor;

		private CursorWait(final int type) {
			cursor = Cursor.getPredefinedCursor(type);
		}

		@Override
		public void close() {
			// Only the first close removes this entry; later closes find it gone and return
			// without touching the cursor. An entry below the head can be closed out of order, and
			// the head still decides the cursor.
			synchronized (cursors) {
				if (!cursors.remove(this)) {
					return;
				}
			}
			showCursor();
		}
	}

	public CursorWait pushCursor(final int type) {
		final CursorWait wait = new CursorWait(type);
		synchronized (cursors) {
			// The new request goes to the head, so its cursor is shown until it or a later one is
			// closed.
			cursors.push(wait);
		}
		showCursor();
		return wait;
	}

	private void showCursor() {
		final Cursor c;
		synchronized (cursors) {
			// With no open request the frame gets a null cursor, which makes it use its parent's
			// cursor again.
			c = cursors.isEmpty() ? null : cursors.peek().cursor;
		}
		frame.setCursor(c);
	}

	public CursorWait startBusyWaiting() {
		return pushCursor(Cursor.WAIT_CURSOR);
	}

	/** Closes the most recent busy cursor. */
	public void stopBusyWaiting() {
		final CursorWait busy;
		synchronized (cursors) {
			// The deque is walked from the head, so the most recent wait cursor is the one found;
			// requests with other cursor types are left open.
			busy = cursors.stream().filter(w -> w.cursor.getType() == Cursor.WAIT_CURSOR).findFirst().orElse(null);
		}
		if (busy != null) {
			busy.close();
		}
	}

	// *** long work *********************************************************************************

	private static <T> SwingWorker<T, Void> worker(final Callable<T> work) {
		// Wraps a Callable in a SwingWorker whose result is the callable's result and whose
		// exception ends in get's ExecutionException.
		return new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return work.call();
			}
		};
	}

	/**
	 * Runs the worker behind the progress panel and returns its result once done, keeping the
	 * window painted meanwhile.  Called on the event thread.
	 * @return the result, or null if it failed or was cancelled
	 */
	private <T> T runModal(final SwingWorker<T, ?> work, final ProgressPanel pp, final String text) {
		// The secondary loop keeps handling events while this call waits on the event thread, so
		// the window repaints and the progress panel's cancel stays usable; the listener ends the
		// loop once the worker reaches DONE.
		final SecondaryLoop loop = UIU.getSystemEventQueue().createSecondaryLoop();
		work.addPropertyChangeListener(e -> {
			if ("progress".equals(e.getPropertyName())) {
				pp.showProgress(text, (Integer) e.getNewValue());
			} else if (e.getNewValue() == SwingWorker.StateValue.DONE) {
				loop.exit();
			}
		});
		frame.setGlassPane(pp);
		// The panel is shown at once with the value -1, before the worker reports any progress.
		pp.showProgress(text, -1);
		// The busy cursor is closed by try-with-resources as soon as the loop returns.
		try (CursorWait busy = startBusyWaiting()) {
			work.execute();
			loop.enter();
		} finally {
			pp.hideProgress();
			// Updates the worker posted while the event thread waited on a cancel come after.
			SwingUtilities.invokeLater(pp::hideProgress);
		}
		// The worker is done by now, so get returns without waiting: a cancel gives
		// CancellationException and null, a failure is logged under the progress text and also
		// gives null.
		try {
			return work.get();
		} catch (CancellationException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			EncryptionWizard.logFailure(text, e.getCause());
			return null;
		}
	}

	/** Adds files and folders to the list in the background. */
	public final class AddFileLauncher {

		/** As the full form, making entries with {@link EWFile#EWFile(Path)}. */
		public void trigger(final List<File> files, final String how, final Function<Object[], ?> whenDone) {
			// The shorter form makes each entry from its path alone and shows the progress panel
			// only past QUIET_ADDS files.
			trigger(files, how, EWFile::new, QUIET_ADDS, whenDone);
		}

		/**
		 * Expands and adds the files and folders; the progress panel shows when more than
		 * quietUpTo files are found.  whenDone (if not null) gets {Integer count or null,
		 * Boolean whether anything was added, List of error messages}.
		 */
		public void trigger(final List<File> files, final String how, final Function<Path, EWFile> maker,
				final int quietUpTo, final Function<Object[], ?> whenDone) {
			LOGGER.info("Adding {} item(s) by {}", files.size(), how);
			final AddFileSW sw = new AddFileSW(model, maker, files);
			final ProgressPanel pp = ProgressPanel.getActivityPanel();
			final String text = "Adding files...";
			// One-element array so the listeners, which run at different times, share whether the
			// panel was shown.
			final boolean[] shown = { false };
			// Opened here but closed in the state listener, not by try-with-resources, because the
			// adding goes on after trigger returns.
			final CursorWait busy = startBusyWaiting();
			// Cancelling from the panel cancels the worker with interruption allowed.
			pp.addCancelListener(e -> sw.cancel(true));
			sw.addPropertyChangeListener("path_count", e -> {
				// With quietUpTo 20, a count of 15 adds quietly under the busy cursor alone, while
				// a count of 25 puts up the panel at 0 percent; progress events change the panel
				// only once it has been shown.
				if ((Integer) e.getNewValue() > quietUpTo) {
					shown[0] = true;
					frame.setGlassPane(pp);
					pp.showProgress(text, 0);
				}
			});
			sw.addPropertyChangeListener("progress", e -> {
				if (shown[0]) {
					pp.showProgress(text, (Integer) e.getNewValue());
				}
			});
			// Each file_loading event sorts the list again while keeping the selection.
			sw.addPropertyChangeListener("file_loading", e -> sortKeepSelection());
			sw.addPropertyChangeListener("state", e -> {
				if (e.getNewValue() != SwingWorker.StateValue.DONE) {
					return;
				}
				busy.close();
				if (shown[0]) {
					pp.hideProgress();
				}
				Integer count = null;
				try {
					// A cancelled, interrupted or failed worker leaves count null, which whenDone
					// sees as nothing added.
					count = sw.get();
				} catch (CancellationException | InterruptedException | ExecutionException x) {
					LOGGER.warn("Adding files ended early:  {}", Log.d(x));
				}
				final List<String> errors = sw.getErrors();
				if (!errors.isEmpty()) {
					InformInquire.informErrorText("Adding files", "%s", String.join("\n", errors));
				}
				if (whenDone != null) {
					// For example 3 added gives {3, true, errors}, 0 added gives {0, false,
					// errors}, and a cancel gives {null, false, errors}.
					whenDone.apply(new Object[] { count, count != null && count > 0, errors });
				}
			});
			sw.execute();
		}
	}

	// *** list actions ******************************************************************************

	void doAddFile() {
		final SafeFileChooser chooser = new SafeFileChooser();
		chooser.setDialogTitle("Add files or folders");
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			// Added without a whenDone callback; errors still show in the dialog the launcher
			// opens.
			launcher.trigger(Arrays.asList(chooser.getSelectedFiles()), "chooser", null);
		}
	}

	/** Takes the given entries (the selected ones if null) off the list; the files stay. */
	void doRemoveFileEntries(final Collection<EWFile> which) {
		// With null the current selection is removed; only list entries go, the files on disk are
		// not touched.
		model.removeAll(which != null ? which : fileList.getSelectedValuesList());
	}

	/**
	 * Securely erases the selected files after the user confirms.
	 * @return the entries whose files were erased
	 */
	Collection<EWFile> doEraseFiles() {
		// Only entries for which isFile is true are erased; selected folders are dropped here.
		final List<EWFile> victims = fileList.getSelectedValuesList().stream().filter(EWFile::isFile)
				.collect(Collectors.toList());
		if (victims.isEmpty()) {
			InformInquire.informErrorText("Secure delete", "No files are selected; folders are not erased.");
			return Collections.emptyList();
		}
		final int n = victims.size();
		// The terms pair an answer number with a label, and the default index 2 marks Cancel; only
		// answer 1 goes on to erase.
		if (inquire(frame, "Secure delete", 2, String.format("Overwrite and delete %d %s?  This cannot be undone.",
				n, n == 1 ? "file" : "files"), 1, "Erase", 2, "Cancel") != 1) {
			return Collections.emptyList();
		}
		// Synchronized because doSecDelete reports failures through the callback from the worker
		// thread.
		final List<EWFile> failed = Collections.synchronizedList(new ArrayList<>());
		final StringWriter log = new StringWriter();
		// runModal's result is not used; the outcome is read from the failed list and the text
		// written to the log writer.
		runModal(worker(() -> CommandLineMode.doSecDelete(victims, new PrintWriter(log, true), crypto, crypto,
				failed::add, false)), ProgressPanel.getActivityPanel(), "Securely erasing " + n + (n == 1 ? " file" : " files"));
		// What is returned is the confirmed files minus the ones that failed.
		victims.removeAll(failed);
		if (!failed.isEmpty() || log.getBuffer().length() > 0) {
			InformInquire.informErrorText("Secure delete", "%s", (failed.isEmpty() ? "" : "These files could not be erased:\n"
					+ failed.stream().map(EWFile::getStoredName).collect(Collectors.joining("\n")) + "\n") + log);
		}
		return victims;
	}

	/** Drops the entries whose files are gone and looks again at the others. */
	void doRefreshList() {
		// The whole check runs under the busy cursor and the cursor is closed even if a check
		// throws.
		try (CursorWait busy = startBusyWaiting()) {
			final List<EWFile> gone = new ArrayList<>();
			for (final EWFile f : model) {
				if (!f.is()) {
					gone.add(f);
				}
			}
			model.removeAll(gone);
			sortKeepSelection();
			fileList.repaint();
		}
	}

	void doShowFileInfo() {
		// The "user" entry is resolved to digest algorithms, and unresolved entries (nulls) are
		// removed before the dialogs get the list.
		final List<MessageDigestAlgorithm> algs = MessageDigestAlgorithm.algsByNames(new LinkedList<>(List.of("user")));
		algs.removeIf(Objects::isNull);
		for (final EWFile f : fileList.getSelectedValuesList()) {
			new FileInfoDialog(frame, algs, f).setVisible(true);
		}
	}

	void doSelect(final Predicate<EWFile> which) {
		// The new selection replaces the old one and holds every index whose entry passes the
		// test.
		fileList.setSelectedIndices(IntStream.range(0, model.size()).filter(i -> which.test(model.get(i))).toArray());
	}

	// *** transforms ********************************************************************************

	/**
	 * Where outputs go: "" for beside their inputs, or the folder the user picks when the
	 * preference asks for it; null if the user cancels.
	 */
	private String outputFolder(final List<EWFile> files) {
		// With the preference off, "" tells the callers to write each output beside its input
		// without asking.
		if (!cm.get_file_ask_output()) {
			return "";
		}
		final String base = FileUtils.getBasePath(files);
		final FilePanel fp = new FilePanel("Choose the folder for the output files", JFileChooser.DIRECTORIES_ONLY, base, null);
		fp.setFilename(base);
		frame.setGlassPane(fp);
		// Only a showPanel result of 2 counts as accepted; any other result returns null, the
		// callers' cancel.
		return (fp.showPanel() == 2) ? fp.getFile() : null;
	}

	private WzdTransformer.Options options() {
		final WzdTransformer.Options opts = new WzdTransformer.Options();
		opts.secureErase = cm.get_delete_files_securely();
		opts.extraCompatStretching = cm.get_compat33_siter();
		return opts;
	}

	/** @return true on success, false on failure, null if cancelled or nothing to do */
	Boolean doEncrypt() {
		final List<EWFile> files = working().stream().filter(EWFile::isFile).collect(Collectors.toList());
		if (files.isEmpty()) {
			return null;
		}
		final String dest = outputFolder(files);
		if (dest == null) {
			return null;
		}
		final WzdTransformer.Options opts = options();
		// The smart-card provider that decryptKey may have set is cleared, so encryption starts
		// without it.
		crypto.setPKIProvider(null);
		// An empty destination is passed as null so outputs go beside their inputs.
		final WzdTransformer wrt = WzdTransformer.getEncrypting(files.toArray(EWFile.EMPTYARRAY),
				dest.isEmpty() ? null : dest, crypto.keyUtils().getCurrentKeySize(),
				crypto.getCiphers(WzdException.class), opts);
		return runEncrypting(wrt, opts, cm.get_post_proc_inputs(), files.size());
	}

	Boolean doArchive() {
		final List<EWFile> chosen = working();
		// a chosen folder brings the entries the list holds under it
		final List<EWFile> files = model.stream().filter(f -> chosen.stream()
				.anyMatch(c -> f.getFullPath().startsWith(c.getFullPath()))).collect(Collectors.toList());
		if (files.isEmpty()) {
			return null;
		}
		String base = FileUtils.getBasePath(files);
		// With no common base path, the archive is offered on the desktop instead.
		if (base == null) {
			base = DesktopProvider.getInstance().getDesktopPathString();
		}
		final ArchivePanel ap = new ArchivePanel("Choose a name for the archive", Constants.EXTENSION_ARCHIVE,
				A.getPrefToggle("showMetadataDialog"));
		ap.setBasePath(base);
		// A base without a file name, such as a root, falls back to the name "archive".
		final Path name = Paths.get(base).getFileName();
		ap.setFile((name != null ? name.toString() : "archive") + Constants.EXTENSION_ARCHIVE);
		frame.setGlassPane(ap);
		if (ap.showPanel() != 2) {
			return null;
		}
		final WzdTransformer.Options opts = options();
		crypto.setPKIProvider(null);
		final WzdTransformer wrt = WzdTransformer.getArchiving(files.toArray(EWFile.EMPTYARRAY), ap.getFile(),
				crypto.keyUtils().getCurrentKeySize(), crypto.getCiphers(WzdException.class), opts);
		// Archiving never deletes or otherwise handles its inputs afterwards, whatever the
		// preference says.
		return runEncrypting(wrt, opts, PostProcInputHandling.NOTHING, files.size());
	}

	/** Asks for the keys, the metadata and what becomes of the inputs, then runs the transform. */
	private Boolean runEncrypting(final WzdTransformer wrt, final WzdTransformer.Options opts,
			final PostProcInputHandling postProc, final int count) {
		final EncryptConfigWizard wiz = new EncryptConfigWizard(frame, postProc, wrt.getStretchBundle());
		// A cancelled wizard still cleans up the transformer, with CANCEL, before returning null.
		if (!wiz.getDataEncryptSettings(cm.get_prompt_for_metadata())) {
			wrt.cleanup(Constants.LocalStatus.CANCEL);
			return null;
		}
		opts.meta = wiz.getMeta();
		opts.deleteInput = wiz.getDeleteFiles();
		wrt.setPassphrases(wiz.getPasswords());
		wrt.setCipheringKeys(wiz.getPubKeys());
		return runTransform(wrt, count);
	}

	/** Asks for the key, which is also given to the crypto source when it is on a smart card. */
	private DecryptConfigWizard decryptKey(final PostProcInputHandling postProc, final boolean several) {
		final DecryptConfigWizard wiz = new DecryptConfigWizard(frame, postProc);
		if (!wiz.getDataDecryptSettings(several)) {
			return null;
		}
		// The smart-card provider is set only when a card key pair was chosen, and cleared
		// otherwise.
		crypto.setPKIProvider(wiz.getCacKeyPair() != null ? wiz.getProvider().getProvider() : null);
		return wiz;
	}

	private static void setKey(final WzdTransformer wrt, final DecryptConfigWizard wiz) {
		if (wiz.getPassword() != null) {
			wrt.setPassphrases(new Pass[] { wiz.getPassword() });
		}
		// A smart-card key pair wins over a file key pair; when neither was chosen, null is passed
		// on and only the passphrase, if any, is set.
		final KeyPair pair = (wiz.getCacKeyPair() != null) ? wiz.getCacKeyPair() : wiz.getFileKeyPair();
		wrt.setDecipheringKey(pair);
	}

	Boolean doDecrypt() {
		final List<EWFile> files = working().stream().filter(EWFile::isEncrypted).collect(Collectors.toList());
		if (files.isEmpty()) {
			return null;
		}
		// The wizard is told whether more than one file is being decrypted, and the key is asked
		// for before the output folder.
		final DecryptConfigWizard wiz = decryptKey(cm.get_post_proc_inputs(), files.size() > 1);
		if (wiz == null) {
			return null;
		}
		final String dest = outputFolder(files);
		if (dest == null) {
			return null;
		}
		final WzdTransformer.Options opts = options();
		opts.deleteInput = wiz.getDeleteFiles();
		final WzdTransformer wrt = WzdTransformer.getDecrypting(files.toArray(EWFile.EMPTYARRAY),
				dest.isEmpty() ? null : dest, crypto.getCiphers(WzdException.class), opts);
		setKey(wrt, wiz);
		return runTransform(wrt, files.size());
	}

	Boolean doExpand() {
		final List<EWFile> files = working().stream().filter(EWFile::isEncrypted).collect(Collectors.toList());
		// Expansion needs exactly one encrypted entry in the working set; zero or several end here
		// with an error message.
		if (files.size() != 1) {
			InformInquire.informErrorText("Expansion error", "Exactly one archive file must be chosen for expansion.");
			return null;
		}
		final Path archive = files.get(0).getFullPath();
		final FilePanel fp = new FilePanel("Choose the folder to expand the archive into", JFileChooser.DIRECTORIES_ONLY,
				archive.getParent(), null);
		// The suggested folder is the archive's own name without its extension, beside the
		// archive.
		fp.setFilename(FileUtils.stripExtension(archive));
		frame.setGlassPane(fp);
		if (fp.showPanel() != 2) {
			return null;
		}
		final String dest = fp.getFile();
		final DecryptConfigWizard wiz = decryptKey(PostProcInputHandling.NOTHING, false);
		if (wiz == null) {
			return null;
		}
		final WzdTransformer.Options opts = options();
		opts.restoreAttrs = cm.get_restore_archive_attributes();
		final WzdTransformer wrt = WzdTransformer.getExpanding(files.toArray(EWFile.EMPTYARRAY), dest,
				crypto.getCiphers(WzdException.class), opts);
		setKey(wrt, wiz);
		return runTransform(wrt, 1);
	}

	/**
	 * Checks, runs and reports the transform behind the progress panel, then lists its outputs
	 * and drops the inputs it deleted.
	 */
	private Boolean runTransform(final WzdTransformer wrt, final int count) {
		final WzdTransformer.Mode mode = wrt.getMode();
		final WzdTransformationSW task = new WzdTransformationSW(wrt);
		// The callback handler gets the frame and the task, so the transform can ask the user
		// questions while it runs.
		wrt.setHandler(new GuiTransformCallbackHandler(frame, task));
		wrt.setSecureRandomProvider(crypto);
		wrt.setMessageDigestProvider(crypto);
		wrt.setKeyUtilitiesProvider(crypto.keyUtils());

		final ProgressPanel pp = ProgressPanel.getActivityPanel();
		// Cancel asks the task to stop without interrupting its thread.
		pp.addCancelListener(e -> task.cancel(false));
		// Only the first letter is upper-cased, so a verb "abc" gives "Abc".
		final String verb = Character.toUpperCase(mode.verbing().charAt(0)) + mode.verbing().substring(1);
		// One-element arrays let the listeners share the current note, percentage and failure
		// count; a percent update reuses the note naming the current file.
		final String[] note = { verb + "..." };
		final int[] percent = { -1 };
		final int[] failures = { 0 };
		final List<SysUtils.Pair<EWFile, Path>> outputs = Collections.synchronizedList(new ArrayList<>());
		wrt.addPropertyChangeListener("file_processing", new WzdTransformer.XFPathListener((o, in) -> {
			note[0] = "<html>" + verb + " <b>" + StringUtils.encodeHTML(String.valueOf(in)) + "</b>";
			// A new file shows the last known percentage, or 0 before any has arrived.
			pp.showProgress(note[0], Math.max(percent[0], 0));
		}));
		wrt.addPropertyChangeListener("percent_complete", new WzdTransformer.XFListener<>(Double.class, Double.class, (o, n) -> {
			// The fraction is scaled and truncated to a whole percent, so 0.456 shows 45, and the
			// panel is redrawn only when that whole number changes.
			final int p = (int) (100 * n);
			if (p != percent[0]) {
				percent[0] = p;
				pp.showProgress(note[0], p);
			}
		}));
		wrt.addPropertyChangeListener("file_transformed", new WzdTransformer.XFListener<>(EWFile.class, Path.class, (in, out) -> {
			// Only transforms that produced an output path are listed afterwards.
			if (out != null) {
				outputs.add(SysUtils.Pair.mkpair(in, out));
			}
		}));
		// Failed and skipped files both count as failures in the report.
		final PropertyChangeListener failed = e -> failures[0]++;
		wrt.addPropertyChangeListener("file_failed", failed);
		wrt.addPropertyChangeListener("file_skipped", failed);

		boolean checked = false;
		// The safety checks run under the busy cursor; a WzdException leaves checked false, so the
		// task never runs and the cleanup is a CANCEL.
		try (CursorWait busy = startBusyWaiting()) {
			wrt.doSafetyChecks();
			checked = true;
		} catch (WzdException x) {
			LOGGER.info("Pre-transform checks failed, cancelling:  {}", x.getMessage());
		}
		if (checked) {
			runModal(task, pp, note[0]);
		}
		// Cleanup runs once whatever happened, OKAY only if the checks passed.
		wrt.cleanup(checked ? Constants.LocalStatus.OKAY : Constants.LocalStatus.CANCEL);

		for (final SysUtils.Pair<EWFile, Path> done : outputs) {
			final EWFile in = done.getFirst();
			// An output gets its input's base path, so it shows the same way as its input in the
			// relative style.
			model.add(in != null ? new EWFile(done.getSecond(), in.getBasePath()) : new EWFile(done.getSecond()));
		}
		// The refresh drops entries whose files are now gone, such as inputs the transform
		// deleted, and sorts again.
		doRefreshList();
		return report(wrt, checked, task.isCancelled(), failures[0], count);
	}

	/** Tells the user how the transform went, as the text mode's postmortem does. */
	private Boolean report(final WzdTransformer wrt, final boolean ran, final boolean cancelled, final int failures,
			final int count) {
		final WzdTransformer.Mode mode = wrt.getMode();
		final List<String> errors = wrt.getErrors();
		final List<String> warnings = wrt.getWarnings();
		// Success needs all four: the task ran, was not cancelled, had no failed or skipped files
		// and left no errors.
		final boolean ok = ran && !cancelled && failures == 0 && errors.isEmpty();
		final StringBuilder sb = new StringBuilder();
		if (cancelled) {
			sb.append("The operation was cancelled.");
		} else if (ok) {
			sb.append(String.format("%d %s %s successfully.", count, count == 1 ? "file" : "files", mode.verbed()));
		} else if (!ran || failures == count) {
			sb.append("There was a problem ").append(mode.verbing()).append(" the file(s).");
		} else {
			sb.append("Not all files were successfully ").append(mode.verbed()).append('.');
		}
		if (!errors.isEmpty()) {
			sb.append("##<b>Errors:</b><br>").append(String.join("<br>", errors));
		}
		if (!warnings.isEmpty()) {
			sb.append("##<b>Warnings:</b><br>").append(String.join("<br>", warnings));
		}
		// A success with warnings is shown as a warning, any other success as information, and
		// anything else as an error.
		final int type = ok ? (warnings.isEmpty() ? InformInquire.MSG_INFO : InformInquire.MSG_WARNING)
				: InformInquire.MSG_ERROR;
		InformInquire.inform(type, InformInquire.WRAP_HTML, frame, Constants.EW, "%s", sb.toString());
		// A cancel returns null; otherwise the success flag is returned.
		return cancelled ? null : Boolean.valueOf(ok);
	}

	/** --smart: expand a lone archive, decrypt encrypted inputs, encrypt anything else. */
	private Boolean doSmart() {
		final List<EWFile> all = new ArrayList<>(model);
		if (all.isEmpty()) {
			InformInquire.informErrorText("Smart mode", "No input files were given.");
			return null;
		}
		// Expansion is chosen only for a lone encrypted archive and decryption only when every
		// entry is encrypted; a single unencrypted entry sends the whole list to encryption.
		if (all.stream().allMatch(EWFile::isEncrypted)) {
			if (all.size() == 1 && all.get(0).getFileType() == FileType.ARCHIVE) {
				return doExpand();
			}
			return doDecrypt();
		}
		return doEncrypt();
	}

	// *** MIME **************************************************************************************

	Boolean doEEWrap() {
		return mime(true);
	}

	Boolean doEEUnwrap() {
		return mime(false);
	}

	private Boolean mime(final boolean wrap) {
		final List<EWFile> files = working();
		// The working set must be exactly one entry, and a regular file.
		if (files.size() != 1 || !files.get(0).isFile()) {
			InformInquire.informErrorText("MIME", "Choose exactly one file.");
			return null;
		}
		final EWFile in = files.get(0);
		final Path src = in.getFullPath();
		final String suggested;
		// Wrapping suggests the input's path plus the base64 extension; unwrapping strips that
		// extension when present and otherwise appends ".unwrapped".
		if (wrap) {
			suggested = src + Constants.EXTENSION_BASE64;
		} else if (FileUtils.hasExtension(src, Constants.EXTENSION_BASE64)) {
			suggested = FileUtils.stripExtension(src);
		} else {
			suggested = src + ".unwrapped";
		}
		final SafeFileChooser chooser = new SafeFileChooser(src.getParent().toFile());
		chooser.setDialogTitle(wrap ? "Save the MIME-wrapped text as" : "Save the unwrapped file as");
		chooser.setSafeSelectedFile(suggested);
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		final EEEncodeSW sw = new EEEncodeSW(src, src.getFileName().toString(), chooser.getSafeSelectedFile().toPath(), wrap);
		final Path out = runModal(sw, ProgressPanel.getActivityPanel(),
				(wrap ? "Wrapping " : "Unwrapping ") + in.getStoredName());
		// A null result covers both a failure and a cancel, and both are reported as a failure,
		// with the worker's error when it has one.
		if (out == null) {
			InformInquire.informErrorText("MIME", "%s", (wrap ? "Wrapping" : "Unwrapping") + " failed"
					+ (sw.getError() != null ? ":  " + Log.d(sw.getError()) : "; see the log for details."));
			return false;
		}
		// The output joins the list with its input's base path, and the list is sorted again
		// keeping the selection.
		model.add(new EWFile(out, in.getBasePath()));
		sortKeepSelection();
		return true;
	}

	// *** other actions *****************************************************************************

	/** Exports a smart card's certificate to a PEM file. */
	void doExport() {
		final SmartCardDialog dialog = new SmartCardDialog(frame, "Export", "Choose the certificate to export to a file.");
		final Constants.LocalStatus status = dialog.showDialog();
		// The dialog is disposed here, but its panel's alias and certificate are still read below.
		dialog.dispose();
		if (status != Constants.LocalStatus.OKAY) {
			return;
		}
		final SafeFileChooser chooser = SafeFileChooser.x509();
		chooser.setSafeSelectedFile(dialog.panel().getCertAlias() + ".pem");
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final Path out = chooser.getSafeSelectedFile().toPath();
		// Closing the PrintStream also closes the file's output stream, on success and on error.
		try (PrintStream ps = new PrintStream(Files.newOutputStream(out))) {
			CertUtils.storeCertTo((X509Certificate) dialog.panel().getCertificate(), ps, true);
		} catch (IOException | CertificateEncodingException e) {
			EncryptionWizard.logFailure("Error exporting the certificate", e);
			InformInquire.informErrorText("Export", "%s", "The certificate could not be saved:  " + Log.d(e));
			return;
		}
		// Permissions are set only after the certificate has been written.
		FileUtils.sanePermissions(out, false);
		InformInquire.inform(InformInquire.MSG_INFO, InformInquire.WRAP_PLAIN, frame, "Export",
				"%s", "The certificate was saved to " + out);
	}

	/** Makes the help window (once) and shows or hides it. */
	void doHelpDialog(final boolean show) {
		// The dialog is built only once; later calls just show or hide it.
		if (helpDialog == null) {
			final URL home = SysUtils.getEWResource("help/index.html");
			if (home == null) {
				InformInquire.informErrorText("Help", "The help pages are missing from this program.");
				return;
			}
			try {
				helpDialog = new HelpDialog(frame, home, SysUtils.getEWResource("help/style.css"));
			} catch (IOException e) {
				EncryptionWizard.logFailure("Error opening the help pages", e);
				InformInquire.informErrorText("Help", "%s", "The help pages could not be opened:  " + Log.d(e));
				return;
			}
		}
		helpDialog.setVisible(show);
		if (show) {
			helpDialog.toFront();
		}
	}

	void showLogDialog() {
		// A new log dialog is made for each call and disposed once setVisible returns.
		final LogDialog dialog = new LogDialog(frame);
		dialog.setSize(720, 480);
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
		dialog.dispose();
	}

	/** Starts the program again with every logger on, writing to a file the user picks. */
	void showRestartDebuggingDialog() {
		// Only answer 1, "Choose log file", goes on; anything else, including closing the dialog,
		// returns.
		if (inquire(frame, "Restart with full logging", 2, Constants.EW + " will close and start again, recording"
				+ " everything it does in a log file you choose.##Continue?", 1, "Choose log file", 2, "Cancel") != 1) {
			return;
		}
		final SafeFileChooser chooser = SafeFileChooser.logs();
		chooser.setSafeSelectedFile("EncryptionWizard-debug.log");
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			// The relaunch gets the log argument built from the chosen path and the check for
			// unsaved keychains; when it fails with an IllegalStateException, its message is shown
			// and the program keeps running.
			SysUtils.relaunchProgram(Collections.singletonList("--log=v,f:-" + chooser.getSafeSelectedFile().getAbsolutePath()),
					kcm::checkUnsavedKeychains);
		} catch (IllegalStateException e) {
			InformInquire.informErrorText("Restart", "%s", e.getMessage());
		}
	}

	void showAboutDialog() {
		BufferedImage biggest = null;
		// The widest program icon is picked for the dialog; with none found, the dialog shows its
		// default icon.
		for (final BufferedImage i : UIU.getEWIcons()) {
			if (biggest == null || i.getWidth() > biggest.getWidth()) {
				biggest = i;
			}
		}
		final String text = "<html><b>" + Constants.EW + "</b><br>" + StringUtils.encodeHTML(Constants.IMPLEMENTATION)
				+ "<br>Version " + StringUtils.encodeHTML(Constants.VERSION)
				+ "<br><br>Cryptography:  " + StringUtils.encodeHTML(crypto.getName())
				+ (crypto.isFIPSLoaded() ? " (FIPS&nbsp;140-2)" : "")
				+ "<br>Java " + StringUtils.encodeHTML(System.getProperty("java.version"))
				+ "<br><br>Support:  " + Constants.OFFICE_EMAIL;
		JOptionPane.showMessageDialog(frame, text, "About " + Constants.EW, JOptionPane.INFORMATION_MESSAGE,
				biggest != null ? new ImageIcon(biggest) : null);
	}

	/** Offers to save changed keychains, then ends the program, which saves the preferences. */
	void doQuit() {
		// Unsaved keychains are handled before the window hides, then the program exits with
		// SUCCESS.
		kcm.checkUnsavedKeychains();
		frame.setVisible(false);
		EncryptionWizard.exit(EncryptionWizard.EXIT.SUCCESS);
	}
}
