package mivelia.io.console;

import java.io.PrintWriter;

/**
 * A place to talk with the user in text: the system console or a pair of streams.
 * Input and output failures are reported as {@link ConsoleException}.
 */
public interface TextDevice {

	/** Writes a formatted string (see {@link java.util.Formatter}) and flushes it. */
	TextDevice printf(String fmt, Object... args);

	/** @return the writer for the device's output */
	PrintWriter writer();

	/** @return the next line typed, without its line terminator; null at end of input */
	String readLine();

	/**
	 * Shows the prompt (plain text, not a format) and reads a line, without echo when the device
	 * can hide it.
	 * @return the characters typed, without the line terminator; null at end of input
	 */
	char[] readPassword(String prompt);
}
