package mivelia.ui.keychain;

/**
 * Keychain tree node named after a computer. It may hold only username and passphrase children,
 * and it matches a search by its name.
 */
public class KeychainComputer implements KeychainNodeObject
{
	private String computerName = null;
	private static final long serialVersionUID = 6424852829762615236L;

	public KeychainComputer(String name)
	{
		computerName = name;
	}

	/* Public methods */

	@Override
	public NodeType getNodeType()
	{
		return NodeType.COMPUTER;
	}

	@Override
	public Boolean allowsChildren()
	{
		return true;
	}

	@Override
	public Boolean allowsNodeType(NodeType otherType)
	{
		// Only USERNAME and PASSPHRASE children are accepted. Every other type falls through to
		// false.
		switch(otherType)
		{
			case USERNAME:
				return true;
			case PASSPHRASE:
				return true;
			default:
		}

		return false;
	}

	@Override
	public String toString()
	{
		return computerName;
	}

	/* Class-specific methods */

	public String getComputerName()
	{
		return computerName;
	}

	public void setComputerName(String computerName)
	{
		this.computerName = computerName;
	}

	@Override
	public Boolean search(String query)
	{
		// The name is upper-cased but the query is not, so a lower-case query never matches. A
		// null name never matches.
		return (computerName != null && computerName.toUpperCase().contains(query));
	}
}
