/*
 * Runs the program twice in child processes with --smart. The first run, on a plain file, yields
 * a.txt.wzd; the second, on that file after a.txt is deleted, must bring back its text.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --smart encrypts plain inputs, or decrypts encrypted ones, through the window, then exits. */
class GuiSmartIT {
	@TempDir
	Path work;

	@Test
	void encryptsThenDecryptsAndExits() throws Exception {
		wipeData();
		final Path a = write(work.resolve("a.txt"), "alpha");
		final Path log = work.resolve("child.txt");
		assertEquals(0, child(log, "#0=pass one;#1=pass one;>Add;>Next;Encryption Wizard>OK", "--smart", a.toString()),
				() -> read(log));
		final Path wzd = work.resolve("a.txt.wzd");
		assertTrue(Files.exists(wzd), () -> read(log));
		Files.delete(a);
		assertEquals(0, child(log, "#0=pass one;>OK;Encryption Wizard>OK", "--smart", wzd.toString()), () -> read(log));
		assertEquals("alpha", Files.readString(a));
	}

	/**
	 * Returns the exception text instead of throwing, so the result can serve as an assertion
	 * message.
	 */
	static String read(final Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
