/*
 * Lays out a passphrase field and, when a verify label is given, a verify field beneath it, in a
 * two-column grid of labels and fields; pressing Enter in the passphrase field moves focus to the
 * verify field.
 */
package mivelia.ui.wizards;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

class LocalPasswordPanel extends JPanel {
	private final JPasswordField passfield = new JPasswordField(20);
	private final JLabel passlabel;
	private final JPasswordField verifyfield = new JPasswordField(20);
	private final JLabel verifylabel;

	private static final long serialVersionUID = -6083544209517524075L;
	
	public LocalPasswordPanel(String passLabel, String verifyLabel) {
		super(true);
		
		passlabel = new JLabel(passLabel);
		verifylabel = new JLabel(verifyLabel);
		
		passfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyfield.requestFocusInWindow();
			}
		});
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints lc = new GridBagConstraints();
		GridBagConstraints fc = new GridBagConstraints();
		lc.gridx = 0; lc.gridy = 0; lc.insets = new Insets(0,0,5,3); lc.anchor = GridBagConstraints.EAST;
		// fc leaves gridx unset, so each field is placed in the column after its label in the same
		// row.
		fc.gridy = 0; fc.insets = new Insets(0,2,5,0); fc.anchor = GridBagConstraints.WEST;
		add(passlabel, lc);
		add(passfield, fc);
		
		// With a null verify label the verify row is left out, though getVerify still returns the
		// field that was never added.
		if (verifyLabel != null) {
			lc.gridy++; fc.gridy++;
			add(verifylabel, lc);
			add(verifyfield, fc);
		}
	}
	
	/**
	 * All four components follow the panel's enabled state, including the verify pair when it is
	 * not shown.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		passlabel.setEnabled(enabled);
		passfield.setEnabled(enabled);
		verifylabel.setEnabled(enabled);
		verifyfield.setEnabled(enabled);
	}
	
	public JPasswordField getPass() {
		return passfield;
	}
	
	public JPasswordField getVerify() {
		return verifyfield;
	}
}
