package mivelia.ui.keychain;

import java.io.Serializable;

/**
 * The KeychainNodeObject interface is implemented by objects that are stored within a KeychainTreeNode. 
 */
public interface KeychainNodeObject extends Serializable
	{
	/**
	 * Used for identifying the type of object.
	 */
	public enum NodeType { GROUP, PERSON, WEBSITE, NETWORK, COMPUTER, USERNAME, CERT, PASSPHRASE };
	
	/**
	 * Gets the NodeType of the object.
	 * @return
	 */
	NodeType getNodeType();
	
	/**
	 * KeychainNodeObjects can either be a 'group' (a node that holds other node objects),
	 * or a 'leaf' (a node that holds a piece of data; and nothing else).
	 */
	Boolean allowsChildren();
	
	/**
	 * Whether a node of the given type may be placed under this one.
	 */
	Boolean allowsNodeType( NodeType type );
	
	/**
	 * Implementations upper-case their own fields only, so callers pass an upper-case query.
	 */
	Boolean search( String query );
	}
