/*
 * Inserts a node taken from the clipboard as the last child of the selected node, or of the root
 * when nothing is selected. It then scrolls to the new node and marks the owning dialog dirty. The
 * clipboard is first checked for the node flavor. A missing flavor, a failed read or a parent that
 * refuses the child each shows an error dialog and leaves the tree unchanged.
 */
package mivelia.ui.keychain.action;

import mivelia.ui.keychain.KeychainMgrDialog;
import mivelia.ui.keychain.KeychainNodeObject;
import mivelia.ui.keychain.KeychainTree;
import mivelia.ui.keychain.KeychainTreeModel;
import mivelia.ui.keychain.KeychainTreeNode;
import mivelia.util.desktop.ClipboardUtil;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * @class KeychainTreePasteAction
 * Paste the selected object from the clipboard to the open keychain tree.
 * This operation will mark the dialog box as dirty, requiring it to be saved. 
 */

public class KeychainTreePasteAction extends AbstractAction {

	/**
	 * The dialog whose dirty flag is set after a successful paste.
	 */
	KeychainMgrDialog treeOwner = null; 
	
	public KeychainTreePasteAction( KeychainMgrDialog v ) {
		super( "Paste");
		treeOwner = v;
	}

	public KeychainTreePasteAction( String label, KeychainMgrDialog v ) {
		super( label );
		treeOwner = v;
	}

	public void actionPerformed( ActionEvent e )
	{
    
		KeychainTree t = (KeychainTree) e.getSource();
		KeychainTreeModel m = (KeychainTreeModel) t.getModel(); 

		KeychainTreeNode n = (KeychainTreeNode) t.getLastSelectedPathComponent();
		
		// Falling back to the root means a paste always has a target parent.
		if( n == null ) 
			n = (KeychainTreeNode) m.getRoot();
		
		Clipboard c = ClipboardUtil.getClipboard();
		boolean skip = false;
		
		DataFlavor daFlavors[] = c.getAvailableDataFlavors();
		// The second argument is only a human-presentable name. This constructor gives the flavor
		// the serialized-object MIME type with KeychainTreeNode as its representation class, and
		// that is what equals compares.
		DataFlavor daRequester = new DataFlavor(KeychainTreeNode.class, "application/octet-stream; class=<mivelia.ui.Keychain.KeychainTreeNode;");
		
		for( DataFlavor d : daFlavors )
		{
			if( d.equals(daRequester) )
			{
				skip = true; 
				break;
			}				
		}
		
		if( skip == true )
		{
			KeychainTreeNode aNode = null; 

			try {
				// getData can still fail after the flavor check, and either failure returns before
				// the tree is touched.
				aNode = (KeychainTreeNode) c.getData( daRequester );
			} 
			catch (UnsupportedFlavorException e1) {
				JOptionPane.showMessageDialog(t, "Data in the clipboard is not in a recognized format.", "Incorrect Format", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(t, "Error reading data from the clipboard.", "Read Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The parent decides from the pasted node whether to accept it, and the refusal
			// message names both node types.
			if( n.getAllowsChild( aNode ) )
			{
				// Inserting at getChildCount appends the node, so a parent with 3 children gets it
				// at index 3.
				m.insertNodeInto( aNode, n, n.getChildCount() );
				t.scrollPathToVisible( new TreePath( aNode.getPath() ) );
				treeOwner.setDirtyFlag(true);
			}
			else 
			{
				KeychainNodeObject nodeObj = (KeychainNodeObject) n.getUserObject();
				KeychainNodeObject aObj = (KeychainNodeObject) aNode.getUserObject();
				JOptionPane.showMessageDialog(t, "Cannot paste a " + aObj.getNodeType() + " into a " + nodeObj.getNodeType(), "Illegal Paste", JOptionPane.ERROR_MESSAGE);
			}
		} 
		else
		{
			JOptionPane.showMessageDialog(t, "Data in the clipboard is not in a recognized format.", "Incorrect Format", JOptionPane.ERROR_MESSAGE);
		}
	}

}
