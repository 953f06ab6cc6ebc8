/*
 * Filters a logger by level: trace, debug and info report themselves disabled and their calls
 * return without effect, while warn and error checks and calls go straight to the wrapped logger
 * with their arguments unchanged. Extending MarkerIgnoringBase supplies the marker overloads,
 * which route to these marker-free methods, so marked events follow the same rules.
 */
package mivelia;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Wraps the logger of a category that is switched off: WARN and ERROR events pass to the wrapped
 * logger, INFO, DEBUG and TRACE events are dropped.
 */
public final class ThresholdLogger extends MarkerIgnoringBase {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped logger; it alone decides whether warn and error events are written, since the
     * enabled checks for those levels defer to it.
     */
    private final Logger real;

    public ThresholdLogger(final Logger real) {
        this.real = real;
    }

    @Override
    public String getName() {
        // Reports the wrapped logger's name, so forwarded events keep their category.
        return real.getName();
    }

    /**
     * Returning false lets callers that guard with these checks skip building messages for the
     * dropped levels.
     */
    @Override public boolean isTraceEnabled() { return false; }
    @Override public boolean isDebugEnabled() { return false; }
    @Override public boolean isInfoEnabled()  { return false; }
    @Override public boolean isWarnEnabled()  { return real.isWarnEnabled(); }
    @Override public boolean isErrorEnabled() { return real.isErrorEnabled(); }

    /**
     * Empty bodies: arguments, including any Throwable, are neither formatted nor passed on.
     */
    @Override public void trace(String msg) { }
    @Override public void trace(String format, Object arg) { }
    @Override public void trace(String format, Object arg1, Object arg2) { }
    @Override public void trace(String format, Object... arguments) { }
    @Override public void trace(String msg, Throwable t) { }

    @Override public void debug(String msg) { }
    @Override public void debug(String format, Object arg) { }
    @Override public void debug(String format, Object arg1, Object arg2) { }
    @Override public void debug(String format, Object... arguments) { }
    @Override public void debug(String msg, Throwable t) { }

    @Override public void info(String msg) { }
    @Override public void info(String format, Object arg) { }
    @Override public void info(String format, Object arg1, Object arg2) { }
    @Override public void info(String format, Object... arguments) { }
    @Override public void info(String msg, Throwable t) { }

    @Override public void warn(String msg) { real.warn(msg); }
    @Override public void warn(String format, Object arg) { real.warn(format, arg); }
    @Override public void warn(String format, Object arg1, Object arg2) { real.warn(format, arg1, arg2); }
    /**
     * The varargs array is handed over as is, so the wrapped logger does the formatting.
     */
    @Override public void warn(String format, Object... arguments) { real.warn(format, arguments); }
    @Override public void warn(String msg, Throwable t) { real.warn(msg, t); }

    @Override public void error(String msg) { real.error(msg); }
    @Override public void error(String format, Object arg) { real.error(format, arg); }
    @Override public void error(String format, Object arg1, Object arg2) { real.error(format, arg1, arg2); }
    @Override public void error(String format, Object... arguments) { real.error(format, arguments); }
    @Override public void error(String msg, Throwable t) { real.error(msg, t); }

}
