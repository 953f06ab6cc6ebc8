package mivelia.io;

import mivelia.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Clears a file and then deletes it.  The contents are overwritten three times in place: with
 * zeros (0x00), with their complement (0xFF), then with random bytes whose digest is kept; each
 * pass is forced to the storage.  A fourth, read-only pass digests the contents again, and only
 * when both digests match is the file deleted.  Progress over the four passes is reported as
 * "percent_complete" property changes with a Double from 0 to 1.
 */
public class SecureEraser {

	private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, SecureEraser.class);
	/** At most 32 KiB: the FIPS random generator gives no more per request. */
	private static final int CHUNK = 32 * 1024;
	/**
	 * Three overwriting passes and one read-back pass; progress is divided over all four.
	 */
	private static final int PASSES = 4;

	private final SecureRandom random;
	private final MessageDigest digest;
	private final BooleanSupplier cancelled;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private double lastReported;

	/**
	 * @param random source of the third pass's bytes
	 * @param digest digest that signs the third pass and checks it
	 * @param cancelled asked before each chunk, stops the erasure when true; may be null
	 */
	public SecureEraser(SecureRandom random, MessageDigest digest, BooleanSupplier cancelled) {
		this.random = random;
		this.digest = digest;
		this.cancelled = cancelled;
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(property, l);
	}

	/**
	 * Overwrites, verifies and deletes the file.
	 * @return true when the file was overwritten, verified and deleted; false when it was
	 *         cancelled or failed verification, in which case it is left in place
	 * @throws IOException if the file cannot be written, read or deleted
	 */
	public boolean secureErase(Path file) throws IOException {
		final long size = Files.size(file);
		final byte[] buf = new byte[CHUNK];
		byte[] written = null;
		// Reset on each call, so a reused eraser starts its progress and digest afresh.
		lastReported = 0d;
		digest.reset();

		try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			for (int pass = 0; pass < PASSES; pass++) {
				// Passes 0 and 1 fill the buffer once; pass 2 refills it per chunk, and pass 3
				// reads into it.
				if (pass == 0)
					Arrays.fill(buf, (byte) 0x00);
				else if (pass == 1)
					Arrays.fill(buf, (byte) 0xFF);
				// Each pass starts again at the beginning of the file.
				ch.position(0);
				for (long done = 0; done < size; ) {
					// A cancelled file stays in place but may already be partly overwritten.
					if (cancelled != null && cancelled.getAsBoolean()) {
						LOG.info("secure erasure of {} cancelled, file left in place", file);
						return false;
					}
					// Chunks of a 70000-byte file: 32768, 32768, then 4464.
					final int n = (int) Math.min(CHUNK, size - done);
					final ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
					if (pass < 3) {
						if (pass == 2) {
							// Fills the whole buffer, but only the first n bytes are written and
							// digested.
							random.nextBytes(buf);
							digest.update(buf, 0, n);
						}
						// A channel write may take fewer bytes than offered, so this loops until
						// the chunk is done.
						while (bb.hasRemaining())
							ch.write(bb);
					} else {
						// A read may return fewer bytes than asked; -1 means the file became
						// shorter than its size at the start.
						while (bb.hasRemaining())
							if (ch.read(bb) < 0)
								throw new EOFException("File " + file + " shrank while being erased");
						digest.update(buf, 0, n);
					}
					done += n;
					// For a 100-byte file, pass 1 at done=50 gives (100+50)/400 = 0.375.
					report((pass * (double) size + done) / (PASSES * (double) size));
				}
				if (pass < 3)
					ch.force(true);
				if (pass == 2)
					written = digest.digest();
			}
			// An empty file runs no chunks: both digests cover empty input, match, and the file is
			// deleted.
			if (!MessageDigest.isEqual(written, digest.digest())) {
				LOG.warn("secure erasure of {}: contents read back differ from those written, file left in place", file);
				return false;
			}
		}
		// Deleted only after the channel is closed.
		Files.delete(file);
		report(1d);
		return true;
	}

	/** Fires a progress change once it has grown by a percent since the last one, and at the end. */
	private void report(double fraction) {
		// Fires once the fraction has grown by 0.01 since the last report; reaching 1 fires once
		// if not already reported.
		if (fraction - lastReported >= 0.01d || (fraction >= 1d && lastReported < 1d)) {
			pcs.firePropertyChange("percent_complete", Double.valueOf(lastReported), Double.valueOf(fraction));
			lastReported = fraction;
		}
	}
}
