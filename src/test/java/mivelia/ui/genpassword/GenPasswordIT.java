/*
 * Drives the passphrase dialog end to end: it sets a short clipboard wipe delay, generates a
 * 23-character passphrase, copies it and waits for the clipboard to change again, narrows the
 * lowercase and special character sets, and saves the settings. The saved passgen.conf is the only
 * state passed from the GUI half to the command-line half. It is checked as properties, then
 * copied into the temporary folder's data/config-ew for a separate -G run of the jar. GUI steps go
 * through the static GuiDriver helpers, and Swing state is touched only inside onEdt or
 * invokeLater.
 */
package mivelia.ui.genpassword;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import mivelia.JarRun;
import mivelia.wizard.prefs.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Generate Passphrase dialog generates, copies with a timed wipe, and saves passgen.conf for -G. */
class GenPasswordIT {
	@TempDir
	Path work;

	@Test
	void generatesCopiesAndSavesSettingsThatGenReads() throws Exception {
		start();
		// Set before the dialog opens, so the wipe awaited after Copy comes soon enough for
		// waitFor.
		ConfigManager.getPreferences().set_clipboard_clear_delay(2);
		act("genPass");
		final Window d = dialog("Generate Passwords");
		final JSpinner length = find(d, JSpinner.class, null);
		onEdt(() -> { length.setValue(23); return null; });
		click(d, "Generate Passphrase");
		// The generated passphrase sits in a read-only field, so the first non-editable text field
		// is the output field.
		final JTextField field = findAll(d, JTextField.class, null).stream().filter(f -> !f.isEditable()).findFirst().get();
		// Waiting for exactly 23 characters means a passphrase made before the spinner change is
		// not taken.
		waitFor(() -> field.getText().length() == 23, "a passphrase of 23 characters");
		final String pass = field.getText();
		click(d, "Copy");
		waitFor(() -> pass.equals(clipboard()), "the passphrase on the clipboard");
		// Also passes when the clipboard cannot be read as a string, because clipboard() then
		// gives null and pass.equals(null) is false.
		waitFor(() -> !pass.equals(clipboard()), "the clipboard wiped");

		// 'o' left out of the lowercase letters must stay out when the specials are changed
		clickLabel(d, "Lowercase");
		final Window lower = dialog("Lowercase Character Options");
		// Unchecking "o" puts it in EXCLUSION_LIST, where it must still be after the specials
		// dialog is used.
		onEdt(() -> { find(lower, JCheckBox.class, "o").setSelected(false); return null; });
		click(lower, "OK");
		clickLabel(d, "Special");
		final Window specials = dialog("Special Character Options");
		onEdt(() -> { find(specials, JCheckBox.class, "-").setSelected(false); return null; });
		click(specials, "OK");
		// The specials dialog must be closed before Save so that its choice is part of what is
		// saved.
		waitFor(() -> !specials.isShowing(), "the specials closed");
		click(d, "Save Settings");
		answer("Message", "OK");

		final Path conf = dataDir().resolve("config-ew/passgen.conf");
		final Properties p = new Properties();
		p.load(Files.newBufferedReader(conf));
		assertEquals("23", p.getProperty("NUM_CHARS"));
		assertTrue(p.getProperty("EXCLUSION_LIST").contains("o"), p.toString());
		assertTrue(p.getProperty("EXCLUSION_LIST").contains("-"), p.toString());

		Files.createDirectories(work.resolve("data/config-ew"));
		Files.copy(conf, work.resolve("data/config-ew/passgen.conf"));
		final JarRun gen = JarRun.run(work, null, "-G");
		// Strips the output and removes everything up to the last newline, leaving only the last
		// line: "header\nabc" gives "abc".
		final String out = gen.out.strip().replaceAll("(?s).*\n", "");
		assertEquals(23, out.length(), gen.toString());
		assertFalse(out.contains("o") || out.contains("-"), out);
	}

	/** Read on the event thread, where the program writes it: an X11 clipboard read off it can deadlock with that write. */
	private static String clipboard() {
		try {
			// Any failure of the read, including a non-string content, is turned into null by the
			// catch.
			return onEdt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A click on the "Min <text>" label opens that class's options dialog. invokeLater does not
	 * wait, so callers find the dialog with dialog(title). The event has click count 1 at x=1,
	 * y=1, with no modifiers.
	 */
	private static void clickLabel(final Window d, final String text) throws Exception {
		final JLabel l = find(d, JLabel.class, "Min " + text);
		javax.swing.SwingUtilities.invokeLater(() -> l.dispatchEvent(
				new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
	}
}
