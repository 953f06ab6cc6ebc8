/*
 * The outcome is held in result, which starts as UNKNOWN. The shared cancel action sets it to
 * CANCEL, the confirming action sets it to the panel's own status, and showDialog returns it once
 * the modal dialog is hidden. Card access starts when the window opens. A progress panel installed
 * as the glass pane can cancel that access without closing the dialog.
 */
package mivelia.ui.smartcard;

import mivelia.Constants;
import mivelia.ui.bits.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/*
 * SmartCardDialog wraps the SmartCardPanel in a modal JDialog.
 * The dialog closes when the SmartCardPanel fires the action
 * labelled with the textInstructions given to the constructor,
 * or when the user cancels it ('q', Escape, the Cancel button
 * or closing the window).
 */
public class SmartCardDialog extends JDialog {

	private Constants.LocalStatus result = Constants.LocalStatus.UNKNOWN;

    private SmartCardPanel scPanel;
    private ProgressPanel progPanel;

	public SmartCardDialog( Frame m,
							String textInstructions,
							String instructions ) {
		super( m, true );

        Action cancel;

		// One action object serves the Cancel button, the 'q' and Escape keys and window closing,
		// so every cancel path marks CANCEL, stops card access and hides the dialog.
		cancel = new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					result = Constants.LocalStatus.CANCEL;
					scPanel.cancelAccess();
					SmartCardDialog.this.setVisible(false);
					}
				};
        cancel.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);

		JComponent gpane = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW bindings on the root pane fire wherever focus sits inside this
        // dialog.
        gpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('q'), "quitAction");
        gpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "quitAction");
			gpane.getActionMap().put("quitAction", cancel);

		setLayout( new BorderLayout() );
		setTitle( "Select a CAC/PIV Certificate" );
		setMinimumSize( new Dimension( 550, 300 ) );
		setLocationRelativeTo( m );
		addWindowListener( new WindowAdapter() {
			
			@Override
			public void windowOpened( WindowEvent we ) {
				// Access starts only once the dialog is shown, not during construction.
				scPanel.accessSmartCard( 2 );
			}

			@Override
			public void windowClosing( WindowEvent we ) {
				// Passing null works because the cancel action never reads its event argument.
				cancel.actionPerformed( null );
			}
		} );

        scPanel = SmartCardPanel.getSmartCardPanel( instructions,
        new AbstractAction(textInstructions) {
			@Override
            public void actionPerformed(ActionEvent ae) {
				// The confirming action copies the panel's status rather than assuming success.
				result = scPanel.getStatus();
				SmartCardDialog.this.setVisible(false);
			}
		});
		scPanel.addButton(cancel);

        progPanel = ProgressPanel.getActivityPanel();
        progPanel.addCancelListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                scPanel.cancelAccess();
            }
        } );
        progPanel.setVisible(false);
        setGlassPane( progPanel );

		add( scPanel );
        validate();
        pack();
    }

	public Constants.LocalStatus showDialog() {
		setVisible( true );			    
		return getResult();
	}
	
	public Constants.LocalStatus getResult() {
		return result;
	}

    public SmartCardPanel panel() {
        return scPanel;
    }
}
