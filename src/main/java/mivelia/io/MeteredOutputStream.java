package mivelia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through to a shared stream and counts the bytes written. Closing only flushes: the
 * shared stream stays open for what follows.
 */
public class MeteredOutputStream extends OutputStream {

	private final OutputStream out;
	private long count;

	public MeteredOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		++count;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// Counted only after the write returns, so a failed write is not counted.
		count += len;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/** Flushes the shared stream and leaves it open. */
	@Override
	public void close() throws IOException {
		// Flushes instead of closing, so the shared stream can carry what follows.
		out.flush();
	}

	/** @return the number of bytes written so far */
	public long bytesWritten() {
		return count;
	}
}
