/*
 * Tree model for the keychain in which each node decides whether it may hold children. It also
 * stores lists of default public keys and passwords and the last sort method. These lists and the
 * sort value are only stored and returned here; callers fill and read them.
 */
package mivelia.ui.keychain;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class KeychainTreeModel extends DefaultTreeModel {

	private ArrayList<PublicKey>	defaultPublicKeys = new ArrayList<PublicKey>();
	private ArrayList<char[]>		defaultPasswords  = new ArrayList<char[]>();
    private SortMethod				lastSort 		  = SortMethod.NODE_TYPE;
    
	enum SortMethod {
		ALPHABET,
		NODE_TYPE
	}
	
	private static final long serialVersionUID = -670482719348246783L;

	/* (non-Javadoc)
	 * Constructor
	 */
	public KeychainTreeModel(KeychainTreeNode root) {
		super(root);
		// DefaultTreeModel then treats a node as a leaf when its getAllowsChildren is false,
		// rather than when it has no children.
		this.setAsksAllowsChildren(true);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeModel#toString()
	 */
	@Override
	public String toString() {
		// Shows the root's keychain object text.
		return ((KeychainNodeObject) ((KeychainTreeNode) this.getRoot()).getUserObject()).toString();
	}
	
	public void addPublicKey(PublicKey key) {
		defaultPublicKeys.add(key);
	}
	
	public void clearPublicKeys() {
		defaultPublicKeys.clear();
	}
	
	public List<PublicKey> getPublicKeys() {
		return defaultPublicKeys;
	}
	
	public void addPassword(char [] password) {
		defaultPasswords.add(password);
	}
	
	public void clearPasswords() {
		defaultPasswords.clear();
	}
	
	public List<char []> getPasswords() {
		return defaultPasswords;
	}
	
	public void setLastSort (SortMethod sortMethod) {
		this.lastSort = sortMethod;
	}

	public SortMethod getLastSort() {
		return this.lastSort;
	}
}
