/*
 * Drives the Swing main window in the test's own JVM through GuiDriver, once to build an archive
 * and once to expand one, and uses the text-mode jar for the other side of each exchange. Each
 * step waits for the wizard panel shown on the glass pane, fills its fields by index, and clicks
 * its buttons by their text. report() then answers the closing dialog and returns its text for the
 * checks.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import mivelia.JarRun;
import mivelia.ui.bits.FilePanel;
import mivelia.ui.bits.ProgressPanel;
import mivelia.ui.wizards.ArchivePanel;
import mivelia.ui.wizards.KeyChooserTabPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Archive the list into a .wza, and expand an archive into a chosen folder. */
class GuiArchiveIT {
	@TempDir
	Path work;

	@Test
	void archivesTheList() throws Exception {
		write(work.resolve("in/a.txt"), "alpha");
		write(work.resolve("in/sub/b.txt"), "beta");
		// 48 << 20 is 48 MiB of bytes from a seeded Random, so the run lasts long enough for the
		// progress panel to be caught, and the content is the same each time.
		final byte[] big = new byte[48 << 20];
		new java.util.Random(1).nextBytes(big);
		Files.write(work.resolve("in/big.bin"), big);
		start(work.resolve("in").toString());
		select(work.resolve("in")); // the folder alone brings the files listed under it
		act("archive");
		final ArchivePanel ap = glass(ArchivePanel.class);
		final Path wza = work.resolve("all.wza");
		type(ap, JTextField.class, 0, wza.toString());
		click(ap, "Next");
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		type(k, JPasswordField.class, 0, "pass one");
		type(k, JPasswordField.class, 1, "pass one");
		click(k, "Add");
		click(k, "Next");
		// Passes once the glass pane is a showing ProgressPanel whose texts include Archiving.
		waitFor(() -> progress().contains("Archiving"), "the progress panel while archiving");
		assertTrue(report().contains("archived successfully"));
		assertTrue(paths().contains(wza), paths().toString());

		final JarRun x = JarRun.run(work, null, "-x" + work.resolve("out"), "-p", "pass one", wza.toString());
		// names are stored relative to the start folder, or whole when outside it, as in text mode
		final Path in = work.resolve("out").resolve(work.getRoot().relativize(work)).resolve("in");
		assertEquals("beta", Files.readString(in.resolve("sub/b.txt")), x.toString());
		assertEquals("alpha", Files.readString(in.resolve("a.txt")));
	}

	/** The text of the progress panel over the main window, if it shows. */
	private static String progress() {
		try {
			// Any failure, or a glass pane that is another panel or hidden, yields "", so waitFor
			// simply polls again.
			return onEdt(() -> {
				final java.awt.Component g = GuiMode.getPrimaryFrame().getGlassPane();
				return g instanceof ProgressPanel && g.isShowing() ? describe((ProgressPanel) g) : "";
			});
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void expandsIntoAChosenFolder() throws Exception {
		write(work.resolve("a.txt"), "alpha");
		write(work.resolve("sub/b.txt"), "beta");
		// The archive is built in text mode from one file and one folder, so only expansion goes
		// through the GUI.
		final JarRun a = JarRun.run(work, null, "-aall.wza", "-p", "pass two", "a.txt", "sub");
		final Path wza = work.resolve("all.wza");
		assertTrue(Files.exists(wza), a.toString());
		start(wza.toString());
		act("expand");
		final FilePanel fp = glass(FilePanel.class);
		final Path dest = work.resolve("dest");
		Files.createDirectories(dest);
		type(fp, JTextField.class, 0, dest.toString());
		click(fp, "Next");
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		type(k, JPasswordField.class, 0, "pass two");
		click(k, "OK");
		// The report counts the one selected .wza, while both stored entries must appear under
		// dest with the sub folder kept.
		assertTrue(report().contains("1 file expanded successfully"));
		assertEquals("alpha", Files.readString(dest.resolve("a.txt")));
		assertEquals("beta", Files.readString(dest.resolve("sub/b.txt")));
	}
}
