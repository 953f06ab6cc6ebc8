package mivelia.util;

import java.io.PrintStream;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * SLF4J {@link org.slf4j.Logger} handed out before logback is set up: prints every event as one
 * line to a stream, followed by the stack trace of its throwable if any.
 * <p>
 * ERROR, WARN and INFO are always printed; DEBUG and TRACE only by a chatty instance.  The name
 * starts with "Fallback" so callers can tell that no real logging is in place.
 * </p>
 */
public class FallbackLogger extends MarkerIgnoringBase {

  private static final long serialVersionUID = 1L;

  /**
   * A PrintStream is not serializable, hence transient.
   */
  private final transient PrintStream out;

  private final boolean chatty;


  /**
   * @param out stream to print to.
   * @param chatty whether DEBUG and TRACE events are printed too.
   */
  public FallbackLogger(PrintStream out, boolean chatty) {
    this.out = out;
    this.chatty = chatty;
  }


  @Override
  public String getName() {
    // Every instance reports this same name, whatever logger was asked for.
    return "Fallback";
  }


  /** Prints one event; the lock keeps the line and its stack trace together. */
  private void print(String level, String msg, Throwable t) {
    // This locks the stream itself, so lines from all loggers sharing the stream, and anyone else
    // locking it, never interleave with a stack trace.
    synchronized (out) {
      out.println("[" + level + "] " + msg);
      if (t != null) t.printStackTrace(out);
    }
  }

  /**
   * MessageFormatter treats a trailing Throwable argument that no placeholder consumes as the
   * event's throwable, so it is printed as a stack trace.
   */
  private void print(String level, FormattingTuple ft) {
    print(level, ft.getMessage(), ft.getThrowable());
  }


  @Override public boolean isTraceEnabled() {
    return chatty;
  }
  @Override public boolean isDebugEnabled() {
    return chatty;
  }
  @Override public boolean isInfoEnabled() {
    return true;
  }
  @Override public boolean isWarnEnabled() {
    return true;
  }
  @Override public boolean isErrorEnabled() {
    return true;
  }


  @Override
  public void error(String msg) {
    print("ERROR", msg, null);
  }
  @Override
  public void error(String format, Object arg) {
    print("ERROR", MessageFormatter.format(format, arg));
  }
  @Override
  public void error(String format, Object arg1, Object arg2) {
    print("ERROR", MessageFormatter.format(format, arg1, arg2));
  }
  @Override
  public void error(String format, Object... argArray) {
    print("ERROR", MessageFormatter.arrayFormat(format, argArray));
  }
  @Override
  public void error(String msg, Throwable t) {
    // The message is printed as given; any {} in it is not filled in.
    print("ERROR", msg, t);
  }

  @Override
  public void warn(String msg) {
    print("WARN", msg, null);
  }
  @Override
  public void warn(String format, Object arg) {
    print("WARN", MessageFormatter.format(format, arg));
  }
  @Override
  public void warn(String format, Object arg1, Object arg2) {
    print("WARN", MessageFormatter.format(format, arg1, arg2));
  }
  @Override
  public void warn(String format, Object... argArray) {
    print("WARN", MessageFormatter.arrayFormat(format, argArray));
  }
  @Override
  public void warn(String msg, Throwable t) {
    print("WARN", msg, t);
  }

  @Override
  public void info(String msg) {
    print("INFO", msg, null);
  }
  @Override
  public void info(String format, Object arg) {
    print("INFO", MessageFormatter.format(format, arg));
  }
  @Override
  public void info(String format, Object arg1, Object arg2) {
    print("INFO", MessageFormatter.format(format, arg1, arg2));
  }
  @Override
  public void info(String format, Object... argArray) {
    print("INFO", MessageFormatter.arrayFormat(format, argArray));
  }
  @Override
  public void info(String msg, Throwable t) {
    print("INFO", msg, t);
  }

  @Override
  public void debug(String msg) {
    // Disabled levels return before any formatting, so their arguments cost no string building.
    if (chatty) print("DEBUG", msg, null);
  }
  @Override
  public void debug(String format, Object arg) {
    if (chatty) print("DEBUG", MessageFormatter.format(format, arg));
  }
  @Override
  public void debug(String format, Object arg1, Object arg2) {
    if (chatty) print("DEBUG", MessageFormatter.format(format, arg1, arg2));
  }
  @Override
  public void debug(String format, Object... argArray) {
    if (chatty) print("DEBUG", MessageFormatter.arrayFormat(format, argArray));
  }
  @Override
  public void debug(String msg, Throwable t) {
    if (chatty) print("DEBUG", msg, t);
  }

  @Override
  public void trace(String msg) {
    if (chatty) print("TRACE", msg, null);
  }
  @Override
  public void trace(String format, Object arg) {
    if (chatty) print("TRACE", MessageFormatter.format(format, arg));
  }
  @Override
  public void trace(String format, Object arg1, Object arg2) {
    if (chatty) print("TRACE", MessageFormatter.format(format, arg1, arg2));
  }
  @Override
  public void trace(String format, Object... argArray) {
    if (chatty) print("TRACE", MessageFormatter.arrayFormat(format, argArray));
  }
  @Override
  public void trace(String msg, Throwable t) {
    if (chatty) print("TRACE", msg, t);
  }

} // end of class
