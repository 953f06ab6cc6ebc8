/*
 * Exports the SoftHSM2 card's certificate from the CAC/PIV dialog and compares it with the PEM
 * that keytool wrote when Card.make() built the token. A wrong PIN is answered first and the card
 * is accessed again with the right one. chooseAlias selects the alias only after both checks have
 * ended.
 */
package mivelia.ui.smartcard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export CAC/PIV certificate writes the card's certificate to a PEM file. */
class SmartCardExportIT {
	@TempDir
	Path work;

	@Test
	void exportsTheCardCertificate() throws Exception {
		final Path pem = Card.make();
		start();
		act("exportCAC");
		final Container d = (Container) dialog("Select a CAC/PIV Certificate");
		// Registered before any PIN is answered, so both the refused check and the accepted one
		// are counted.
		final AtomicInteger checks = Card.checks(d);
		Card.pin("9999"); // refused, after which the card can be accessed again
		click(d, "Access Card");
		Card.pin(Card.PIN);
		Card.chooseAlias(d, checks, 2);
		click(d, "Export");
		final Container chooser = (Container) dialog("Save");
		final Path out = work.resolve("exported.pem");
		type(chooser, JTextField.class, 0, out.toString());
		click(chooser, "Save");
		assertTrue(answer("Export", "OK").contains("saved to " + out));
		assertTrue(Files.readString(out).startsWith("-----BEGIN CERTIFICATE-----"));
		// Compares parsed certificates, so line layout differences between the two PEM files do
		// not matter.
		assertEquals(read(pem), read(out));
	}

	private static Certificate read(final Path p) throws Exception {
		try (InputStream in = Files.newInputStream(p)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
