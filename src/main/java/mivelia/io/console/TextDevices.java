package mivelia.io.console;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * Makes {@link TextDevice}s: over the system console, or over a pair of streams.
 */
public final class TextDevices {

	private TextDevices() {
	}

	/**
	 * @return a device over {@link System#console()} when there is one, else over
	 *         {@link System#in} and {@link System#out}, where passwords are echoed
	 */
	public static TextDevice defaultTextDevice() {
		final Console c = System.console();
		// System.console() is null without an interactive console, as when input is redirected;
		// the stream device then echoes passwords.
		return (c != null) ? new ConsoleDevice(c) : streamDevice(System.in, System.out);
	}

	/**
	 * @return a device reading lines from {@code in} and writing to {@code out}; neither is
	 *         closed by it
	 */
	public static TextDevice streamDevice(InputStream in, OutputStream out) {
		return new StreamDevice(in, out);
	}


	private static final class ConsoleDevice implements TextDevice {
		private final Console console;

		ConsoleDevice(Console console) {
			this.console = console;
		}

		@Override
		public TextDevice printf(String fmt, Object... args) {
			try {
				// Console reports failures as IOError; wrapping it makes both devices fail with
				// ConsoleException.
				console.format(fmt, args);
			} catch (IOError e) {
				throw new ConsoleException("Console output failed", e);
			}
			return this;
		}

		@Override
		public PrintWriter writer() {
			return console.writer();
		}

		@Override
		public String readLine() {
			try {
				return console.readLine();
			} catch (IOError e) {
				throw new ConsoleException("Console input failed", e);
			}
		}

		@Override
		public char[] readPassword(String prompt) {
			try {
				// The prompt is passed as the argument to "%s", so a '%' in it is shown rather
				// than read as a format.
				return console.readPassword("%s", prompt);
			} catch (IOError e) {
				throw new ConsoleException("Console input failed", e);
			}
		}
	}


	/**
	 * Reads the input stream a byte at a time up to the end of the line and no further, so
	 * several devices made over the same stream (say System.in) take their lines in turn.
	 */
	private static final class StreamDevice implements TextDevice {
		private final InputStream in;
		private final PrintWriter out;

		StreamDevice(InputStream in, OutputStream out) {
			this.in = in;
			// Autoflush covers println, printf and format, but not print.
			this.out = new PrintWriter(out, true);
		}

		@Override
		public TextDevice printf(String fmt, Object... args) {
			out.printf(fmt, args);
			return this;
		}

		@Override
		public PrintWriter writer() {
			return out;
		}

		@Override
		public String readLine() {
			final ByteArrayOutputStream line = new ByteArrayOutputStream();
			try {
				int c;
				// Reads byte by byte with no buffer, so nothing past the newline is consumed and
				// the next reader gets the following line.
				while ((c = in.read()) != -1 && c != '\n')
					line.write(c);
				// Null only when input ends with nothing read; a last line without a terminator is
				// still returned, and an empty line gives "".
				if (c == -1 && line.size() == 0)
					return null;
			} catch (IOException e) {
				throw new ConsoleException("Reading input failed: " + e.getMessage(), e);
			}
			// The bytes are decoded all together, so a multibyte character split across reads
			// decodes correctly.
			final String s = line.toString(Charset.defaultCharset());
			// Strips the "\r" of a "\r\n" ending.
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		@Override
		public char[] readPassword(String prompt) {
			out.print(prompt);
			// Explicit flush, as print does not trigger autoflush and the prompt must show before
			// the read blocks.
			out.flush();
			final String s = readLine();
			// The typed characters are echoed: a stream cannot hide them.
			return (s != null) ? s.toCharArray() : null;
		}
	}
}
