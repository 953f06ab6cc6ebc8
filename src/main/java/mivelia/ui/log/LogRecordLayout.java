/*
 * Adapts an untyped layout object into a logback layout for ILoggingEvent by delegating each
 * doLayout call to a wrapped PatternLayout.
 */
package mivelia.ui.log;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import java.util.Objects;

public class LogRecordLayout extends LayoutBase<ILoggingEvent> {

    private final PatternLayout _patlayout;

    /**
     * Null throws NullPointerException with this message; any other non-PatternLayout throws
     * ClassCastException.
     */
    public LogRecordLayout( Object layout ) { _patlayout = (PatternLayout) Objects.requireNonNull( layout, "Log dialog oarray passed null layout!" ); }

    @Override
    public String doLayout( ILoggingEvent iLoggingEvent ) {
         return _patlayout.doLayout( iLoggingEvent );
    }
}
