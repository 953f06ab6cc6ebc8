package mivelia.ui.smartcard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTabbedPane;

import mivelia.bean.SmartCardAlias;
import mivelia.ui.wizards.KeyChooserTabPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encrypt to the card's certificate from the Smart Card tab and decrypt with
 * the card's key; a wrong PIN lists nothing, and the card can be accessed again in the same dialog.
 */
class SmartCardRoundTripIT {
	@TempDir
	Path work;

	@Test
	void encryptsToTheCardAndDecryptsWithItsKey() throws Exception {
		Card.make();
		final Path a = write(work.resolve("a.txt"), "alpha");
		start(a.toString());

		act("encrypt");
		final SmartCardPanel enc = cardTab();
		final AtomicInteger encChecks = Card.checks(enc);
		click(enc, "Access Card");
		Card.pin("9999");
		waitFor(() -> encChecks.get() == 1, "the refused check to end");
		assertEquals(0, onEdt(() -> Card.list(enc).getModel().getSize()), "a wrong PIN lists no certificate");
		click(enc, "Access Card");
		Card.pin(Card.PIN);
		Card.chooseAlias(enc, encChecks, 2);
		click(enc, "Add");
		click(glass(KeyChooserTabPanel.class), "Next");
		assertTrue(report().contains("1 file encrypted successfully"));

		final Path wzd = work.resolve("a.txt.wzd");
		Files.delete(a);
		select(wzd);
		act("decrypt");
		final SmartCardPanel dec = cardTab();
		final AtomicInteger decChecks = Card.checks(dec);
		click(dec, "Access Card");
		onEdt(() -> null); // the first check has started, and its button is off until it ends
		click(dec, "Access Card"); // a second check in the same dialog, once the first gives its button back
		Card.chooseAlias(dec, decChecks, 2);
		final Provider listed = onEdt(() -> ((SmartCardAlias) Card.list(dec).getSelectedValue()).getProvider().getProvider());
		click(dec, "OK");
		assertTrue(report().contains("1 file decrypted successfully"));
		assertNotSame(listed, dec.getProvider().getProvider(), "the key is read through a refreshed provider");
		assertEquals("alpha", Files.readString(a));
	}

	/** Shows the CAC/PIV tab of the key chooser over the main window and returns its panel. */
	private static SmartCardPanel cardTab() throws Exception {
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		onEdt(() -> { find(k, JTabbedPane.class, null).setSelectedIndex(1); return null; });
		Thread.sleep(200);
		return find(k, SmartCardPanel.class, null);
	}
}
