/*
 * Tree node that wraps a keychain object for the keychain tree and for data transfer. Child rules
 * come from the wrapped object: getAllowsChildren and both getAllowsChild overloads delegate to
 * it. As a Transferable the node offers two forms: itself under a flavour built from its node
 * type, and a string chosen by node type. Its equals overload compares whole root-to-node paths by
 * type and display text.
 */
package mivelia.ui.keychain;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Object to use in a JTree to turn the keychain into a graphical presentation.
 */
public class KeychainTreeNode extends DefaultMutableTreeNode implements Transferable
{
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 1069706485374899577L;
	private DataFlavor treeNodeFlavor = null;
	
	/**
	 * Constructor
	 * 
	 * @param user User object to associate with node.
	 */
	public KeychainTreeNode(KeychainNodeObject user)
	{
		super(user, user.allowsChildren().booleanValue());
		// Built once per node from the type at construction; isDataFlavorSupported and
		// getTransferData compare incoming flavours against it.
		treeNodeFlavor = new DataFlavor(KeychainTreeNode.class, 
				"application/octet-stream; class=<mivelia.ui.Keychain.KeychainTreeNode;type=" + user.getNodeType());
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultMutableTreeNode#getAllowsChildren()
	 */
	@Override
	public boolean getAllowsChildren()
	{
		// Answered from the wrapped object on each call; the model consults it because it asks
		// allowsChildren.
		return ((KeychainNodeObject) userObject).allowsChildren().booleanValue();
	}
	
	public boolean getAllowsChild(KeychainTreeNode node)
	{
		// Only the argument's node type is checked; its own children are not examined.
		if (((KeychainNodeObject) this.userObject).allowsNodeType(((KeychainNodeObject)node.getUserObject()).getNodeType()))
			return true;
		else
			return false;
	}
	
	public boolean getAllowsChild(KeychainNodeObject.NodeType nType)
	{
		if (((KeychainNodeObject) this.userObject).allowsNodeType(nType))
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// The node flavour is listed first, then plain string.
		DataFlavor [] flavors = new DataFlavor[2];
		flavors[0] = treeNodeFlavor;
		flavors[1] = DataFlavor.stringFlavor; 
		
		return flavors;
	}

	/* (non-Javadoc)
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		if (flavor.equals(treeNodeFlavor) || flavor.equals(DataFlavor.stringFlavor))
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		// Any flavour other than the node flavour, including one this node does not support, gets
		// the string form rather than an UnsupportedFlavorException.
		if (flavor.equals(treeNodeFlavor))
		{
			return this;
		}		
		else
		{
			KeychainNodeObject obj = (KeychainNodeObject) this.getUserObject();
			if (obj.getNodeType().equals(KeychainNodeObject.NodeType.WEBSITE))
			{
				KeychainWebsite site = (KeychainWebsite) obj;
				// A null or empty URL falls back to the site's display text.
				if (site.getSiteURL() != null && site.getSiteURL().length() > 0)
					return site.getSiteURL();
				else
					return site.toString();
			}			
			else if (obj.getNodeType().equals(KeychainNodeObject.NodeType.PASSPHRASE))
			{
				KeychainPassphrase pass = (KeychainPassphrase) obj;
				return pass.getPassphrase();
			}			
			else if (obj.getNodeType().equals(KeychainNodeObject.NodeType.CERT))
			{
				KeychainCert cert = (KeychainCert) obj;
				// Certificates export the public key's toString text, not the encoded certificate.
				return cert.getCertificate().getPublicKey().toString();
			}		
			else
			{
				return obj.toString();
			}
		}
	}
	
	/**
	 * Compares the paths of two nodes by node type and text.
	 */
	public boolean equals(KeychainTreeNode toBeComp)
	{
		// Paths run from root to node, so equal length means equal depth; then every level must
		// match in node type and display text. Example: two groups named Work under roots with
		// different text are unequal. This overload is chosen only when the argument's static type
		// is KeychainTreeNode; calls through Object use the inherited equals.
		TreeNode [] srcPath = toBeComp.getPath();
		TreeNode [] destPath = this.getPath();
		
		if (srcPath.length != destPath.length)
		{
			return false;
		}
		else
		{
			for (int i=0 ; i < srcPath.length ; i++)
			{
				KeychainNodeObject srcObj = (KeychainNodeObject) ((KeychainTreeNode) srcPath[i]).getUserObject();
				KeychainNodeObject destObj = (KeychainNodeObject) ((KeychainTreeNode) destPath[i]).getUserObject();
				
				if (srcObj.getNodeType() != destObj.getNodeType())
				{
					return false;
				}
				else
				{
					if (!((KeychainTreeNode) srcPath[i]).toString().equals(((KeychainTreeNode) destPath[i]).toString()))
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}	
}
