/*
 * Adds a Linux library entry in the smart card library dialog, removes the row holding OpenSC-Mac,
 * and saves. It then checks the saved smartcardlibs.xml and a --sys-info run of the jar.
 * Card.make() runs first so that a SoftHSM2 token exists; --sys-info must list its library next to
 * the saved entries. Table reads go through the event thread via rows().
 */
package mivelia.ui.smartcard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import mivelia.JarRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configure Smart Card Libraries: add an entry, remove one (the table shows no stale row),
 * save the user's copy, which --sys-info then lists.
 */
class SmartCardConfigIT {
	private static final String ARM = "/usr/lib/aarch64-linux-gnu/opensc-pkcs11.so";

	@TempDir
	Path work;

	@Test
	void addsRemovesAndSavesALibrary() throws Exception {
		Card.make();
		start();
		act("configureSmartCardConfig");
		final Container d = (Container) dialog("Smart Card Library Configuration");
		final JTable t = find(d, JTable.class, null);
		// Row 3 holds OpenSC-Mac at the start; the same index is selected for removal after the
		// add, so the saved XML must lack it.
		assertEquals("OpenSC-Mac", onEdt(() -> t.getValueAt(3, 0)));

		click(d, "Add");
		final Container n = (Container) dialog("New PKCS#11 Library Configuration");
		type(n, JTextField.class, 0, "OpenSC-Arm");
		type(n, JTextField.class, 1, ARM);
		onEdt(() -> { find(n, JComboBox.class, null).setSelectedItem("Linux"); return null; });
		click(n, "OK");
		// Five rows after one add means the table starts with four.
		waitFor(() -> rows(t) == 5, "the added row");

		onEdt(() -> { t.setRowSelectionInterval(3, 3); return null; });
		click(d, "Remove");
		waitFor(() -> rows(t) == 4, "the row to go");
		// A pixel height of exactly four rows shows that no stale fifth row is still laid out, and
		// no row is left selected.
		waitFor(() -> t.getHeight() == 4 * t.getRowHeight() && t.getSelectedRowCount() == 0,
				"the table to show 4 rows, none selected");

		click(d, "Save");
		assertTrue(answer("Message", "OK").contains("saved successfully"));
		click(d, "Close");
		final Path saved;
		try (Stream<Path> s = Files.walk(dataDir())) {
			// The saved copy is found by walking the data folder for its file name.
			saved = s.filter(p -> p.endsWith("smartcardlibs.xml")).findFirst().orElseThrow();
		}
		final String xml = Files.readString(saved);
		assertTrue(xml.contains("name=\"OpenSC-Arm\" path=\"" + ARM + "\" os=\"Linux\"") && !xml.contains("OpenSC-Mac"), xml);

		// AFRL_EW_DATA points the child JVM at the same data folder, so it reads the copy just
		// saved.
		final JarRun r = JarRun.runWith(work, Map.of("AFRL_EW_DATA", dataDir().toString()), null, "--sys-info");
		assertTrue(r.out.contains("Name: OpenSC-Arm OS: Linux Path: " + ARM) && !r.out.contains("OpenSC-Mac")
				&& r.out.contains("Name: SunPKCS11-SoftHSM2 Path: /usr/lib/softhsm/libsofthsm2.so"), r::toString);
	}

	private static int rows(final JTable t) {
		try {
			// Gives -1 if the event-thread read fails, which never matches a waited-for count, so
			// waitFor keeps polling.
			return onEdt(t::getRowCount);
		} catch (Exception e) {
			return -1;
		}
	}
}
