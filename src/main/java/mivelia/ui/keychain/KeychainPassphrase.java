package mivelia.ui.keychain;

import mivelia.wizard.prefs.ConfigManager;

/**
 * Holds an object for the password node in the keychain manager dialog's tree model. 
 */
public class KeychainPassphrase implements KeychainNodeObject
	{
	/* Variables: */
	private static final long serialVersionUID = 6998092560286423135L;
	private String passphrase;
	
	/** Constructs a new KeychainPassphrase with a null passphrase value. */
	public KeychainPassphrase()
		{ this.passphrase = null; }
	
	/**
	 * Constructs a new KeychainPassphrase with a given passphrase. 
	 * @param passphrase
	 */
	public KeychainPassphrase( String passphrase )
		{ this.passphrase = passphrase; }
	
	@Override
	public String toString()
		{
		// When passphrases are shown, the raw value is returned, which may be null.
		if ( ConfigManager.getPreferences().get_keychain_show_passphrases() )
			return passphrase;
		else
			{
			// Masked form keeps the first and last characters, e.g. "secret" gives
			// "Passphrase(s***t)", "a" gives "Passphrase(a***)", and null or empty gives
			// "Passphrase(***)".
			StringBuffer str = new StringBuffer();
			str.append( "Passphrase(" );
			if ( passphrase != null && passphrase.length() > 0 )
				str.append( passphrase.charAt( 0 ) );
			str.append( "***" );
			if ( passphrase != null && passphrase.length() > 1 )
				str.append( passphrase.charAt( passphrase.length() - 1 ) );
			str.append(")");
			return str.toString();
			}
		}
	
	@Override
	public Boolean allowsChildren()
		{ return false; }

	@Override
	public Boolean allowsNodeType( NodeType type )
		{ return false; }
	
	@Override
	public NodeType getNodeType()
		{ return NodeType.PASSPHRASE; }

	/** Gets the passphrase.*/
	public String getPassphrase()
		{ return passphrase; }
	
	/** Sets the passphrase.*/
	public void setPassphrase( String value )
		{ passphrase = value; }
	
	@Override
	public Boolean search( String query )
		{ return passphrase != null && passphrase.toUpperCase().contains( query ); }
	}
