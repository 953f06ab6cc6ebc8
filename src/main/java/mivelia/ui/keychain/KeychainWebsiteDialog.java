/*
 * Shows a modal form for entering a website's name and URL, prefilled with the given values. The
 * constructor lays out the form and makes it visible, and because the dialog is modal, the
 * constructor returns only after OK or Cancel hides it. The caller then reads the two fields and
 * checks getExitStatus to see whether OK was pressed.
 */
package mivelia.ui.keychain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class KeychainWebsiteDialog extends JDialog implements ActionListener {
	private JTextField siteName = new JTextField(20);
	private JTextField url = new JTextField(20);
	/**
	 * Holds the action command of the button that closed the dialog. It stays null if the window
	 * is closed some other way.
	 */
	private String exitAction = null;

	public KeychainWebsiteDialog(Dialog parent, Component myComp, String siteName, String url) {
		super(parent, "Enter Information", true);
		init(myComp, siteName, url);
	}

	public KeychainWebsiteDialog(Frame parent, Component myComp, String siteName, String url) {
		super(parent, "Enter Information", true);
		init(myComp, siteName, url);
	}

	private void init(Component myComp, String siteName, String url) {
		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
		mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel namePanel = createInfoPanel("Site Name", this.siteName);
		// The parameter shadows the field here, so this.siteName is the text field and siteName is
		// the initial text.
		this.siteName.setText(siteName);
		mainPane.add(namePanel);
		mainPane.add(Box.createRigidArea(new Dimension(0, 5)));

		JPanel urlPanel = createInfoPanel("Site URL", this.url);
		this.url.setText(url);
		mainPane.add(urlPanel);
		mainPane.add(Box.createRigidArea(new Dimension(0, 5)));

		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		// Pressing Enter activates OK.
		getRootPane().setDefaultButton(okButton);

		Container contentPane = getContentPane();
		contentPane.add(mainPane, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.PAGE_END);
		pack();
		setLocationRelativeTo(myComp);
		// Because the dialog is modal, this call blocks until actionPerformed hides the dialog.
		setVisible(true);
	}
	
	private JPanel createInfoPanel(String title, JTextField field) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(new JLabel(title));
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		panel.add(field);
		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		// The command is recorded before hiding, so it is already set when the blocked constructor
		// returns.
		exitAction = e.getActionCommand();
		setVisible(false);
	}

	public String getSiteName() {
		return siteName.getText();
	}

	public String getUrl() {
		return url.getText();
	}

	public boolean getExitStatus() {
		// Returns true only when OK closed the dialog. Cancel or closing the window without a
		// button both return false.
		if (exitAction == null || exitAction.equals("Cancel"))
			return false;
		return true;
	}
}
