/*
 * Shows one labelled text field per UserMeta entry for metadata that is stored without encryption.
 * It keeps a count of non-empty fields so that the OK button reads Skip while every field is empty
 * and Ok otherwise. getInputs returns the trimmed, non-blank values keyed by entry.
 */
package mivelia.ui.wizards;

import mivelia.io.WzdMeta.UserMeta;
import mivelia.ui.bits.OptionPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MetaDataPanel extends OptionPanel {
	public static MetaDataPanel getPanel() {
		return new MetaDataPanel(UserMeta.TITLE, UserMeta.AUTHOR, UserMeta.SUBJECT, UserMeta.KEYWORDS, UserMeta.COMMENTS);
	}
	
	private final Map<UserMeta, JTextField> _entries;
	
	/**
	 * Number of fields currently holding text, kept up to date by the document listeners below.
	 */
	private int _fieldsWithText = 0;
	
	private final JButton _okButton;
	
	public MetaDataPanel(UserMeta... entries) {
		JPanel interior = new JPanel(new BorderLayout(8,0));
		JPanel labels = new JPanel(new GridLayout(0,1,0,8));
		JPanel fields = new JPanel(new GridLayout(0,1,0,8));
		interior.add(labels, BorderLayout.WEST);
		interior.add(fields, BorderLayout.CENTER);
		
		interior.setOpaque(false);
		labels.setOpaque(false);
		fields.setOpaque(false);
		
		_entries = new EnumMap<>(UserMeta.class);
		
		for (UserMeta um : entries) {
			JTextField jtf = new JTextField(30);
			jtf.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					// we have to see if the length of doc == length of event, else it's some kind of edit that might wreck our notion of 'how much text'
					if (e.getDocument().getLength() == e.getLength()) {
						_fieldsWithText++;
						_okButton.setText("Ok");	// no blackMagic needed when we know there is text affirmatively
					}
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					// Only a removal that leaves the field empty uncounts it; when the last
					// counted field empties, the button goes back to Skip.
					if (e.getDocument().getLength() == 0) {
						if (--_fieldsWithText == 0) {
							_okButton.setText("Skip");
						}
					}
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					// this one would only be 'triggered' by a style change -- no need to handle
				}
			});
			_entries.put(um, jtf);
			labels.add(new JLabel(um.label));
			fields.add(jtf);
		}
		
		List<JButton> buttons = createButtons(6);
		// The OK button is taken to be the first button when its text is "ok" in any case, and the
		// second button otherwise.
		if (buttons.get(0).getText().toLowerCase().equals("ok")) {
			_okButton = buttons.get(0);
		} else {
			_okButton = buttons.get(1);
		}
		
		initialize(interior, "Enter metadata to additionally store<br>This information will <b>not</b> be encrypted", buttons, null);

		// Set after initialize, so the button starts as Skip whatever text it was created with.
		_okButton.setText("Skip");	// because it starts with nothing entered
	}
	
	public void setVisible(boolean visible) {
		if (visible) {
			// Focus is requested later on the event thread, after the panel has been made visible.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_okButton.requestFocusInWindow();
				}
			});
		}
		
		super.setVisible(visible);
	}
	
	public Map<UserMeta, String> getInputs() {
		EnumMap<UserMeta, String> emap = new EnumMap<>(UserMeta.class);

		// Fields that are blank or hold only whitespace are omitted, so an empty map means nothing
		// was entered.
		for (UserMeta um : _entries.keySet()) {
			String s = _entries.get(um).getText();
			if (s == null) {
				continue;
			}
			s = s.trim();
			if (s.length() != 0) {
				emap.put(um, s);
			}
		}
		
		return emap;
	}
}
