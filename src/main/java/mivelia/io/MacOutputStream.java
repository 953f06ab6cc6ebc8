package mivelia.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * Writes through to the wrapped stream and updates one Mac (or two, the second one for
 * cross-checking) with exactly the bytes written, as they are written; nothing is buffered here.
 * Closing closes the wrapped stream but leaves the Macs alone: the caller finalizes them.
 */
public class MacOutputStream extends OutputStream {

	private final OutputStream out;
	private final Mac mac;
	private final Mac mac2;
	private long bytes;
	private long writes;

	public MacOutputStream(OutputStream out, Mac mac) {
		this(out, mac, null);
	}

	/** @param mac2 a second Mac fed the same bytes, or null */
	public MacOutputStream(OutputStream out, Mac mac, Mac mac2) {
		this.out = out;
		this.mac = mac;
		this.mac2 = mac2;
	}

	@Override
	public void write(int b) throws IOException {
		// Written first, so if the write throws, the Macs never see those bytes.
		out.write(b);
		// The cast keeps the low 8 bits, the same byte OutputStream.write(int) writes.
		mac.update((byte) b);
		if (mac2 != null)
			mac2.update((byte) b);
		++bytes;
		++writes;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// All len bytes from off are fed, matching what the wrapped stream was given.
		mac.update(b, off, len);
		if (mac2 != null)
			mac2.update(b, off, len);
		bytes += len;
		++writes;
	}

	@Override
	public void flush() throws IOException {
		// Flushing reaches only the stream; the Macs hold no buffered state to flush.
		out.flush();
	}

	/** Closes the wrapped stream; the Macs are not finalized. */
	@Override
	public void close() throws IOException {
		out.close();
	}

	/** @return the Mac updated with every byte written */
	public Mac getMAC() {
		return mac;
	}

	/** @return the second Mac, or null when none was given */
	public Mac getMAC2() {
		return mac2;
	}

	/** @return the count of bytes and write calls seen, for debugging output */
	public String getdebugstats() {
		return String.format("%d bytes in %d writes", bytes, writes);
	}
}
