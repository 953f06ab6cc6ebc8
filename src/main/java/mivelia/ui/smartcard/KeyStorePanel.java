/*
 * Lets the user pick a PKCS12 file, unlock it with a passphrase and choose one private key entry
 * from it, then notifies registered listeners. Typing or choosing a path enables Access,
 * accessKeyFile loads the keystore and fills the alias list, and selecting an alias enables OK.
 * The OK handler reads the keyStore and passphrase fields that accessKeyFile set, so a successful
 * Access must precede OK. On success OK stores the key pair and alias and fires a "file chosen"
 * event. Instances come only from getKeyStorePanel, because the constructor is private.
 */
package mivelia.ui.smartcard;

import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.bits.GlassButton;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.filelist.FastList;
import mivelia.util.KeyStoreUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

public class KeyStorePanel extends JPanel {

	/**
	 * Null until OK succeeds; it then pairs the certificate's public key with the chosen private
	 * key.
	 */
	private KeyPair keyPair = null;
	private String keyAlias = null;
	private FastList<String> list = null;
	private JButton okButton = null;
    private JButton accessButton = null;
	private JTextField fileNameField = null;
    /**
     * Replaced at the start of every Access attempt, before the file is opened, and read again by
     * the OK handler.
     */
    private KeyStore keyStore = null;
	/**
	 * Kept after loading because the OK handler unlocks the selected key with the same passphrase
	 * that opened the store.
	 */
	private char[] passphrase = null;
	private ArrayList<ActionListener> listeners =
			 new ArrayList<ActionListener>();

	private static final Logger LOG = Log.getFor( KeyStorePanel.class );


	/**
	 * The buttons and text field must exist before the section builders run, because those
	 * builders attach listeners to them.
	 */
	private KeyStorePanel() {
		super();
		setLayout( new BorderLayout() );

		okButton = new JButton( "OK" );
        accessButton = new JButton( "Access" );
		fileNameField = new JTextField( 20 );

		add( createListPanel(), BorderLayout.CENTER );
		add( createButtonBox(), BorderLayout.SOUTH );
		add( createFileBox(), BorderLayout.NORTH );
	}


	public static KeyStorePanel getKeyStorePanel() {
		KeyStorePanel panel = new KeyStorePanel();
		panel.setVisible( true );
		return panel;
	}

	private DecoratedPanel createListPanel() {
		DecoratedPanel panel = new DecoratedPanel();
		panel.setLayout( new BorderLayout() );
		panel.setNote(
				"<html><center>Select file above and click Access<br>" +
				"to search for X.509 private key pairs within file.</center></html>" );
		panel.setForeground( Color.GRAY );

		list = new FastList<String>( new DefaultListModel() );
		list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		list.setOpaque( false );
		list.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );

