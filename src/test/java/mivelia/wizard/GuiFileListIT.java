/*
 * Exercises the main window's file list through GuiDriver. Each test writes files under work,
 * starts the program, fires named actions with act, and waits on conditions over the list's paths,
 * entries, selection or rendered text. Reads run through onEdt. The helpers at the end turn any
 * exception into an empty result, so a condition checked while the list is changing reads as not
 * yet met instead of throwing. MethodOrderer.OrderAnnotation runs the @Order(1) test before the
 * two tests without an order.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import mivelia.JarRun;
import mivelia.io.EWFile;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The main window's list: its inputs, adding, selecting, removing, refreshing, display and order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiFileListIT {
	/**
	 * A fresh folder for each test's files, made by JUnit before the test and removed after it.
	 */
	@TempDir
	Path work;

	@Test
	@Order(1) // the program starts with these arguments
	void listsInputsAndMatchesInTheChosenStyleAndOrder() throws Exception {
		final Path a = write(work.resolve("a.txt"), "alpha");
		final Path z = write(work.resolve("z.txt"), "zed");
		final Path log = write(work.resolve("logs/deep/x.log"), "log");
		write(work.resolve("logs/deep/x.txt"), "not matched");
		// Encrypts z.txt with the jar before the window starts, so z.txt.wzd exists as an
		// encrypted input; a nonzero exit stops the test here.
		assertEquals(0, JarRun.run(work, null, "-e", "-p", "pass", "-D", "z.txt").exit);
		final Path zw = work.resolve("z.txt.wzd");
		// The -M argument adds matches of the glob **.log under logs, so logs/deep/x.log is listed
		// and the x.txt beside it is not.
		start(a.toString(), zw.toString(), "-Mglob:**.log:" + work.resolve("logs"));
		// Expected in path order: a.txt, the .log match, then the encrypted file.
		assertEquals(List.of(a, log, zw), paths());

		// sortEncrypted toggles: the first call moves the encrypted file to the top, and the
		// second restores name order.
		act("sortEncrypted");
		waitFor(() -> paths0().get(0).equals(zw), "the encrypted file first");
		act("sortEncrypted");
		waitFor(() -> paths0().get(0).equals(a), "the name order back");

		// Entry 1 is the .log match; it renders as x.log with names only and as its whole path
		// with full display.
		act("fileDisplayName");
		waitFor(() -> rendered(1).equals("x.log"), "names only; shown: " + rendered(1));
		act("fileDisplayFull");
		waitFor(() -> rendered(1).equals(log.toString()), "full paths; shown: " + rendered(1));
	}

	@Test
	void addsByChooserDropAndPaste() throws Exception {
		final Path a = write(work.resolve("a.txt"), "alpha");
		final Path b = write(work.resolve("dir/b.txt"), "beta");
		final Path c = write(work.resolve("c.txt"), "gamma");
		final Path d = write(work.resolve("d.txt"), "delta");
		start();
		act("addFile");
		// Choosing a folder adds the folder's own entry and also the files inside it, so dir and
		// dir/b.txt both appear.
		chooseFiles("Add files or folders", a, work.resolve("dir"));
		waitFor(() -> paths0().containsAll(List.of(a, work.resolve("dir"), b)), "the chosen file and folder");

		final TransferHandler th = GuiMode.get().fileList.getTransferHandler();
		// Imports c as a drop would, by handing a file-list Transferable straight to the list's
		// TransferHandler on the event thread.
		onEdt(() -> th.importData(new TransferHandler.TransferSupport(GuiMode.get().fileList, files(c))));
		waitFor(() -> paths0().contains(c), "the dropped file");

		final JMenuItem paste = menuItem("Edit", "Paste");
		// The menu's Paste acts on the focused list, so the list must own the focus before the
		// menu item is clicked.
		focusList();
		waitFor(() -> GuiMode.get().fileList.isFocusOwner(), "the list focused (the menu's Paste works on the focused list)");
		// The clipboard is set on the event thread, and then Paste is clicked so the list reads
		// it.
		onEdt(() -> { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(files(d), null); return null; });
		click(paste);
		waitFor(() -> paths0().contains(d), "the pasted file");

		// Plain text on the clipboard is not a file list, so Paste asks how to handle it; treating
		// it as a file leads to a name prompt.
		onEdt(() -> { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Meeting notes\nsecond line"), null); return null; });
		click(paste);
		answer("Paste Handling", "Pretend it's a file");
		final java.awt.Window name = dialog("Fake a filename");
		// The proposed name is the text with its spaces and line break dropped, plus .txt:
		// "Meeting notes" and "second line" give Meetingnotessecondline.txt.
		assertEquals("Meetingnotessecondline.txt", find(name, JTextField.class, null).getText());
		type(name, JTextField.class, 0, "notes.txt");
		click(name, "OK");
		waitFor(() -> entries0().stream().anyMatch(f -> f.getStoredName().equals("notes.txt")), "the pasted text as notes.txt");
		final EWFile notes = entries0().stream().filter(f -> f.getStoredName().equals("notes.txt")).findFirst().orElseThrow();
		// The saved file holds the pasted text with a line break added at the end.
		assertEquals("Meeting notes\nsecond line\n", Files.readString(notes.getFullPath()));
	}

	@Test
	void selectsRemovesAndRefreshes() throws Exception {
		final Path a = write(work.resolve("a.txt"), "alpha");
		final Path b = write(work.resolve("b.txt"), "beta");
		final Path c = write(work.resolve("c.txt"), "gamma");
		// Makes c.txt.wzd, so the list holds three plain entries and one encrypted one.
		assertEquals(0, JarRun.run(work, null, "-e", "-p", "pass", "c.txt").exit);
		final Path cw = work.resolve("c.txt.wzd");
		start(a.toString(), b.toString(), c.toString(), cw.toString());
		// Each select action replaces the selection rather than adding to it: after
		// selectUnencrypted only a, b and c are selected, and cw no longer is.
		act("selectEncrypted");
		waitFor(() -> selected0().equals(List.of(cw)), "the encrypted entry selected");
		act("selectUnencrypted");
		waitFor(() -> selected0().equals(List.of(a, b, c)), "the plain entries selected");
		act("clearSelection");
		waitFor(() -> selected0().isEmpty(), "nothing selected");

		select(b);
		act("remFile");
		// Removing drops only the selected entry and keeps the others in their order.
		waitFor(() -> paths0().equals(List.of(a, c, cw)), "b's entry removed");
		assertTrue(Files.exists(b), "removing an entry keeps its file");

		// Deleting c on disk leaves its entry in the list until refresh, which drops entries whose
		// files are gone.
		Files.delete(c);
		act("refresh");
		waitFor(() -> paths0().equals(List.of(a, cw)), "the deleted file dropped");
	}

	/** Clicks below the list's entries, as a user does before pasting, so the list has the focus. */
	private static void focusList() throws Exception {
		// Geometry is read on the event thread. The click point is at mid-width, 5 pixels above
		// the bottom of the visible area: a list at (100, 200), 400 wide with 300 visible, is
		// clicked at (300, 495).
		final java.awt.Point p = onEdt(() -> {
			final var l = GuiMode.get().fileList;
			final java.awt.Point o = l.getLocationOnScreen();
			return new java.awt.Point(o.x + l.getWidth() / 2, o.y + l.getVisibleRect().height - 5);
		});
		final java.awt.Robot r = new java.awt.Robot();
		r.mouseMove(p.x, p.y);
		r.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the robot's events are processed, so the caller's focus check sees the
		// click.
		r.waitForIdle();
	}

	/**
	 * A Transferable offering only javaFileListFlavor, whose data is a List of File as that flavor
	 * requires; getTransferData ignores which flavor is asked for.
	 */
	private static Transferable files(final Path... p) {
		return new Transferable() {
			@Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			@Override public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
			@Override public Object getTransferData(DataFlavor f) { return List.of(p).stream().map(Path::toFile).toList(); }
		};
	}

	/** The menu item with this text in the main window's menu with this name. */
	private static JMenuItem menuItem(final String menu, final String text) throws Exception {
		// Looks only at the direct components of the named menu, so items inside submenus are not
		// found; no match ends in an AssertionError.
		return onEdt(() -> {
			final javax.swing.JMenuBar bar = GuiMode.getPrimaryFrame().getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				if (bar.getMenu(i).getText().equals(menu)) {
					for (final java.awt.Component c : bar.getMenu(i).getMenuComponents()) {
						if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
							return (JMenuItem) c;
						}
					}
				}
			}
			throw new AssertionError("no menu item " + menu + " > " + text);
		});
	}

	/** The text the list's renderer shows for the entry at index i. */
	private static String rendered(final int i) {
		try {
			return onEdt(() -> {
				final var l = GuiMode.get().fileList;
				// Asks the renderer for the entry drawn as neither selected nor focused, then
				// reads the text of the component it returns.
				final var c = l.getCellRenderer().getListCellRendererComponent(l, l.getModel().getElementAt(i), i, false, false);
				return textOf(c);
			});
		} catch (Exception e) {
			// Any failure yields an empty string, so a waitFor condition on the text reads as
			// false.
			return "";
		}
	}

	/**
	 * Empty on any exception, like entries0 and selected0 below, so conditions given to waitFor
	 * can call it without throwing.
	 */
	private static List<Path> paths0() {
		try { return paths(); } catch (Exception e) { return List.of(); }
	}

	private static List<EWFile> entries0() {
		try { return entries(); } catch (Exception e) { return List.of(); }
	}

	private static List<Path> selected0() {
		try { return selected(); } catch (Exception e) { return List.of(); }
	}
}
