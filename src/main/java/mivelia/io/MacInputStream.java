package mivelia.io;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

/**
 * Reads through from the wrapped stream and updates one Mac (or two, the second one for
 * cross-checking) with exactly the bytes handed to the reader; it never reads ahead. Skipped
 * bytes are read, so they reach the Macs too. Closing closes the wrapped stream but leaves the
 * Macs alone: the caller finalizes them.
 */
public class MacInputStream extends InputStream {

	private final InputStream in;
	private final Mac mac;
	private final Mac mac2;
	private long bytes;
	/**
	 * Counts only calls that returned data, not every call made.
	 */
	private long reads;

	public MacInputStream(InputStream in, Mac mac) {
		this(in, mac, null);
	}

	/** @param mac2 a second Mac fed the same bytes, or null */
	public MacInputStream(InputStream in, Mac mac, Mac mac2) {
		this.in = in;
		this.mac = mac;
		this.mac2 = mac2;
	}

	@Override
	public int read() throws IOException {
		final int c = in.read();
		// End of stream (-1) must not reach the Macs; only real bytes are fed.
		if (c >= 0) {
			// The cast keeps the low 8 bits, the byte value 0 to 255 just read.
			mac.update((byte) c);
			if (mac2 != null)
				mac2.update((byte) c);
			++bytes;
			++reads;
		}
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int n = in.read(b, off, len);
		// Zero or -1 returns leave the Macs and counters untouched; only the n bytes actually
		// filled, from off, are fed.
		if (n > 0) {
			mac.update(b, off, n);
			if (mac2 != null)
				mac2.update(b, off, n);
			bytes += n;
			++reads;
		}
		return n;
	}

	@Override
	public int available() throws IOException {
		// Asks the wrapped stream only; nothing is read, so the Macs are unaffected.
		return in.available();
	}

	/** Closes the wrapped stream; the Macs are not finalized. */
	@Override
	public void close() throws IOException {
		in.close();
	}

	/** @return the Mac updated with every byte read */
	public Mac getMAC() {
		return mac;
	}

	/** @return the second Mac, or null when none was given */
	public Mac getMAC2() {
		return mac2;
	}

	/** @return the count of bytes and read calls seen, for debugging output */
	public String getdebugstats() {
		return String.format("%d bytes in %d reads", bytes, reads);
	}
}
