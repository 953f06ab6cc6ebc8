package mivelia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metering, MAC and erasing layers the .wzd reader, writer and secure delete rest on. */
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
	void meteredStreamExposesExactlyItsLimitAndFailsOnAnEarlyEnd() throws Exception {
		final InputStream shared = new ByteArrayInputStream(bytes(50));
		final MeteredInputStream part = new MeteredInputStream(shared, 20);
		assertEquals(0, part.read());
		assertEquals(5, part.read(new byte[5], 0, 5));
		part.close(); // consumes the rest of the part only
		assertEquals(-1, part.read());
		assertEquals(20, shared.read());
		assertEquals(new MeteredInputStream(new ByteArrayInputStream(bytes(50)), 30).readAllBytes().length, 30);

		final MeteredInputStream early = new MeteredInputStream(new ByteArrayInputStream(bytes(10)), 11);
		assertThrows(EOFException.class, early::readAllBytes);
	}

	@Test
	void macStreamsGiveTheMacOfExactlyTheBytesPassed() throws Exception {
		final SecretKeySpec key = new SecretKeySpec(bytes(32), "HmacSHA256");
		final byte[] data = bytes(10_000);
		final Mac ref = Mac.getInstance("HmacSHA256");
		ref.init(key);
		final byte[] expected = ref.doFinal(data);

		final Mac wm = Mac.getInstance("HmacSHA256");
		final Mac wm2 = Mac.getInstance("HmacSHA256");
		wm.init(key);
		wm2.init(key);
		final ByteArrayOutputStream sink = new ByteArrayOutputStream();
		try (MacOutputStream out = new MacOutputStream(sink, wm, wm2)) {
			out.write(data[0]);
			out.write(data, 1, 4999);
			out.write(data, 5000, 5000);
		}
		assertArrayEquals(data, sink.toByteArray());
		assertArrayEquals(expected, wm.doFinal());
		assertArrayEquals(expected, wm2.doFinal());

		final Mac rm = Mac.getInstance("HmacSHA256");
		rm.init(key);
		try (MacInputStream in = new MacInputStream(new ByteArrayInputStream(data), rm)) {
			assertEquals(0, in.read());
			assertEquals(10, in.skip(10));
			assertArrayEquals(Arrays.copyOfRange(data, 11, data.length), in.readAllBytes());
		}
		assertArrayEquals(expected, rm.doFinal());
	}

	@Test
	void eraserCancelledMidPassLeavesTheFileOverwrittenOnlySoFar() throws Exception {
		final byte[] data = bytes(100_000);
		final Path kept = Files.write(dir.resolve("kept.bin"), data);
		final int[] asks = { 0 };
		// asked before each 32 KiB chunk: two chunks of zeros go in, then it stops
		final SecureEraser cancelling = new SecureEraser(new SecureRandom(), MessageDigest.getInstance("SHA-256"),
				() -> ++asks[0] > 2);
		assertFalse(cancelling.secureErase(kept));
		final byte[] left = Files.readAllBytes(kept);
		assertEquals(data.length, left.length);
		assertArrayEquals(new byte[64 * 1024], Arrays.copyOf(left, 64 * 1024));
		assertArrayEquals(Arrays.copyOfRange(data, 64 * 1024, data.length), Arrays.copyOfRange(left, 64 * 1024, data.length));
	}
}
