package mivelia.wizard.ii;

import mivelia.ui.UIU;
import mivelia.util.StringUtils;
import mivelia.wizard.GuiMode;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Back-end class for the case of graphical mode,
 * implements the inquiry and inform methods as Swing dialogs.
 */
class Windowed extends InformInquire {

	private Component _defaultParent = null;
	
	protected Windowed (final Object[] args) {
			super (args);
			// Slot 0 of the state array; may be null.
			_defaultParent = (Component) args[0]; // Default parent for dialogs
	}

	@Override protected String doWrap (final String s, // String to wrap
			                               final int wtype, // Wrap type
			                               final int msgtype // MSG type
			                              ) {
		// PLAIN and HTML are converted.
		if (wtype == WRAP_PLAIN) return (StringUtils.wrap (s));
		else if (wtype == WRAP_HTML) return (StringUtils.wrapHTML (s));
		return (s); // and NOWRAP can go to the caller unchanged
	}
	
	@Override protected void doInform (final int mtype, // Message type
			                               final Object device, // Pointer to suggest a GUI display?
			                               final String context, // Context for the message (window title)
			                               final Object body // Body of the message
			                              ) {
			Component obj = null;
			if (device instanceof Component) obj = (Component) device;
			if (obj == null) obj = _defaultParent;
			show (obj, context, body, mtype, null, 0);
	}

	@Override protected Integer doInquiry (final Object device, // Object the GUI might to pop up a focus window relative to
			                                   final String context, // Context for the inquiry
			                                   Object body, // Walls of text specify the question
			                                   final Object[] terms, // Choices cued up for selection
			                                   final int defIndex // Index whose entry is marked as default
			                                  ) {
		
		if (body instanceof String) {
			// JOptionPane's message can't contain HTML unless it begins with an <html> tag.
			body = new JLabel ("<html>" + StringUtils.wrapHTML ((String) body));
		}

		Component obj = null;
		if (device instanceof Component) obj = (Component) device;
		if (obj == null) obj = _defaultParent;

		String context2 = (context != null) ? context : "Encryption Wizard";
		
		return (show (obj, context2, body,
				JOptionPane.QUESTION_MESSAGE, terms, defIndex));
	}
	
	/** oldskool JOptionPane-based response prompt */
	private Integer show (final Component device, // Parent component for the dialog
	                      final String context, // Context for the inquiry
	                      final Object body, // Walls of text specify the question
	                      final int mtype, // Message type
	                      final Object[] terms, // Choices cued up for selection
	                      final int defIndex // Index whose entry is marked as default
	                     ) {
		
		// No choices means this is an inform().
		final boolean inform = (terms == null);

		final JOptionPane optpane;
		optpane = new JOptionPane (
				body, mtype);
		
		if (!inform) {
			// JOptionPane does not set its value when a Component passed as an option is clicked,
			// so each button sets it itself, which closes the dialog.
			for (final Object lab : terms) if (lab instanceof AbstractButton) {
				((AbstractButton) lab).addActionListener (new ActionListener () {
					public void actionPerformed (final ActionEvent ignore) { optpane.setValue (lab); }
				});
			}

			optpane.setOptions (terms);
			// defIndex is a position in terms, already converted by inquire().
			if (defIndex >= 0) optpane.setInitialValue (terms[defIndex]);
		}

		final JDialog dialog = optpane.createDialog (device, context);

		dialog.setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
		dialog.toFront ();
		UIU.setEWIcons (dialog);

		dialog.pack ();
		// The cursor is set to the default while the modal dialog is up and restored when the try
		// block closes it.
		if (GuiMode.get () != null) try (GuiMode.CursorWait waiting = GuiMode.get ().pushCursor (Cursor.DEFAULT_CURSOR)) {
					
			// For this modal dialog, setVisible blocks until the dialog closes.
			dialog.setVisible (true);
		}
		
		else dialog.setVisible (true);
		
		final Object value = optpane.getValue (); // "the user's answer to the question"
		
		dialog.dispose (); // remove from the screen
			// Map the chosen value back onto the terms index, matching with ==

		if (inform) return (null);
		final int maxOff = terms.length - 1;
		int off = maxOff;
		while ((value != terms[off]) && (off-- > 0));
		return ((off >= 0) ? Integer.valueOf (off) : null);
	}
}
