/*
 * Encrypts three files with the text-mode jar, two with a passphrase and one for the me.pem
 * certificate, then decrypts each from the main window in a separate wizard run. The passphrase
 * case uses the key chooser's first field. The key-file case switches to the tab at index 2, opens
 * the PKCS#12 file, enters the PIN in its dialog and picks the listed key. The third file has its
 * last byte flipped, which raises the Error 17 dialog; the test answers it with Ignore.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import mivelia.JarRun;
import mivelia.ui.smartcard.KeyStorePanel;
import mivelia.ui.wizards.KeyChooserTabPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Decrypt from the main window with a passphrase, with a PKCS#12 key file, and past an error 17. */
class GuiDecryptIT {
	@TempDir
	Path work;

	@Test
	void decryptsWithPassphraseKeyFileAndError17() throws Exception {
		final Path p12 = Keys.p12(work);
		write(work.resolve("a.txt"), "alpha");
		write(work.resolve("b.txt"), "beta");
		write(work.resolve("c.txt"), "gamma ".repeat(2000));
		assertEquals(0, JarRun.run(work, null, "-e", "-p", "pass one", "-D", "a.txt", "c.txt").exit);
		assertEquals(0, JarRun.run(work, null, "-e", "-k", "me.pem", "-D", "b.txt").exit);
		final Path c = work.resolve("c.txt.wzd");
		final byte[] bytes = Files.readAllBytes(c);
		bytes[bytes.length - 1] ^= 1; // spoils the outermost HMAC only
		Files.write(c, bytes);
		// All three files are listed at start, and each step selects one so the decrypt action
		// works on that file alone.
		start(work.resolve("a.txt.wzd").toString(), work.resolve("b.txt.wzd").toString(), c.toString());

		select(work.resolve("a.txt.wzd"));
		act("decrypt");
		KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		type(k, JPasswordField.class, 0, "pass one");
		click(k, "OK");
		assertTrue(report().contains("1 file decrypted successfully"));
		assertEquals("alpha", Files.readString(work.resolve("a.txt")));
		assertTrue(paths().contains(work.resolve("a.txt")), paths().toString());

		select(work.resolve("b.txt.wzd"));
		act("decrypt");
		k = glass(KeyChooserTabPanel.class);
		final KeyChooserTabPanel k2 = k;
		// The lambda needs an effectively final reference, hence the copy k2.
		onEdt(() -> { find(k2, JTabbedPane.class, null).setSelectedIndex(2); return null; });
		// past the Passphrase tab, the main window's menu (and its one-letter shortcuts) stays off
		assertFalse(onEdt(() -> GuiMode.getPrimaryFrame().getJMenuBar().isShowing()));
		final KeyStorePanel ks = find(k, KeyStorePanel.class, null);
		type(ks, JTextField.class, 0, p12.toString());
		click(ks, "Access");
		final java.awt.Window pin = dialog("Enter password or PIN");
		type(pin, JPasswordField.class, 0, Keys.PIN);
		click(pin, "OK");
		// The wait ends when a key is already selected; otherwise select0 picks the first entry
		// and returns false, so the next poll sees the selection.
		waitFor(() -> find0(ks).getSelectedIndex() >= 0 || select0(ks), "the key listed");
		click(ks, "OK");
		assertTrue(report().contains("1 file decrypted successfully"));
		assertEquals("beta", Files.readString(work.resolve("b.txt")));

		select(c);
		act("decrypt");
		k = glass(KeyChooserTabPanel.class);
		type(k, JPasswordField.class, 0, "pass one");
		click(k, "OK");
		assertTrue(answer("Error 17", "Ignore").contains("Error 17 in the FAQ"));
		assertTrue(report().contains("false positive error 17 ignored by user"));
		// Ignoring the error keeps the decrypted output, which must begin with the repeated word.
		assertTrue(Files.readString(work.resolve("c.txt")).startsWith("gamma gamma"));
	}

	private static JList<?> find0(final KeyStorePanel ks) {
		// Turns the checked exception of find into an unchecked one, so it can be called inside
		// the BooleanSupplier lambda.
		try {
			return find(ks, JList.class, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Selects the first key listed, if any. */
	private static boolean select0(final KeyStorePanel ks) {
		try {
			return onEdt(() -> {
				final JList<?> l = find0(ks);
				if (l.getModel().getSize() > 0) {
					l.setSelectedIndex(0);
				}
				// Always false, so the caller confirms the selection by reading the list again
				// rather than by trusting this call.
				return false;
			});
		} catch (Exception e) {
			return false;
		}
	}
}
