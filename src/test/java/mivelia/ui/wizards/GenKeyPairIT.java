package mivelia.ui.wizards;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import mivelia.JarRun;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.wizard.prefs.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * G10: the key pair wizard writes a PKCS#12 file and a PEM certificate and shows its fingerprint;
 * the certificate encrypts (window and -e -k) what the PKCS#12 file decrypts (window and -d -k -P).
 */
class GenKeyPairIT {
	private static final String PIN = "Secret#pass1";

	@TempDir
	Path work;

	@Test
	void makesKeyPairWhoseCertificateEncryptsAndKeyDecrypts() throws Exception {
		final Path p12 = work.resolve("me.p12"), pem = work.resolve("me.pem");
		final Path a = write(work.resolve("a.txt"), "alpha"), b = write(work.resolve("b.txt"), "bravo");
		start();
		final ConfigManager cm = ConfigManager.getPreferences();
		cm.set_prompt_for_metadata(false);
		cm.set_post_proc_inputs(PostProcInputHandling.NOTHING);
		cm.set_file_ask_output(false);

		act("genKeypair");
		click(step(1), "Next");
		Window w = step(2);
		type(w, JTextField.class, 0, p12.toString());
		click(w, "Next");
		w = step(3);
		type(w, JPasswordField.class, 0, PIN);
		type(w, JPasswordField.class, 1, PIN);
		click(w, "Next");
		w = step(4);
		type(w, JTextField.class, 0, "My Key");
		click(w, "Next");
		w = step(5);
		type(w, JTextField.class, 0, "Test Person");
		click(w, "Next");
		w = step(6);
		type(w, JTextField.class, 0, pem.toString());
		click(w, "Finish");
		final Window done = dialog("New Key Pair (");
		final JTextArea out = find(done, JTextArea.class, null);
		waitFor(() -> out.getText().contains("Finished!"), "the key pair made");
		Thread.sleep(1500); // the wizard shows the dialog again when it ends
		onEdt(() -> { done.dispose(); return null; });

		final X509Certificate cert;
		try (InputStream in = Files.newInputStream(pem)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		assertEquals("CN=Test Person", cert.getSubjectX500Principal().getName());
		final String sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
		assertTrue(out.getText().contains("SHA-1 fingerprint is:\n" + sha1), out.getText());
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(p12)) {
			ks.load(in, PIN.toCharArray());
		}
		assertEquals(cert, ks.getCertificate("My Key"));
		assertNotNull(ks.getKey("My Key", PIN.toCharArray()));

		// the window encrypts to the certificate, the command line decrypts with the key file
		add(a);
		select(a);
		act("encrypt");
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		onEdt(() -> { find(k, JTabbedPane.class, null).setSelectedIndex(2); return null; });
		type(k, JTextField.class, 0, pem.toString());
		click(k, "OK");
		final JList<?> keys = find(k, mivelia.ui.filelist.FastList.class, null);
		waitFor(() -> keys.getModel().getSize() == 1, "the certificate in the key list");
		click(k, "Next");
		assertTrue(report().contains("1 file encrypted successfully"));
		Files.delete(a);
		final JarRun byKey = JarRun.run(work, null, "-d", "-k", p12.toString(), "-P", PIN, work.resolve("a.txt.wzd").toString());
		assertEquals("alpha", Files.readString(a), byKey.toString());

		// the command line encrypts to the certificate, the window decrypts with the key file
		final JarRun byCert = JarRun.run(work, null, "-e", "-k", pem.toString(), b.toString());
		assertEquals(0, byCert.exit, byCert.toString());
		Files.delete(b);
		final Path bw = work.resolve("b.txt.wzd");
		add(bw);
		select(bw);
		act("decrypt");
		final KeyChooserTabPanel d = glass(KeyChooserTabPanel.class);
		onEdt(() -> { find(d, JTabbedPane.class, null).setSelectedIndex(2); return null; });
		type(d, JTextField.class, 0, p12.toString());
		click(d, "Access");
		final Window pw = dialog("Enter password or PIN");
		type(pw, JPasswordField.class, 0, PIN);
		click(pw, "OK");
		final JList<?> aliases = findAll(d, mivelia.ui.filelist.FastList.class, null).get(0);
		waitFor(() -> aliases.getModel().getSize() == 1, "the key in the list");
		onEdt(() -> { aliases.setSelectedIndex(0); return null; });
		click(d, "OK");
		assertTrue(report().contains("1 file decrypted successfully"));
		assertEquals("bravo", Files.readString(b));
	}

	private static Window step(final int n) throws Exception {
		return dialog("(step " + n + " of 7)");
	}
}
