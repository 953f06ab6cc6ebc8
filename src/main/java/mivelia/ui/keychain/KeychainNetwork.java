package mivelia.ui.keychain;

/**
 * The KeychainNetwork object represents a node in the keychain tree that 
 * holds a network name.
 */
public class KeychainNetwork implements KeychainNodeObject
	{
	/* Variables: */
	private String networkName;
	private static final long serialVersionUID = 2145667737884603812L;

	/**
	 * Constructs a new KeychainNetwork given a name.
	 * @param networkName
	 * 		The network name.
	 */
	public KeychainNetwork( String networkName )
		{ this.networkName = networkName; }

	@Override
	public NodeType getNodeType()
		{ return NodeType.NETWORK; }
	
	@Override
	public Boolean allowsChildren()
		{ return true; }

	/**
	 * A network node may hold only computer, username and passphrase nodes.
	 */
	@Override
	public Boolean allowsNodeType( NodeType type )
		{
		switch ( type )
			{
			case COMPUTER:
				return true;
			case USERNAME:
				return true;
			case PASSPHRASE:
				return true;
			default:
				return false;
			}
		}
	
	public String toString()
		{ return networkName; }

	public String getNetworkName()
		{ return networkName; }

	public void setNetworkName( String name )
		{ this.networkName = name; }

	
	/**
	 * Only the stored name is upper-cased, so the query must already be upper case for a
	 * case-insensitive match. A null name never matches.
	 */
	@Override
	public Boolean search( String query )
		{ return networkName != null && networkName.toUpperCase().contains( query ); }
	}
