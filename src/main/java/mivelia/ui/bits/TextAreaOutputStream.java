package mivelia.ui.bits;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream appending what is written to a text area, decoded with the platform's default
 * charset (the one a plain PrintStream encodes with).  Text shows as soon as it is written; the
 * bytes of a character split across two writes wait for the rest.
 */
public class TextAreaOutputStream extends OutputStream {

	private final JTextArea area;
	private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
		.onMalformedInput(CodingErrorAction.REPLACE)
		.onUnmappableCharacter(CodingErrorAction.REPLACE);
	/** Bytes of an incomplete character held from the last write. */
	private ByteBuffer pending = ByteBuffer.allocate(0);

	public TextAreaOutputStream(JTextArea area) {
		this.area = area;
	}

	@Override
	public void write(int b) {
		// A single byte goes through the same buffering, so a character written one byte at a time
		// still decodes.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		final ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
		in.put(pending).put(b, off, len).flip();
		// The buffer is sized for the largest possible output, so one decode call takes all input;
		// for example, 10 bytes at 1.0 char per byte need 10 chars.
		final CharBuffer out = CharBuffer.allocate((int) Math.ceil(in.remaining() * (double) decoder.maxCharsPerByte()));
		// Without end of input, the bytes of a character that is not yet complete stay in "in" and
		// are not replaced.
		decoder.decode(in, out, false);
		// What remains undecoded in "in" is carried over to the next write.
		pending = in;
		out.flip();
		if (out.hasRemaining()) {
			final String text = out.toString();
			// The text is appended on the event thread, in the order of the writes.
			SwingUtilities.invokeLater(() -> area.append(text));
		}
	}
}
