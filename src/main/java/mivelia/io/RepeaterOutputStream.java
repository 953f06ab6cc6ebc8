package mivelia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A tee: every byte written goes to both wrapped streams, first to the one, then to the other.
 * Flushing and closing reach both.
 */
public class RepeaterOutputStream extends OutputStream {

	private final OutputStream first;
	private final OutputStream second;

	public RepeaterOutputStream(OutputStream first, OutputStream second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void write(int b) throws IOException {
		// If the first write throws, the second stream never gets the byte, so the two can differ
		// afterwards.
		first.write(b);
		second.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		first.write(b, off, len);
		second.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// A failing first flush skips the second; only close guards both.
		first.flush();
		second.flush();
	}

	/** Closes both streams; the second is closed even when closing the first fails. */
	@Override
	public void close() throws IOException {
		try {
			first.close();
		} finally {
			second.close();
		}
	}
}
