package mivelia.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mivelia.util.CString;

/** The strength rating the encrypt panel shows (built headless, never shown). */
class PasswordPanelTest {

	@BeforeAll
	static void layout() throws Exception {
		mivelia.ClassesLayout.prepare();
	}

	private static String rate(final PasswordPanel panel, final String pass) {
		return panel.getPasswordStrength(new CString(pass.toCharArray()));
	}

	@Test
	void dictionaryWordsAreWeakInAnyCaseAndOtherwiseLengthAndMixRate() throws Exception {
		final PasswordPanel panel = PasswordPanel.getEncryptPasswordPanel();
		// every word of the list is found, whatever its case, by the panel's binary search
		for (String w : Files.readAllLines(Path.of("src/main/resources/res/dictionary.txt"), StandardCharsets.UTF_8)) {
			w = w.trim();
			if (w.isEmpty() || w.startsWith("#"))
				continue;
			final String upper = w.toUpperCase();
			assertTrue(rate(panel, upper).contains("weak</b> (dictionary word)"), upper);
		}
		// the same length off the list: 11 characters score 23 + 3, medium
		assertTrue(rate(panel, "xorrectness").contains(">medium<"));
		// of all four kinds: 8 characters score 18 + 6 + 6, strong
		assertTrue(rate(panel, "Ab3$cdEf").contains(">strong<"));
		// 6 characters score 14 + 6, weak without being a word
		assertTrue(rate(panel, "qzxvbk").contains(">weak</b></html>"));
	}
}
