/*
 * Runs the key pair wizard through its steps, typing a PKCS#12 path, the password twice, an alias,
 * a subject name and a PEM path. It then checks the files and the shown fingerprint outside the
 * GUI. The PEM certificate must match the one stored under the alias in the PKCS#12 file. The jar
 * must encrypt with the certificate (-e -k) and decrypt with the key store and password (-d -k
 * -P).
 */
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

import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import mivelia.JarRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key pair wizard writes a PKCS#12 file and a PEM certificate and shows its fingerprint;
 * the certificate encrypts (-e -k) what the PKCS#12 file decrypts (-d -k -P).
 */
class GenKeyPairIT {
	/**
	 * Used both to open the PKCS#12 store and to read the private key inside it.
	 */
	private static final String PIN = "Secret#pass1";

	@TempDir
	Path work;

	@Test
	void makesKeyPairWhoseCertificateEncryptsAndKeyDecrypts() throws Exception {
		final Path p12 = work.resolve("me.p12"), pem = work.resolve("me.pem");
		final Path a = write(work.resolve("a.txt"), "alpha");
		start();

		act("genKeypair");
		// Step 1 takes no input; each later step is found again by its step title before typing.
		click(step(1), "Next");
		Window w = step(2);
		type(w, JTextField.class, 0, p12.toString());
		click(w, "Next");
		w = step(3);
		// Index 0 is the password and index 1 its confirmation; both must match for Next to go on.
		type(w, JPasswordField.class, 0, PIN);
		type(w, JPasswordField.class, 1, PIN);
		click(w, "Next");
		w = step(4);
		// This text becomes the key store alias, looked up later as "My Key".
		type(w, JTextField.class, 0, "My Key");
		click(w, "Next");
		w = step(5);
		// Typed as the common name; the certificate subject must then be exactly CN=Test Person.
		type(w, JTextField.class, 0, "Test Person");
		click(w, "Next");
		w = step(6);
		type(w, JTextField.class, 0, pem.toString());
		click(w, "Finish");
		final Window done = dialog("New Key Pair (");
		final JTextArea out = find(done, JTextArea.class, null);
		// The result text is filled in while the key is made, so the test polls for its end marker
		// before reading it.
		waitFor(() -> out.getText().contains("Finished!"), "the key pair made");
		Thread.sleep(1500); // the wizard shows the dialog again when it ends
		onEdt(() -> { done.dispose(); return null; });

		final X509Certificate cert;
		try (InputStream in = Files.newInputStream(pem)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		assertEquals("CN=Test Person", cert.getSubjectX500Principal().getName());
		// Recomputes the fingerprint as uppercase hex without separators, over the SHA-1 of the
		// DER-encoded certificate, to match the dialog's text.
		final String sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
		assertTrue(out.getText().contains("SHA-1 fingerprint is:\n" + sha1), out.getText());
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(p12)) {
			ks.load(in, PIN.toCharArray());
		}
		assertEquals(cert, ks.getCertificate("My Key"));
		assertNotNull(ks.getKey("My Key", PIN.toCharArray()));

		// the certificate encrypts, the key file decrypts
		final JarRun byCert = JarRun.run(work, null, "-e", "-k", pem.toString(), a.toString());
		assertEquals(0, byCert.exit, byCert.toString());
		Files.delete(a);
		// -e wrote a.txt.wzd next to the input. The input was deleted first, so a.txt can only
		// come back from this decryption.
		final JarRun byKey = JarRun.run(work, null, "-d", "-k", p12.toString(), "-P", PIN, work.resolve("a.txt.wzd").toString());
		assertEquals("alpha", Files.readString(a), byKey.toString());
	}

	private static Window step(final int n) throws Exception {
		return dialog("(step " + n + " of 7)");
	}
}