		list.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged( ListSelectionEvent evt ) {

					/*
					 *	The OK button is normally disabled, and enabled only
					 *	while the user has a key selected.
					 */
					if ( list.getSelectedIndices().length > 0 ) {
						okButton.setEnabled( true );
					}
					else {
						okButton.setEnabled( false );
					}
				}
			}
		);

		JScrollPane scrollPane = new JScrollPane( list );
		scrollPane.setOpaque( false );
		scrollPane.getViewport().setOpaque( false );
		scrollPane.setBorder( BorderFactory.createEmptyBorder() );
		panel.add( scrollPane, BorderLayout.CENTER );
		return panel;
	}

	private Box createButtonBox() {
		Box box = Box.createVerticalBox();
		box.add( new JSeparator() );
		JPanel panel = new JPanel( new FlowLayout() );

		JPanel buttonPanel = new JPanel( new GridLayout( 1, 0, 8, 0 ) );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );

		// Insert Access button onto panel
		accessButton.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent evt ) {
					accessKeyFile();
				}
			}
		);
        // Access starts disabled and is turned on by the document listener once the path field
        // receives text.
        accessButton.setEnabled( false );
		buttonPanel.add( accessButton );

		// Insert OK button onto panel
		okButton.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent evt ) {
					// This local shadows the keyAlias field; the field is assigned further down,
					// and only when a private key is actually recovered.
					String keyAlias = list.getSelectedValue();

					try {
						// A wrong passphrase surfaces here as UnrecoverableKeyException, which is
						// handled below.
						Key key = keyStore.getKey( keyAlias, passphrase );
						if ( key == null ) {
							LOG.warn( "Key was null" );
							JOptionPane.showMessageDialog( KeyStorePanel.this,
									"The private key could not be loaded.",
									"Error",
									JOptionPane.ERROR_MESSAGE );
						}
						else if ( ! ( key instanceof PrivateKey ) ) {
							LOG.warn( "Key wasn't a PrivateKey" );
							JOptionPane.showMessageDialog( KeyStorePanel.this,
									"The key loaded from the file was " +
									"not a private key.",
									"Error",
									JOptionPane.ERROR_MESSAGE );
						}
						else {
							keyPair = new KeyPair(
									keyStore.getCertificate(
										keyAlias ).getPublicKey(), ( PrivateKey ) key );
							KeyStorePanel.this.keyAlias = keyAlias;
							// Listeners get this panel as the source, with command "file chosen",
							// synchronously and in registration order.
							ActionEvent ae =
									new ActionEvent( KeyStorePanel.this,
																		ActionEvent.ACTION_FIRST,
																		"file chosen" );
							fireAction( ae );
						}
					}
					catch ( UnrecoverableKeyException uke ) {
						String out = "The key could not be extracted; it is likely\n" +
														"that the passphrase was incorrect.";
						LOG.warn( out );
						JOptionPane.showMessageDialog( KeyStorePanel.this, out,
								"Error", JOptionPane.ERROR_MESSAGE );
					}
					catch ( KeyStoreException kste ) {
						LOG.warn( "Unable to obtain selected certificate from keystore." );
						JOptionPane.showMessageDialog( KeyStorePanel.this,
								"Unable to obtain selected certificate from keystore.",
								"Error",
								JOptionPane.ERROR_MESSAGE );
					}
					catch ( NoSuchAlgorithmException nsae ) {
						LOG.warn( "The algorithm to extract the key could not be found." );
						JOptionPane.showMessageDialog(
								KeyStorePanel.this,
								"The algorithm to extract the key could not be found.",
								"Error",
								JOptionPane.ERROR_MESSAGE );
					}
				}
			}
		);
		// OK starts disabled; the list's selection listener enables it while an alias is selected.
		okButton.setEnabled( false );
		buttonPanel.add( okButton );
		panel.add( buttonPanel );
		box.add( panel );
		return box;
	}

	private Box createFileBox() {
		Box box = Box.createVerticalBox();
		JPanel panel = new JPanel( new BorderLayout( 8, 0 ) );
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 5, 10, 5 ) );
		panel.setOpaque( false );
		// Any insertion enables Access, and Access is disabled only when a removal leaves the
		// field empty.
		fileNameField.getDocument().addDocumentListener(
			new DocumentListener() {
				public void changedUpdate( DocumentEvent evt ) {
					// this method never got called
				}
				public void insertUpdate( DocumentEvent evt ) {
          // when text is inserted into the TextField, it becomes enabled
					accessButton.setEnabled( true );
				}
				public void removeUpdate( DocumentEvent evt ) {
					// when the TextField is empty, it becomes disabled
					if (evt.getDocument().getLength() == 0) accessButton.setEnabled( false );
				}
			}
		);
		panel.add( fileNameField, BorderLayout.CENTER );
		JButton loc = new GlassButton( "Location..." );

		/*
		 *	This provides the "Choose File" functionality
		 */
		loc.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent evt ) {
					SafeFileChooser fc = SafeFileChooser.pkcs12();
					if ( fc.showOpenDialog( KeyStorePanel.this ) != JFileChooser.APPROVE_OPTION ) {
						LOG.info( "User cancelled" );
						return;
					}
					try {
						String fileName = fc.getSelectedFile().getPath();
						// Setting the text reaches the document listener, so a nonempty path
						// enables Access before focus moves to it.
						fileNameField.setText( fileName );
						accessButton.requestFocus();
					}
					catch ( NullPointerException ne ) {}
				}
			}
		);
		panel.add( loc, BorderLayout.EAST );   // adds the "Choose File" button
		UIU.constrainMaxHeight( panel );
		box.add( panel );
		return box;
	}

	/*
	 * Loads the contents of the PKCS12 keystore into the selection
	 * list and selects the last entry whose alias contains
	 * "Encryption" or "Key Management".
	 */
	private void accessKeyFile() {
		try {
			// If no PKCS12 implementation is available, the attempt ends before the file is opened
			// or a passphrase is requested.
			keyStore = KeyStore.getInstance( "PKCS12" );
		}
		catch ( KeyStoreException kse ) {
			LOG.warn( "PKCS12 Keystore instantiation failed", kse );
			JOptionPane.showMessageDialog( KeyStorePanel.this,
					"The PKCS12 keystore library could not be loaded.\n" +
					"Please ensure that you have a recent version of Java with Sun's JSSE",
					"Error", JOptionPane.ERROR_MESSAGE );
			return;
		}
		FileInputStream fis = null;
		try {
			// The path is taken exactly as it stands in the text field, whether typed or filled in
			// by the chooser.
			fis = new FileInputStream( fileNameField.getText() );
		}
		catch ( FileNotFoundException fne ) {
			LOG.warn( "File Not Found error", fne );
			JOptionPane.showMessageDialog( KeyStorePanel.this,
					"The file could not be found or read. Please\n" +
					" make sure that the file exists and is readable.",
					"Error", JOptionPane.ERROR_MESSAGE );
			return;
		}
		// The passphrase is asked for only after the file has opened. It is stored in the field
		// before loading so that OK can reuse it.
		passphrase = UIU.showPasswordDialog( KeyStorePanel.this );
		try {
			keyStore.load( fis, passphrase );
			LOG.debug( "Reading keys..." );
			List<String> aliases = KeyStoreUtils.getAliases( keyStore );
			LOG.debug( "Read {} certificates", aliases.size() );
			// The list contents are replaced wholesale by the aliases, in the order KeyStoreUtils
			// returns them.
			list.setListData( aliases.toArray( new String[ 0 ] ) );
			String selAlias = null;
			// The last match wins: for aliases "Signature", "Encryption A" and "Key Management B"
			// the loop ends on "Key Management B"; if none match, null is passed on.
			for ( String alias : aliases ) {
				if (  alias.contains( "Encryption" ) ||
							alias.contains( "Key Management" ) ) {
					selAlias = alias;
				}
			}
			list.setSelectedValue( selAlias, true );
			accessButton.setEnabled( true );
		}
		catch ( Exception ex ) {
			LOG.warn( "KeyStore instantiation failed", ex );
			JOptionPane.showMessageDialog( KeyStorePanel.this,
					"The keystore could not be loaded, probably due to "
							+ "an incorrect passphrase.  Please try again.",
					"Error", JOptionPane.ERROR_MESSAGE );
		}
	}

	/**
	 * Listeners are kept in an ArrayList, so registering the same one twice makes it run twice per
	 * event.
	 */
	public void addActionListener( ActionListener listener ) {
		listeners.add( listener );
	}

	public void clearActionListeners() {
		// Removing the list's contents from itself leaves it empty.
		listeners.removeAll( listeners );
	}

	private void fireAction( ActionEvent ae ) {
		for ( ActionListener listener : listeners ) {
			listener.actionPerformed( ae );
		}
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	/**
	 * Alias of the entry that produced the current key pair; null before the first success.
	 */
	public String getKeyAlias() {
		return keyAlias;
	}

}
