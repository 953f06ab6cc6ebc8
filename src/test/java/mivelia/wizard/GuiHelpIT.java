/*
 * Checks the help browser, the About box, the message log and system information windows, the data
 * folder action and the wrapper script. Each test fires actions through GuiDriver, finds dialogs
 * by title and answers save choosers with files under work. Saved results are read back from disk
 * with read, which returns an empty string while a file is missing or unreadable, so waitFor
 * conditions on it stay unmet.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.event.HyperlinkEvent;

import mivelia.ui.bits.WzdHTMLPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help, About, the log and system information with their Save, the data folder, the wrapper script. */
class GuiHelpIT {
	@TempDir
	Path work;

	@Test
	void browsesHelpInsideTheJar() throws Exception {
		start();
		act("help");
		final Window help = dialog("Encryption Wizard Help");
		final WzdHTMLPane page = find(help, WzdHTMLPane.class, null);
		// The help pages are loaded from inside the jar, so the page URL has the jar: scheme.
		assertTrue(onEdt(() -> page.getPage().toString()).startsWith("jar:"));
		// Resolved against the current page, so the FAQ is looked up beside it in the jar, with
		// the error17 anchor.
		final URL faq = onEdt(() -> new URL(page.getPage(), "faq.html#error17"));
		// Fires, on the event thread, the hyperlink event that a click on such a link would
		// produce.
		onEdt(() -> { page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, faq)); return null; });
		waitFor(() -> text(page).contains("What is Error 17?"), "the FAQ's Error 17 entry");
		// Back, Forward and Home walk the pane's history: from the FAQ back to home, forward to
		// the FAQ again, then home.
		click(toolbar(help, "Back"));
		waitFor(() -> text(page).contains("Topics"), "the home page again");
		click(toolbar(help, "Forward"));
		waitFor(() -> text(page).contains("What is Error 17?"), "the FAQ again");
		click(toolbar(help, "Home"));
		waitFor(() -> text(page).contains("Topics"), "the home page");
	}

	@Test
	void showsAboutLogAndSystemInfoAndSavesThem() throws Exception {
		start();
		act("about");
		// The About dialog's text must mention Version.
		assertTrue(answer("About Encryption Wizard", "OK").contains("Version"));

		act("log");
		final Window log = dialog("Message Log");
		click(log, "Save to File");
		final Path logFile = work.resolve("log.txt");
		chooseFiles("Save", logFile);
		waitFor(() -> Files.exists(logFile), "the log saved");
		assertTrue(read(logFile).contains("INIT"), read(logFile));
		click(log, "Close");

		act("systemInfo");
		final Window info = dialog("System Information");
		click(info, "Save to File");
		final Path infoFile = work.resolve("info.txt");
		chooseFiles("Save", infoFile);
		// Saving system information reports with a message dialog, which is dismissed before the
		// file check; the log save above is checked without one.
		answer("Message", "OK");
		waitFor(() -> read(infoFile).contains("java.version"), "the system information saved");
		click(info, "Close");
	}

	@Test
	void opensTheDataFolderAndWritesTheWrapperScript() throws Exception {
		start();
		// Removes the data folder, so the action must offer to create it before opening it.
		wipeData();
		Files.delete(dataDir());
		act("openDataDir");
		answer("Create?", "Yes, create and open folder");
		waitFor(() -> Files.isDirectory(dataDir()), "the data folder made");
		// no file manager here: the program says so, naming the folder
		final Window fm = dialog("File Manager Failure");
		assertTrue(describe(fm).contains(dataDir().toString()), describe(fm));
		// Closed directly, since the dialog is only checked for the folder's name.
		onEdt(() -> { fm.dispose(); return null; });

		// The wrapper action belongs to the LinuxDesktopProvider manager rather than to GuiMode,
		// so it is fired through SwingUtilitiesAct.
		SwingUtilitiesAct.act("LinuxDesktopProvider", "wrapper");
		answer("Generate Wrapper Script", "OK");
		final Path script = work.resolve("ew");
		chooseFiles("Save", script);
		answer("Success", "OK");
		final String text = read(script);
		// The script must start with a shebang and name the jar given by the security.jar
		// property.
		assertTrue(text.startsWith("#!") && text.contains(System.getProperty("security.jar")), text);
	}

	private static JButton toolbar(final Window w, final String name) throws Exception {
		for (final JButton b : findAll(w, JButton.class, null)) {
			final Action a = b.getAction();
			// Matched by the Action's NAME rather than by the button's text; buttons without an
			// action are skipped.
			if (a != null && name.equals(a.getValue(Action.NAME))) {
				return b;
			}
		}
		throw new AssertionError("no toolbar button " + name);
	}

	private static String text(final WzdHTMLPane p) {
		try {
			return onEdt(() -> p.getDocument().getText(0, p.getDocument().getLength()));
		} catch (Exception e) {
			return "";
		}
	}

	private static String read(final Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs an action of another ActionManager, such as the platform's. */
	static final class SwingUtilitiesAct {
		static void act(final String manager, final String code) {
			// invokeLater returns at once, so a modal dialog that the action opens does not block
			// the test thread, which then answers it.
			javax.swing.SwingUtilities.invokeLater(() -> ActionManager.getManager(manager).getAction(code)
					.actionPerformed(new java.awt.event.ActionEvent(GuiMode.getPrimaryFrame(), 0, code)));
		}
	}
}
