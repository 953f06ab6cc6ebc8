/*
 * Checks generator rules not covered by command-line tests, using settings parsed from
 * "{6,0,1,3,0}". These rules are: no leading special, an excluded character, and at least three
 * specials. They are checked over 40 draws. The same settings object is then changed in place, and
 * the generator built on it gives null whenever no passphrase can satisfy them. The last asserts
 * cover malformed expressions, which give null, and out-of-range values, which throw.
 */
package mivelia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules of the passphrase generator beyond the counts the command line checks. */
class PasswordGeneratorTest {

	@BeforeAll
	static void layout() throws Exception {
		mivelia.ClassesLayout.prepare();
	}

	@Test
	void leadingSpecialAndExclusionsAreHonouredAndImpossibleSettingsRefused() throws Exception {
		final PassGenSettings s = PassGenSettings.fromExpression("{6,0,1,3,0}");
		// With specials barred from the front, the first character must be lowercase, as the loop
		// asserts.
		s.setLeadingSpecial(false);
		s.addExcluded('a');
		final PasswordGenerator gen = new PasswordGenerator(s, SecureRandom::new);
		final String specials = String.valueOf(Arrays.stream(PasswordGenerator.ALL_SPECIALS)
				.map(String::valueOf).reduce("", String::concat));
		// Forty draws, since a single random passphrase could meet the rules by chance.
		for (int i = 0; i < 40; i++) {
			final String pw = gen.generate().asString();
			assertEquals(6, pw.length(), pw);
			assertTrue(Character.isLowerCase(pw.charAt(0)), pw);
			assertFalse(pw.endsWith(" ") || pw.indexOf('a') >= 0, pw);
			assertTrue(pw.chars().filter(c -> specials.indexOf(c) >= 0).count() >= 3, pw);
		}

		// only specials, none allowed first
		s.setMinimumLower(0);
		// The generator reads s live, so these changes apply without building a new generator.
		assertNull(gen.generate());
		// minimums longer than the passphrase
		s.setMinimumLower(4);
		// Four lowercase letters plus the three specials need seven characters, more than six.
		assertNull(gen.generate());
		// every class off
		s.setMinimumLower(0);
		s.setMinimumSpecial(0);
		assertNull(gen.generate());
		// the first character's pool loses no specials when specials are off
		assertEquals(47, PasswordGenerator.bitsOfEntropy(8, true, true, false, true, java.util.Set.of(), false));

		// A missing brace or a non-number gives null.
		assertNull(PassGenSettings.fromExpression("14,2,2,1,1"));
		assertNull(PassGenSettings.fromExpression("{14,2,x,1,1}"));
		// Well-formed expressions with an impossible value throw instead of giving null.
		assertThrows(RuntimeException.class, () -> PassGenSettings.fromExpression("{0,0,1,0,0}"));
		assertThrows(RuntimeException.class, () -> PassGenSettings.fromExpression("{8,2,-1,1,1}"));
	}
}
