package mivelia.ui.keychain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The KeychainPKIDialog is a dialog that gives the user the option to
 * specify whether or not the certificate is from a smartcard (such as a CAC/PIV) 
 * or from a file on the computer. 
 */
public class KeychainPKIDialog extends JDialog implements ActionListener
	{
	private String exitAction;
	
	/**
	 * Constructs the dialog.
	 * @param parent The parent of the dialog.
	 */
	public KeychainPKIDialog( Dialog parent, Component component )
		{
		// Modal. init shows the dialog, so the constructor returns only after it is hidden.
		super( parent, "Choose PKI source", true );
		this.exitAction = null;
		init( component );
		}

	/**
	 * Constructs the dialog.
	 * @param parent The parent of the dialog.
	 */
	public KeychainPKIDialog( Frame parent, Component component )
		{
		super( parent, "Choose PKI source", true );
		this.exitAction = null;
		init( component );
		}
	
	/** Initializes the dialog. */
	private void init( Component component )
		{
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.PAGE_AXIS ) );
		optionsPanel.setBorder( BorderFactory.createEmptyBorder( 5, 45, 5, 45 ) );

		JPanel filePanel = new JPanel();
		JButton fileButton = new JButton( "File" );
		fileButton.setActionCommand( "file" );
		fileButton.addActionListener( this );
		filePanel.add( fileButton );
		optionsPanel.add( filePanel );

		JPanel cacPanel = new JPanel();
		JButton cacButton = new JButton( "CAC/PIV" );
		cacButton.setActionCommand( "smartcard" );
		cacButton.addActionListener( this );
		cacPanel.add( cacButton );
		optionsPanel.add( cacPanel );

		Container contentPane = getContentPane();
		contentPane.add( optionsPanel, BorderLayout.CENTER );

		pack();
		setLocationRelativeTo( component );
		setVisible( true );
		}

	/**
	 * Stores "file" or "smartcard" from the pressed button, then hides the dialog, which releases
	 * the blocked constructor.
	 */
	@Override
	public void actionPerformed( ActionEvent e )
		{ exitAction = e.getActionCommand(); setVisible( false ); }
	
	/**
	 * Closing the window without pressing a button leaves exitAction null, which gives "none".
	 */
	public String getExitStatus()
		{
		if (exitAction != null && ! exitAction.equals("Cancel"))
			return exitAction;
		return "none";
		}
	}
