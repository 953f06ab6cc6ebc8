/*
 * Checks two failure paths. A MeteredInputStream told to expect more bytes than its source holds
 * raises EOFException, and a SecureEraser whose cancel check turns true partway stops after the
 * chunks it has written.
 */
package mivelia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metering and erasing layers the .wzd reader and secure delete rest on. */
class IoStreamsTest {

	@TempDir
	Path dir;

	private static byte[] bytes(final int n) {
		final byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) i;
		return b;
	}

	@Test
	void meteredStreamFailsWhenItsSourceEndsBeforeTheLimit() throws Exception {
		// The source holds 10 bytes but the limit is 11, so the source ends one byte short.
		final MeteredInputStream early = new MeteredInputStream(new ByteArrayInputStream(bytes(10)), 11);
		assertThrows(EOFException.class, early::readAllBytes);
	}

	@Test
	void eraserCancelledMidPassLeavesTheFileOverwrittenOnlySoFar() throws Exception {
		final byte[] data = bytes(100_000);
		final Path kept = Files.write(dir.resolve("kept.bin"), data);
		// A one-element array lets the lambda count calls, since a captured local must be
		// effectively final.
		final int[] asks = { 0 };
		// asked before each 32 KiB chunk: two chunks of zeros go in, then it stops
		final SecureEraser cancelling = new SecureEraser(new SecureRandom(), MessageDigest.getInstance("SHA-256"),
				() -> ++asks[0] > 2);
		assertFalse(cancelling.secureErase(kept));
		final byte[] left = Files.readAllBytes(kept);
		// The length is unchanged: bytes 0 to 65535 are zero and bytes 65536 to 99999 still hold
		// the original pattern.
		assertEquals(data.length, left.length);
		assertArrayEquals(new byte[64 * 1024], Arrays.copyOf(left, 64 * 1024));
		assertArrayEquals(Arrays.copyOfRange(data, 64 * 1024, data.length), Arrays.copyOfRange(left, 64 * 1024, data.length));
	}
}
