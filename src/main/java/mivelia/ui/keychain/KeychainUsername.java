/*
 * Holds a single username as a leaf keychain node with no children. Its toString shows the
 * username in the tree, and its search matches the username against a keyword.
 */
package mivelia.ui.keychain;

public class KeychainUsername implements KeychainNodeObject {
	private String username = null;
	private static final long serialVersionUID = 6591393464359441533L;

	public KeychainUsername() {}
	
	public KeychainUsername(String username) {
		this.username = username;
	}

	public NodeType getNodeType() {
		return NodeType.USERNAME;
	}

	public Boolean allowsChildren() {
		return false;
	}

	public Boolean allowsNodeType(NodeType nodeType) {
		return false;
	}

	public String toString() {
		return username;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Boolean search(String keyword) {
		// Only the username is upper-cased before matching, so the keyword must already be upper
		// case. For example, "ADM" matches "admin" but "adm" does not. A null username never
		// matches.
		if (username != null && username.toUpperCase().contains(keyword))
			return true;

		return false;
	}
}
