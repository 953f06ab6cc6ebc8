/*
 * Writes one 100,000-byte file of 'q' bytes into an in-memory .wzd under the passphrase quebec. It
 * reads the archive back through WzdInputStreamV3, using one Hut8 provider for every open. The
 * whole archive must give back the entry name, the same bytes and a true verify. Ten bytes alone
 * must fail while opening, and dropping the last 40 bytes must fail somewhere between open and
 * verifyAndClose.
 */
package mivelia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.util.Pass;

/**
 * A .wzd made by WzdOutputStream reads back only when whole: a cut header gives a WzdException, a
 * cut body the reader's own format error. The payload strength is 128 because mkRandUniques
 * stretches the passphrase for 128-bit keys whatever strength it is given.
 */
class WzdStreamTest {

	@BeforeAll
	static void layout() throws Exception {
		// Runs once before any test, so the program's class folder has the config folder beside it
		// before the reader and provider load.
		mivelia.ClassesLayout.prepare();
	}

	@TempDir
	Path dir;

	@Test
	void wholeFileReadsBackAndCutFileFailsWithWzdException() throws Exception {
		final Hut8 hut8 = Hut8.createCryptoProvider(null);
		final byte[] plain = new byte[100_000];
		Arrays.fill(plain, (byte) 'q');
		final Path src = Files.write(dir.resolve("q.txt"), plain);

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (WzdOutputStream out = WzdOutputStream.mkRandUniques(bos, 128, new Pass[] { Pass.mkpass("quebec") }, null)) {
			out.newEntry(WzdEntry.newEntryExistingFile(src, "q.txt", null));
			out.write(plain);
		}
		// bos is read only after the try block has closed the output stream, so everything written
		// on close is included.
		final byte[] wzd = bos.toByteArray();

		final WzdInputStreamV3 in = open(hut8, wzd);
		assertEquals("q.txt", in.nextEntry().name());
		assertArrayEquals(plain, in.readAllBytes());
		assertEquals(true, in.verifyAndClose());

		// header cut inside its fields, then body cut short of its MAC trailer
		assertThrows(WzdException.class, () -> open(hut8, Arrays.copyOf(wzd, 10)));
		// All four cut-body steps share one lambda, so the failure may come from whichever of
		// open, nextEntry, readAllBytes or verifyAndClose first detects the cut.
		final IOException cutBody = assertThrows(IOException.class, () -> {
			final WzdInputStreamV3 cut = open(hut8, Arrays.copyOf(wzd, wzd.length - 40));
			cut.nextEntry();
			cut.readAllBytes();
			cut.verifyAndClose();
		});
		// Either kind of failure passes: a WzdException, or another IOException whose message
		// carries the reader's format-error text.
		assertTrue(cutBody instanceof WzdException || cutBody.getMessage().contains("incorrect file format"), cutBody::toString);
	}

	/**
	 * Each call builds a fresh reader over its own byte array with the same passphrase, so whole
	 * and cut inputs are opened the same way.
	 */
	private static WzdInputStreamV3 open(final Hut8 hut8, final byte[] wzd) throws WzdException {
		// The anonymous StreamParams gives compression 0, no metadata and no salt. It sends
		// ciphers (typed to WzdException), randomness, digests and key utilities to hut8.
		return new WzdInputStreamV3(new ByteArrayInputStream(wzd), Pass.mkpass("quebec"), null, new StreamParams() {
			@Override public int getCompression() { return 0; }
			@Override public WzdMeta getWzdMeta() { return null; }
			@Override public CipherSource<WzdException> getCipherSource() { return hut8.getCiphers(WzdException.class); }
			@Override public SecureRandomSource getSecureRandomSource() { return hut8; }
			@Override public MessageDigestSource getMessageDigestSource() { return hut8; }
			@Override public byte[] getSalt() { return null; }
			@Override public Hut8.Hut4 getKeyUtils() { return hut8.keyUtils(); }
		}, null);
	}
}
