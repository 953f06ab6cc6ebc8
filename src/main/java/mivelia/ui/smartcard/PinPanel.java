/*
 * Wraps a centered PIN field in an OptionPanel. showPinPanel passes the field to showPanel and
 * then returns the field's contents, and pressing Enter in the field hides the panel.
 */
package mivelia.ui.smartcard;

import mivelia.ui.UIU;
import mivelia.ui.bits.OptionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPasswordField;

@SuppressWarnings( "serial" )
public class PinPanel extends OptionPanel implements ActionListener {
  private JPasswordField pinField = null;

  public PinPanel() {
    super();

    Box central = Box.createHorizontalBox();
    central.add( Box.createHorizontalGlue() );
    pinField = new JPasswordField( 12 );
    pinField.addActionListener( this );
    central.add(pinField);
    UIU.constrainSizeToPreferred( pinField, 3 );
    central.add( Box.createHorizontalGlue() );

    initialize(central, "Type your PIN", createButtons( 6 ), null);
  }

  public char[] showPinPanel () {
    this.showPanel( pinField );
    // Returns a fresh char array copied from the field, which the caller may clear after use.
    return pinField.getPassword();
  }
  
	@Override
    public void actionPerformed( ActionEvent ae ) {
		this.hidePanel();
	}
}
