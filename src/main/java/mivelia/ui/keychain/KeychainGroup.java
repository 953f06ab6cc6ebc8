package mivelia.ui.keychain;

/**
 * Grouping node that accepts every child type except USERNAME.
 */
public class KeychainGroup implements KeychainNodeObject
{
	private String groupName = null;
	/**
	 * Set once by the constructor; no setter exists, so whether the group is root never changes
	 * afterwards.
	 */
	private Boolean rootFlag = false;
	private static final long serialVersionUID = 1298281083131342782L;

	/**
	 * Creates a KeychainGroup object which stores a grouping of passwords.
	 * 
	 * @param name String to use as group identifier.
	 * @param isRoot Whether KeychainGroup is the root (top-level) object of tree.
	 */
	public KeychainGroup(String name, boolean isRoot)
	{
		this.groupName = name;
		if(isRoot)
			rootFlag = true;
	}

	@Override
	public Boolean allowsChildren()
	{
		return true;
	}

	@Override
	public Boolean allowsNodeType(NodeType otherType)
	{
		if(otherType == NodeType.USERNAME)
			return false;
		return true;
	}

	@Override
	public NodeType getNodeType()
	{
		return NodeType.GROUP;
	}

	@Override
	public String toString()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName()
	{
		return this.groupName;
	}

	public boolean isRoot()
	{
		return rootFlag;
	}

	@Override
	public Boolean search(String query)
	{
		// Compares against the upper-cased name, so the query must already be upper case; a name
		// of null never matches.
		return (groupName != null && groupName.toUpperCase().contains(query));
	}
}
