/*
 * Builds preferences from the base file and checks the aes default. Then checks that putGeneric
 * refuses a mistyped value and an unknown key without changing anything.
 */
package mivelia.wizard.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mivelia.wizard.CommandLine;

/** Preferences start from config/basepref.properties; values of the wrong type or for unknown keys are refused. */
class ConfigManagerTest {

	@BeforeAll
	static void layout() throws Exception {
		// Runs ClassesLayout.prepare once, before any test calls createPreferences.
		mivelia.ClassesLayout.prepare();
	}

	@Test
	void valuesOfTheWrongTypeAndUnknownKeysAreRefused() throws Exception {
		final ConfigManager cm = ConfigManager.createPreferences("unit", new String[] { "config/basepref.properties" },
				null, CommandLine.Results.emptyCommandLine());
		assertEquals(256, cm.get_aes());
		// The String "128" is refused although the number 128 is accepted below: the value's type
		// must match the key's.
		assertThrows(IllegalArgumentException.class, () -> cm.putGeneric("aes", "128"));
		assertThrows(IllegalArgumentException.class, () -> cm.putGeneric("no_such_pref", 1));
		assertEquals(256, cm.get_aes());
		cm.putGeneric("aes", 128);
		assertEquals(128, cm.get_aes());
		// A second createPreferences in the same run throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ConfigManager.createPreferences("again",
				new String[] { "config/basepref.properties" }, null, CommandLine.Results.emptyCommandLine()));
	}
}
