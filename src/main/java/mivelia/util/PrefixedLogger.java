package mivelia.util;

import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Wrapping SLF4J {@link Logger} that translates all messages by prefixing it with some value
 * dynamically calculated.
 * <p>
 * All log events here should propagate their caller data in order properly work with the
 * {@link PrefixedMethodConverter}.
 * </p>
 */
public class PrefixedLogger extends MarkerIgnoringBase {

  /**
   * All output goes to this logger; this class only rewrites the message text.
   */
  private final Logger real;

  private final Supplier<String> prefix_fn;

  private static final long serialVersionUID = 1L;


  /**
   * Construct with a specific logger and its prefixing method.
   * @param realLog instance to wrap.
   * @param prefix prefixing method.
   */
  public PrefixedLogger(Logger realLog, Supplier<String> prefix) {
    // Both arguments are required at construction, so neither field is ever null afterwards.
    this.real = Objects.requireNonNull(realLog, "Cannot pass a null Logger instance.");
    this.prefix_fn = Objects.requireNonNull(prefix, "What's the point of a PrefixedLogger with no prefix?");
  }


  /**
   * Prefix the given {@code str} with this instance's prefix string.
   * @param str object to prefix.
   * @return string command or message that has been prefixed.
   */
  protected String P(String str) {
    // If the supplier throws, the message is still logged with "<null>" as the prefix and the
    // stack trace goes to standard error, so a failing prefix never suppresses the log event.
    String prefix = "<null>";
    try {
      prefix = prefix_fn.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Only the format string is prefixed; arguments pass through unchanged. For a prefix "abc" and
    // message "Start {}", the real logger receives "[abc] Start {}".
    return '[' + prefix + "] " + str;
  }


  /**
   * Level checks and the name come straight from the wrapped logger, so this wrapper never filters
   * events on its own.
   */
  @Override
  public String getName() {
    return real.getName();
  }


  @Override public boolean isTraceEnabled() {
    return real.isTraceEnabled();
  }
  @Override public boolean isDebugEnabled() {
    return real.isDebugEnabled();
  }
  @Override public boolean isInfoEnabled() {
    return real.isInfoEnabled();
  }
  @Override public boolean isWarnEnabled() {
    return real.isWarnEnabled();
  }
  @Override public boolean isErrorEnabled() {
    return real.isErrorEnabled();
  }


  @Override
  public void error(String msg) {
    real.error(P(msg));
  }
  @Override
  public void error(String format, Object arg) {
    real.error(P(format), arg);
  }
  @Override
  public void error(String format, Object arg1, Object arg2) {
    real.error(P(format), arg1, arg2);
  }
  @Override
  public void error(String format, Object... argArray) {
    // The varargs form passes the array itself, so a trailing Throwable in it is still treated by
    // SLF4J as the exception.
    real.error(P(format), argArray);
  }
  @Override
  public void error(String msg, Throwable t) {
    real.error(P(msg), t);
  }

  @Override
  public void warn(String msg) {
    real.warn(P(msg));
  }
  @Override
  public void warn(String format, Object arg) {
    real.warn(P(format), arg);
  }
  @Override
  public void warn(String format, Object arg1, Object arg2) {
    real.warn(P(format), arg1, arg2);
  }
  @Override
  public void warn(String format, Object... argArray) {
    real.warn(P(format), argArray);
  }
  @Override
  public void warn(String msg, Throwable t) {
    real.warn(P(msg), t);
  }

  @Override
  public void info(String msg) {
    real.info(P(msg));
  }
  @Override
  public void info(String format, Object arg) {
    real.info(P(format), arg);
  }
  @Override
  public void info(String format, Object arg1, Object arg2) {
    real.info(P(format), arg1, arg2);
  }
  @Override
  public void info(String format, Object... argArray) {
    real.info(P(format), argArray);
  }
  @Override
  public void info(String msg, Throwable t) {

    real.info(P(msg), t);
  }

  @Override
  public void debug(String msg) {
    real.debug(P(msg));
  }
  @Override
  public void debug(String format, Object arg) {
    real.debug(P(format), arg);
  }
  @Override
  public void debug(String format, Object arg1, Object arg2) {
    real.debug(P(format), arg1, arg2);
  }
  @Override
  public void debug(String format, Object... argArray) {
    real.debug(P(format), argArray);
  }
  @Override
  public void debug(String msg, Throwable t) {
    real.debug(P(msg), t);
  }

  @Override
  public void trace(String msg) {
    real.trace(P(msg));
  }
  @Override
  public void trace(String format, Object arg) {
    real.trace(P(format), arg);
  }
  @Override
  public void trace(String format, Object arg1, Object arg2) {
    real.trace(P(format), arg1, arg2);
  }
  @Override
  public void trace(String format, Object... argArray) {
    real.trace(P(format), argArray);
  }
  @Override
  public void trace(String msg, Throwable t) {
    real.trace(P(msg), t);
  }

} // end of class
