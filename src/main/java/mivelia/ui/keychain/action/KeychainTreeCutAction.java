/*
 * Removes the selected node from the tree's model, marks the owning dialog dirty and puts the
 * removed node on the clipboard for a later paste. Trying to cut the root shows an error dialog
 * and changes nothing. The event source must be a KeychainTree whose model is a KeychainTreeModel.
 */
package mivelia.ui.keychain.action;

import mivelia.ui.keychain.KeychainMgrDialog;
import mivelia.ui.keychain.KeychainTree;
import mivelia.ui.keychain.KeychainTreeModel;
import mivelia.ui.keychain.KeychainTreeNode;
import mivelia.util.desktop.ClipboardUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * @class KeychainTreeCutAction
 * Cut the selected node and place it on the clipboard.  This operation will
 * mark the open dialog box as dirty, requiring it to be saved.
 */

public class KeychainTreeCutAction extends AbstractAction 
{
	private KeychainMgrDialog treeOwner = null;

	public KeychainTreeCutAction( KeychainMgrDialog v ) {
		super( "Cut" );
		treeOwner = v;
	}

	public KeychainTreeCutAction( String label, KeychainMgrDialog v ) {
		super( label );
		treeOwner = v;
	}

	public void actionPerformed( ActionEvent e )
	{
		
		KeychainTree t = (KeychainTree) e.getSource();
		
		TreePath p = t.getSelectionPath();
		KeychainTreeNode n = null;
		
		// With no selection the action does nothing.
		if( p != null )
		{
			n = (KeychainTreeNode) p.getLastPathComponent();  
		
			KeychainTreeModel m = (KeychainTreeModel) t.getModel();
		
			// The root is refused because it has no parent to remove it from.
			if( !m.getRoot().equals( n ) ) 
			{		
				m.removeNodeFromParent( n );		
		
				treeOwner.setDirtyFlag(true);
			
				// The node goes on the clipboard only after it has left the model, so pasting it
				// inserts it elsewhere.
				ClipboardUtil.getClipboard().setContents( n, t );
			}
			else
				JOptionPane.showMessageDialog(t, "Cannot cut the root node.", "Cut Error", JOptionPane.ERROR_MESSAGE);
				
		}
	}

}
