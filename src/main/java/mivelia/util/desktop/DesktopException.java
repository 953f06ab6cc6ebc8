/*
 * Unchecked exception for desktop provider failures, so throwing methods need no throws clause.
 */
package mivelia.util.desktop;

public class DesktopException extends RuntimeException {
  // normal exception stuff   ////////////////////////////////////////////////////////

  public DesktopException () {
    super();
  }

  public DesktopException (String message, Throwable cause) {
    super(message, cause);
  }

  public DesktopException (String message) {
    super(message);
  }

  /**
   * A lone String argument still selects the plain message constructor, since Java prefers
   * non-varargs overloads.
   */
  public DesktopException (String format, Object... args) {
    super(String.format(format, args));
  }

  public DesktopException (Throwable cause) {
    super(cause);
  }
}
