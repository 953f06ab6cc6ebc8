package mivelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything on to the wrapped stream, except that closing only flushes it; the wrapped
 * stream stays open for its owner.
 */
public class NonClosingOutputStream extends FilterOutputStream {

	public NonClosingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Writes the array in one call; FilterOutputStream's own version writes one byte at a
		// time.
		out.write(b, off, len);
	}

	/** Flushes the wrapped stream and leaves it open. */
	@Override
	public void close() throws IOException {
		// Flushing lets buffered bytes reach the owner's stream before this wrapper is dropped.
		out.flush();
	}
}
