/*
 * Renders each log event in a JList as the text its layout produces. When a row is not selected,
 * ERROR events are drawn in red and WARN events in an orange-brown RGB shade.
 */
package mivelia.ui.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LogRecordCellRenderer extends DefaultListCellRenderer {

	private final Layout<ILoggingEvent> _layout;


	public LogRecordCellRenderer( Layout<ILoggingEvent> layout ) {
		_layout = layout;
	}


	/**
	 *	This method converts the log entry (record) to a formatted string,
	 *	as specified by the layout.
	 */
	@Override
	public Component getListCellRendererComponent(
			JList<?> list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus )
	{
		// Every cell value must be an ILoggingEvent; anything else throws ClassCastException.
		ILoggingEvent record = (ILoggingEvent) value;
		String text = _layout.doLayout( record );
		
		this.setText( text );
		if ( isSelected ) {
			 this.setBackground( list.getSelectionBackground() );
			 this.setForeground( list.getSelectionForeground() );
		}
		else {
			Color fg;
            Level level = record.getLevel();
			if ( level == Level.ERROR )
				fg = Color.RED;
			else if ( level == Level.WARN )
				fg = new Color( 200, 100, 60 );
			else
				fg = list.getForeground();

			// This one component is reused for every row, so both colors are set on each call to
			// keep one row's colors from carrying into the next.
			this.setBackground( list.getBackground() );
			this.setForeground( fg );
		}
		return this;
	}
	
}
