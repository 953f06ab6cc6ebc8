package mivelia.io.console;

/**
 * Unchecked failure of a {@link TextDevice}: its input or output could not be used.
 */
public class ConsoleException extends RuntimeException {

	/**
	 * Unchecked, so TextDevice methods declare no exceptions; the I/O cause is kept.
	 */
	public ConsoleException(String message, Throwable cause) {
		super(message, cause);
	}
}
