/*
 * Builds a modal, fixed-size dialog owned by the given frame that holds a password-generation
 * panel inside a ten-pixel empty border.
 */
package mivelia.ui.genpassword;

import mivelia.crypto.Hut8;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class GenPasswordDialog extends JDialog {
	public GenPasswordDialog(Frame frame) {
		super(frame, "Generate Passwords", true);
		// The panel gets whichever Hut8 is active when the dialog is built.
		Hut8 hut8 = Hut8.getActive();
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new GenPasswordPanel(this, false, hut8), BorderLayout.CENTER);
		getContentPane().add(panel);
		setLocationRelativeTo(this.getParent());
		pack();
		setResizable(false);
	}
}
