package mivelia.ui;

import mivelia.ui.bits.WzdHTMLPane;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Builds a dialog reporting a failure: a note before, the list of errors, and a note after.  All
 * the texts are HTML fragments; the caller encodes anything that is not meant as markup.
 */
public class DiagnosticUI {

	/** Width of the text; the height follows from the wrapped content. */
	private static final int TEXT_WIDTH = 480;

	/**
	 * Reports are errors unless setMessageType is called before prep.
	 */
	private int messageType = JOptionPane.ERROR_MESSAGE;
	private String preNote = null;
	private String postNote = null;
	private final List<String> errors = new ArrayList<>();

	/**
	 * Private so that every report starts empty through getInstance.
	 */
	private DiagnosticUI() {
	}

	/**
	 * @return a new, empty report, so no errors linger from an earlier one
	 */
	public static DiagnosticUI getInstance() {
		return new DiagnosticUI();
	}

	/**
	 * @param type one of the JOptionPane message types, e.g. {@link JOptionPane#ERROR_MESSAGE}
	 */
	public void setMessageType(int type) {
		messageType = type;
	}

	public void setPreDiagnosticNote(String note) {
		preNote = note;
	}

	public void addError(String error) {
		errors.add(error);
	}

	public void setPostDiagnosticNote(String note) {
		postNote = note;
	}

	/**
	 * Lays out the report in a modal dialog, not yet shown.
	 * @param parent component to centre on, or null
	 * @param title the dialog's title
	 * @return the dialog, to be shown with setVisible(true)
	 */
	public JDialog prep(Component parent, String title) {
		// Notes and errors go in as they are, so any markup in them is rendered.
		final StringBuilder html = new StringBuilder("<html><body>");
		if (preNote != null)
			html.append("<p>").append(preNote).append("</p>");
		// With no errors no empty list is drawn, and only the notes show.
		if (!errors.isEmpty()) {
			html.append("<ul>");
			for (String error : errors)
				html.append("<li>").append(error).append("</li>");
			html.append("</ul>");
		}
		if (postNote != null)
			html.append("<p>").append(postNote).append("</p>");
		html.append("</body></html>");

		final WzdHTMLPane pane = new WzdHTMLPane();
		pane.setText(html.toString());
		// Fixing the width first lets the preferred height account for the wrapped lines.
		pane.setSize(new Dimension(TEXT_WIDTH, Short.MAX_VALUE));
		// Pinning the preferred size keeps the width at 480 and the height found for the wrapped
		// text when the dialog is packed.
		pane.setPreferredSize(new Dimension(TEXT_WIDTH, pane.getPreferredSize().height));
		return pane.createSmarterDialog(parent, title, messageType);
	}
}
