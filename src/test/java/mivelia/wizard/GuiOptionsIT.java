/*
 * Runs a child program that toggles options, sets 128-bit keys in Advanced Options and quits. It
 * then starts in this process on the same data and checks the saved preferences, plus a menu check
 * box built from them.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JCheckBoxMenuItem;

import mivelia.wizard.prefs.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Options set in one start, which quits, are in force in the next start. */
class GuiOptionsIT {
	@TempDir
	java.nio.file.Path work;

	@Test
	void keepsOptionsAcrossStarts() throws Exception {
		wipeData();
		assertEquals(0, child(work.resolve("child.txt"), "useSecureErase;sortEncrypted;deleteFiles;advancedOptions;Advanced Options>128-bit keys;Advanced Options>OK;quit"));
		startKeepingData();
		final ConfigManager cm = ConfigManager.getPreferences();
		assertFalse(cm.get_delete_files_securely(), "secure erase, on by default, turned off");
		assertTrue(cm.get_file_display_encfirst());
		assertEquals(mivelia.ui.bits.PostProcInputHandling.DELETE, cm.get_post_proc_inputs());
		assertEquals(128, cm.get_aes());
		// The check box made from the toggle must show the stored value, not the default.
		final JCheckBoxMenuItem item = onEdt(() -> ActionManager.<GuiMode>getManager("GuiMode").getPrefToggle("useSecureErase").makeCheckBoxMenuItem());
		assertFalse(item.isSelected());
	}
}
