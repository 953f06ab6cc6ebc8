package mivelia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes exactly {@code limit} bytes of a shared stream, then reports end of stream. Closing
 * reads and discards whatever of the limit is still unread, so the shared stream stands right
 * after this part, and never closes the shared stream. A second close does nothing.
 */
public class MeteredInputStream extends InputStream {

	private final InputStream in;
	private long remaining;
	private boolean closed;

	public MeteredInputStream(InputStream in, long limit) {
		this.in = in;
		this.remaining = limit;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0)
			return -1;
		final int c = in.read();
		// The shared stream ending before the limit is an error, not the end of this part.
		if (c < 0)
			throw new EOFException("Unexpected EOF, " + remaining + " bytes short.");
		--remaining;
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length request returns 0 even past the limit, as the InputStream contract
		// requires.
		if (len == 0)
			return 0;
		if (remaining <= 0)
			return -1;
		// Never asks for more than remains, so bytes after this part stay in the shared stream;
		// the minimum fits an int because len does.
		final int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n < 0)
			throw new EOFException("Unexpected EOF, " + remaining + " bytes short.");
		remaining -= n;
		return n;
	}

	@Override
	public int available() throws IOException {
		// Capped at the limit's remainder.
		return (int) Math.min(in.available(), remaining);
	}

	/** Consumes the unread rest of the limit; the shared stream stays open. */
	@Override
	public void close() throws IOException {
		if (closed)
			return;
		// Set before draining, so a drain that throws is not retried by a second close.
		closed = true;
		final byte[] discard = new byte[4096];
		// Drains through read, so a shared stream that ends early makes close throw EOFException.
		while (read(discard, 0, discard.length) > 0)
			;
	}
}
