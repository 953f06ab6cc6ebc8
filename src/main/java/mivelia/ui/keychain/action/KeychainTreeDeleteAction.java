package mivelia.ui.keychain.action;

import mivelia.ui.keychain.KeychainMgrDialog;
import mivelia.ui.keychain.KeychainTree;
import mivelia.ui.keychain.KeychainTreeModel;
import mivelia.ui.keychain.KeychainTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * @class KeychainTreeDeleteAction
 * Delete the selected node from the tree.  This operation will
 * mark the open dialog box as dirty, requiring it to be saved.
 */

public class KeychainTreeDeleteAction extends AbstractAction {

	private KeychainMgrDialog treeOwner = null; 
	
    /**
     * Does nothing when no node is selected; unlike cut, the removed node is not kept anywhere.
     */
    public KeychainTreeDeleteAction( KeychainMgrDialog v ) 
    {
		super( "Delete" );
		treeOwner = v;
	}

    public void actionPerformed( ActionEvent e )
	{
		
		KeychainTree t = (KeychainTree) e.getSource();
		
		TreePath p = t.getSelectionPath();
		KeychainTreeNode n = null;
		
		if( p != null )
		{
			n = (KeychainTreeNode) p.getLastPathComponent();  
		
			KeychainTreeModel m = (KeychainTreeModel) t.getModel();
		
			// The root is never removed, so the tree always keeps a root.
			if( n.equals( m.getRoot() ) ) 
			{		
				JOptionPane.showMessageDialog(t, "Cannot remove the Keychain root", "Illegal Action", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				m.removeNodeFromParent( n );		
		
				treeOwner.setDirtyFlag(true);
			}
		}
	}

}
