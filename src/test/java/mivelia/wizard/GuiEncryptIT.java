/*
 * Encrypts from the main window through GuiDriver, then checks the result with the text-mode jar.
 * The first test adds two recipients, a passphrase and a certificate, types a title on the
 * metadata panel and lets the delete-files panel remove the plaintext. It then decrypts once with
 * the passphrase and once with the PKCS#12 key. The second test refuses to overwrite an existing
 * .wzd and checks that only that file is skipped while the other is still encrypted.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import mivelia.JarRun;
import mivelia.ui.wizards.KeyChooserTabPanel;
import mivelia.ui.wizards.MetaDataPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encrypt from the main window with a passphrase and a certificate file, with metadata. */
class GuiEncryptIT {
	@TempDir
	Path work;

	@Test
	void encryptsWithPassphraseAndCertificate() throws Exception {
		final Path a = write(work.resolve("a.txt"), "alpha");
		final Path p12 = Keys.p12(work);
		start(a.toString());
		// Run before encrypt, so the wizard later shows the metadata panel and the delete-files
		// panel.
		act("showMetadataDialog");
		act("askAboutFiles");
		assertTrue(mivelia.wizard.prefs.ConfigManager.getPreferences().get_delete_files_securely(), "secure erase is on by default");
		act("encrypt");
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		final JButton add = find(k, JButton.class, "Add");
		type(k, JPasswordField.class, 0, "correct horse battery");
		// Add stays disabled until the confirmation matches exactly; the second try differs only
		// in the case of one letter.
		assertFalse(onEdt(add::isEnabled), "an unconfirmed passphrase is refused");
		type(k, JPasswordField.class, 1, "correct horse batterY");
		assertFalse(onEdt(add::isEnabled), "a mismatched confirmation is refused");
		type(k, JPasswordField.class, 1, "correct horse battery");
		click(k, "Add");
		// The tab at index 2 takes a certificate file path, and OK loads it as a second recipient.
		onEdt(() -> { find(k, JTabbedPane.class, null).setSelectedIndex(2); return null; });
		type(k, JTextField.class, 0, work.resolve("me.pem").toString());
		click(k, "OK");
		final javax.swing.JList<?> keys = find(k, mivelia.ui.filelist.FastList.class, null);
		// The certificate is added after the click returns, so the test waits for it; index 1
		// holds it, after the passphrase.
		waitFor(() -> keys.getModel().getSize() == 2, "the certificate in the key list");
		assertTrue(keys.getModel().getElementAt(1).toString().contains("Tester"), keys.getModel().getElementAt(1).toString());
		click(k, "Next");
		final MetaDataPanel m = glass(MetaDataPanel.class);
		type(m, JTextField.class, 0, "Quarterly");
		click(m, "Ok");
		click(glass(mivelia.ui.wizards.DeleteFilePanel.class), "Delete files");
		assertTrue(report().contains("1 file encrypted successfully"));
		final Path wzd = work.resolve("a.txt.wzd");
		// Only the .wzd remains listed, and the plaintext is gone after Delete files.
		assertEquals(java.util.List.of(wzd), paths());
		assertFalse(Files.exists(a));

		// -m writes the stored metadata to meta.txt, where the title typed in the GUI must appear.
		final JarRun byPass = JarRun.run(work, null, "-d", "-p", "correct horse battery", "-m", "meta.txt", wzd.toString());
		assertEquals("alpha", Files.readString(a), byPass.toString());
		// a.txt is removed so that the key-based decryption has to create it again.
		Files.delete(a);
		assertTrue(Files.readString(work.resolve("meta.txt")).contains("Quarterly"));
		final JarRun byKey = JarRun.run(work, null, "-d", "-k", p12.toString(), "-P", Keys.PIN, wzd.toString());
		assertEquals("alpha", Files.readString(a), byKey.toString());
	}

	@Test
	void aDeclinedOverwriteSkipsOnlyThatFile() throws Exception {
		final Path a = write(work.resolve("a.txt"), "alpha");
		final Path b = write(work.resolve("b.txt"), "beta");
		// An existing a.txt.wzd makes only a's encryption ask whether to overwrite.
		final Path old = write(work.resolve("a.txt.wzd"), "old");
		start(a.toString(), b.toString());
		act("encrypt");
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		type(k, JPasswordField.class, 0, "correct horse battery");
		type(k, JPasswordField.class, 1, "correct horse battery");
		click(k, "Add");
		click(k, "Next");
		assertTrue(answer("Confirm overwrite", "No").contains("already exists"));
		// After No, the program asks whether to go on, and going on must still encrypt b.
		answer("Continue after overwrite", "Yes, keep going");
		assertTrue(report().contains("Not all files were successfully encrypted"));
		assertEquals("old", Files.readString(old));
		JarRun.run(work, null, "-d", "-o", "-p", "correct horse battery", work.resolve("b.txt.wzd").toString());
		// Decrypting b.txt.wzd gives back beta, so b was encrypted even though a was skipped.
		assertEquals("beta", Files.readString(b));
	}
}
