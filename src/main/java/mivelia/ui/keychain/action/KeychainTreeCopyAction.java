/*
 * Puts the tree's last selected node on the clipboard, leaving the tree unchanged, so that a later
 * paste can insert it; the event source must be a KeychainTree.
 */
package mivelia.ui.keychain.action;

import mivelia.ui.keychain.KeychainTree;
import mivelia.ui.keychain.KeychainTreeNode;
import mivelia.util.desktop.ClipboardUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * @class KeychainTreeCopyAction
 * Copy the selected node and place it on the clipboard. 
 */

public class KeychainTreeCopyAction extends AbstractAction {

	public KeychainTreeCopyAction() {
		super( "Copy" );
	}

	public KeychainTreeCopyAction( String label ) {
		super( label );
	}

	public void actionPerformed( ActionEvent e )
	{
		
		KeychainTree t = (KeychainTree) e.getSource();
		KeychainTreeNode n = (KeychainTreeNode) t.getLastSelectedPathComponent();
		
		// The node is passed as the Transferable and the tree as the ClipboardOwner.
		ClipboardUtil.getClipboard().setContents( n, t );
		
	}

}
