/*
 * Unchecked exception whose constructors mirror RuntimeException's, plus one that builds its
 * message with String.format.
 */
package mivelia.wizard;

class CLIException extends RuntimeException {
  
  public CLIException() { super(); }
  public CLIException(String message, Throwable cause) { super(message, cause); }
  public CLIException(String message) { super(message); }
  /**
   * A call with a single String argument resolves to the plain message constructor, not to this
   * one.
   */
  public CLIException(String fmt, Object... args) { super(String.format(fmt, args)); }
  public CLIException(Throwable cause) { super(cause); }
}
