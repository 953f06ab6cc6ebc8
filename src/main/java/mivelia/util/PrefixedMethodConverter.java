package mivelia.util;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Arrays;

/**
 * A converter for a logging pattern format that extracts the calling method name from a caller
 * stack trace if available.
 * <p>
 * The intent of this class isn't so much to provide accurate calling information as much as it
 * is to provide the information most likely correct out of a known group of methods in use.  When
 * there are a known list of "common" methods, then the calling program frames contain useful calling
 * context, while the common logging method names can be eliminated or at least made more difficult
 * to correctly spot.
 * </p>
 */
public class PrefixedMethodConverter extends ClassicConverter {

  /** Names of logging methods to search with.  Order doesn't matter. */
  private static String[] NAMES = { "error", "warn", "info", "debug", "trace" };

  // Sort so that binary searching will work.
  static {
    // binarySearch below requires a sorted array; without this sort, a lookup could miss a logging
    // name and report it as the caller.
    Arrays.sort(NAMES);
  }

  /**
   * Construct with default (no) configuration.
   */
  public PrefixedMethodConverter() {}


  @Override
  public String convert(ILoggingEvent event) {
    // Caller data can be absent when the appender or event did not capture it; "?" is then printed
    // instead of a method name.
    StackTraceElement[] stack = event.getCallerData();
    if ((stack == null) || (stack.length < 1)) return "?";
    for (StackTraceElement el : stack) {
      final String meth = el.getMethodName();
      // The first frame whose method is not one of the logging names is taken as the caller. Any
      // application method that shares one of these names is also skipped.
      if ((meth != null) && (Arrays.binarySearch(NAMES, meth) < 0)) return meth;
    }
    return "?";
  }

} // end of class
