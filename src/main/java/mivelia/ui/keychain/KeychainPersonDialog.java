/*
 * Shows a modal form with four labelled text fields, prefilled from the given values, for a
 * person's name, organization, phone number and email address. Construction builds the form and
 * makes it visible. Because the dialog is modal, the constructor returns only after OK or Cancel
 * hides it, and the caller then reads the field getters and getExitStatus.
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

/**
 * The KeychainPersonDialog is a dialog that gives the user text entry 
 * fields to set the name, organization, phone number and email address of a person in the tree.
 */
public class KeychainPersonDialog extends JDialog implements ActionListener
	{
	/* Variables: */
	private JTextField name = new JTextField( 20 );
	private JTextField organization = new JTextField( 20 );
	private JTextField phoneNumber = new JTextField( 20 );
	private JTextField emailAddress = new JTextField( 20 );
	/**
	 * Holds the action command of the button that closed the dialog; it stays null when the window
	 * is closed without a button.
	 */
	private String exitAction;
	
	/**
	 * Constructs the dialog.
	 * @param parent The parent of the dialog.
	 */
	public KeychainPersonDialog( Dialog parent, Component component, 
			String personInitialValue, String orgInitialValue, String phoneInitialValue, String emailInitialValue )
		{
		// The true argument makes the dialog modal, which is what lets the setVisible call at the
		// end of init block until a button is pressed.
		super( parent, "Enter Information", true );
		this.exitAction = null;
		init( component, personInitialValue, orgInitialValue, phoneInitialValue, emailInitialValue );
		}

	/**
	 * Constructs the dialog.
	 * @param parent The parent of the dialog.
	 */
	public KeychainPersonDialog( Frame parent, Component component, 
			String personInitialValue, String orgInitialValue, String phoneInitialValue, String emailInitialValue )
		{
		super( parent, "Enter Information", true );
		this.exitAction = null;
		init( component, personInitialValue, orgInitialValue, phoneInitialValue, emailInitialValue );
		}
	
	/** Initializes the dialog. */
	private void init( Component component, String personInitialValue, String orgInitialValue, String phoneInitialValue, String emailInitialValue )
		{
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout( new BoxLayout( contentPanel, BoxLayout.PAGE_AXIS ) );
		contentPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		// Each row is a label, a 5-pixel gap and its field laid out left to right, with 5-pixel
		// spacers between the rows.
		JPanel personPanel = createInfoPanel( "Name", name );
		// A null initial value leaves the field empty, so the getters return an empty string
		// rather than null.
		name.setText( personInitialValue );
		contentPanel.add( personPanel );
		contentPanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		JPanel orgPanel = createInfoPanel( "Organization", organization );
		organization.setText( orgInitialValue );
		contentPanel.add( orgPanel );
		contentPanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		JPanel phonePanel = createInfoPanel( "Phone number", phoneNumber );
		phoneNumber.setText( phoneInitialValue );
		contentPanel.add( phonePanel );
		contentPanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		JPanel emailPanel = createInfoPanel( "Email address", emailAddress );
		emailAddress.setText( emailInitialValue );
		contentPanel.add( emailPanel );
		
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton( "OK" );
		okButton.setActionCommand( "OK" );
		okButton.addActionListener( this );
		buttonPanel.add( okButton );
		JButton cancelButton = new JButton( "Cancel" );
		cancelButton.setActionCommand( "Cancel" );
		cancelButton.addActionListener( this );
		buttonPanel.add( cancelButton );
		
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton( okButton );
		
		Container contentPane = getContentPane();
		contentPane.add( contentPanel, BorderLayout.CENTER );
		contentPane.add( buttonPanel, BorderLayout.PAGE_END );

		pack();
		setLocationRelativeTo( component );
		// Must stay the last step, because this call blocks until actionPerformed hides the
		// dialog; anything placed after it would run only once the user has answered.
		setVisible( true );
		}
	
	private JPanel createInfoPanel( String label, JTextField field )
		{
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.LINE_AXIS) );
		panel.add( new JLabel( label ) );
		panel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
		panel.add( field );
		return panel;
		}

	@Override
	public void actionPerformed( ActionEvent e )
		{ exitAction = e.getActionCommand(); setVisible( false ); }
	
	/**
	 * Overrides Component.getName, so anything that asks this dialog for its component name gets
	 * the entered person name instead.
	 */
	public String getName()
		{ return name.getText(); }
	
	public String getOrganization()
		{ return organization.getText(); }
	
	public String getPhoneNumber()
		{ return phoneNumber.getText(); }
	
	public String getEmailAddress()
		{ return emailAddress.getText(); }
	
	/**
	 * True only when OK closed the dialog; Cancel and closing the window both give false.
	 */
	public boolean getExitStatus()
		{
		if (exitAction != null && ! exitAction.equals("Cancel"))
			return true;
		return false;
		}
	}
