package mivelia.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes everything on to the wrapped stream, except that closing does nothing; the wrapped
 * stream stays open for its owner.
 */
public class NonClosingInputStream extends FilterInputStream {

	/**
	 * Reads, skips and marks pass straight to the wrapped stream; only close differs.
	 */
	public NonClosingInputStream(InputStream in) {
		super(in);
	}

	/** Leaves the wrapped stream open. */
	@Override
	public void close() {
	}
}
