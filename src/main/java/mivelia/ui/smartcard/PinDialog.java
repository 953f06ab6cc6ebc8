/*
 * Shows an application-modal dialog holding a PIN field with Cancel and Ok buttons. showPinDialog
 * waits inside setVisible until actionPerformed hides the dialog, then returns the flag
 * actionPerformed stored. getPassword reads the field afterwards. Enter in the field and the Ok
 * button share the command "ok", so both confirm.
 */
package mivelia.ui.smartcard;

import mivelia.ui.UIU;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PinDialog extends JDialog implements ActionListener {
  private JPasswordField pinField = null;
  /**
   * Written only by actionPerformed; closing the window from its frame leaves the value from the
   * previous showing, which is false the first time.
   */
  private boolean result = false;

  public PinDialog(Window w) {
    // Application modality is what makes setVisible in showPinDialog wait for the user.
    super(w, Dialog.ModalityType.APPLICATION_MODAL);
    this.setLayout(new BorderLayout());

    JPanel mainPanel = new JPanel(new BorderLayout());
    Box mainBox = Box.createVerticalBox();
    mainPanel.add(mainBox, BorderLayout.CENTER);

    Box pinBox = Box.createHorizontalBox();
    mainBox.add(pinBox);

    // center the pinField by putting it in a JPanel and setting a
    // GridLayout manager for that panel
    JPanel pp = new JPanel(new GridLayout(1, 0));
    pp.setOpaque(false);
    pp.setBorder(BorderFactory.createEmptyBorder(32, 16, 32, 16));
    pinBox.add(pp);

    Box tbb = Box.createHorizontalBox();
    tbb.add(Box.createHorizontalGlue());
    pinField = new JPasswordField(12);
    pinField.setActionCommand("ok");
    pinField.addActionListener(this);
    tbb.add(pinField);
    UIU.constrainSizeToPreferred(pinField, 3);
    tbb.add(Box.createHorizontalGlue());
    pp.add(tbb);
    
    this.add(mainPanel, BorderLayout.CENTER);
      
    JPanel bbb = new JPanel(new GridLayout(1, 0, 8, 0));
    bbb.setOpaque(false);
    Box bb = Box.createHorizontalBox();
    bb.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    bb.add(Box.createHorizontalGlue());
    bb.add(bbb);
    bb.add(Box.createHorizontalGlue());
    this.add(bb, BorderLayout.SOUTH);

    JButton cancel = new JButton("Cancel");
    cancel.setActionCommand("cancel");
    cancel.addActionListener(this);
    bbb.add(cancel);
    
    JButton ok = new JButton("Ok");
    ok.setActionCommand("ok");
    ok.addActionListener(this);
    bbb.add(ok);
    UIU.constrainSizeToPreferred(bbb, 2);

    this.setTitle("Type your PIN");
    this.setSize(200, 150);
    this.setLocationRelativeTo(w);
  }
  
  /*
   * Show the dialog and return true if the user confirmed with Ok
   * (or Enter in the PIN field), false if the user hit Cancel.
   */
  public boolean showPinDialog() {
    this.setVisible(true);
    return result;
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Any command other than "ok", here Cancel's "cancel", counts as a rejection. The flag is set
    // before hiding so the waiting caller reads the new value.
    if (ae.getActionCommand().equals("ok")) {
      result = true;
    } else {
      result = false;
    }
    this.setVisible(false);
	}

  public char[] getPassword() {
    // JPasswordField returns a new char array on each call, so the caller owns it and can clear it
    // after use.
    return pinField.getPassword();
  }

}
