/*
 * Handles drag-and-drop into the keychain tree for two kinds of payload. One is a list of files,
 * each parsed as an X.509 certificate and added as a certificate node. The other is a tree node
 * object dragged from within the tree. canImport accepts only drops onto a node that allows
 * children and allows the dropped type, and it refuses a drop onto the dragged node or any of its
 * descendants. importData runs canImport again, then inserts each new node into the shared tree
 * model. createTransferable hands out the selected node, and after a MOVE, exportDone removes that
 * node from its old parent.
 */
package mivelia.ui.keychain;

import mivelia.Log;
import mivelia.ui.keychain.KeychainNodeObject.NodeType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;

public class KeychainTreeTransferHandler extends TransferHandler {
    private static final Logger LOG = Log.getFor(KeychainTreeTransferHandler.class);
	/**
	 * The model that both importData (inserts) and exportDone (removals) update.
	 */
	private KeychainTreeModel treeModel = null;
	/**
	 * This must match the flavor the popup menu tests for on the clipboard.
	 */
	private DataFlavor objectFlavor = null;
	private DataFlavor fileFlavor = null;

	public KeychainTreeTransferHandler(KeychainTreeModel treeModel) {
		this.treeModel = treeModel;
		objectFlavor = new DataFlavor(KeychainTreeNode.class, "application/octet-stream; class=<mivelia.ui.Keychain.KeychainTreeNode;");
		fileFlavor = DataFlavor.javaFileListFlavor;
	}

	/**
	 * Both copying and moving are allowed. The action chosen for the drag decides, in exportDone,
	 * whether the source node is removed.
	 */
	public int getSourceActions(JComponent comp) {
		return COPY_OR_MOVE;
	}

	public boolean importData(TransferSupport support) {
		// canImport runs again here, so a payload refused during the drag is not inserted.
		if (!canImport(support))
			return false;

		KeychainTree keychainTree = (KeychainTree)support.getComponent();

		JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
		TreePath dest = dl.getPath();
		// The child index is -1 when the drop lands on a node rather than between its children. In
		// that case the node is appended, so dropping onto a group with three children inserts at
		// index 3.
		int index = dl.getChildIndex();

		KeychainTreeNode destNode = (KeychainTreeNode)dest.getLastPathComponent();

		List<File> certFiles = null;
		KeychainTreeNode newNode = null;
		// See if files were dragged into the tree
		Transferable t = support.getTransferable();
		if (support.isDataFlavorSupported(fileFlavor)) {
			LOG.debug("Adding a file to the tree");
			try {
				certFiles = (java.util.List)t.getTransferData(fileFlavor);
			} catch (UnsupportedFlavorException ufe) {
				JOptionPane.showMessageDialog(keychainTree, "The data type of the item is not supported for pasting into this keychain.", "Keychain Paste Error", JOptionPane.ERROR_MESSAGE);
				LOG.warn(ufe.getMessage());
				return false;
			} catch (java.io.IOException ioe) {
				JOptionPane.showMessageDialog(keychainTree, "Error while reading in the data from the clipboard.", "Keychain Paste Error", JOptionPane.ERROR_MESSAGE);
				LOG.warn(ioe.getMessage());
				return false;
			}
			// Files are handled in list order. The first file that cannot be read as a certificate
			// shows an error and returns false, and certificates inserted from earlier files stay
			// in the tree.
			for (File selectedFile : certFiles) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(selectedFile);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate)cf.generateCertificate(fis);
					LOG.info("Loaded certificate from " + selectedFile);
					// The certificate node is created with null as KeychainCert's second argument.
					newNode = new KeychainTreeNode(new KeychainCert(cert, null));
				} catch (Exception exception) {
					LOG.warn("Error: " + exception);
					JOptionPane.showMessageDialog(keychainTree, "Could not read chosen file.  The file may not be an X509 certificate file or could be corrupted.", "Read Error", JOptionPane.ERROR_MESSAGE);
					return false;
				} finally {
					try { fis.close();
					} catch (Exception exception) {}
				}

				// add the new node to the tree
				if (index != -1)
					treeModel.insertNodeInto(newNode, destNode, index);
				else
					treeModel.insertNodeInto(newNode, destNode, destNode.getChildCount());
				// Scrolls the tree so the newly inserted node is visible.
				keychainTree.scrollPathToVisible(new TreePath(newNode.getPath()));
			}
			// This returns true once the loop ends, including when the file list is empty.
			return true;
		}

		// See if an object was dropped into the tree
		if (support.isDataFlavorSupported(objectFlavor)) {
			LOG.debug("Adding a treeNode to the tree");
			// check to see if node was successfully read
			try {
				newNode = (KeychainTreeNode)t.getTransferData(objectFlavor);
			} catch (UnsupportedFlavorException ufe) {
				JOptionPane.showMessageDialog(keychainTree, "The data type of the item is not supported for pasting into this keychain.", "Keychain Paste Error", JOptionPane.ERROR_MESSAGE);
				LOG.warn(ufe.getMessage());
				return false;
			} catch (java.io.IOException ioe) {
				JOptionPane.showMessageDialog(keychainTree, "Error while reading in the data from the clipboard.", "Keychain Paste Error", JOptionPane.ERROR_MESSAGE);
				LOG.warn(ioe.getMessage());
				return false;
			}

			// add the new node to the tree
			if (index != -1)
				treeModel.insertNodeInto(newNode, destNode, index);
			else
				treeModel.insertNodeInto(newNode, destNode, destNode.getChildCount());
			keychainTree.scrollPathToVisible(new TreePath(newNode.getPath()));
			return true;
		}
		return false;
	}

	public boolean canImport(TransferSupport support) {
		// Only drag-and-drop is accepted, so clipboard paste through this handler is refused.
		if (!support.isDrop())
			return false;

		// Asks Swing to draw the drop location while the drag is accepted.
		support.setShowDropLocation(true);

		JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
		TreePath dest = dl.getPath();
		KeychainTreeNode destNode = (KeychainTreeNode)dest.getLastPathComponent();

		// check the destination node to see if it allows children
		if (!destNode.getAllowsChildren())
			return false;

		// check to see if destination node allows the items being dropped into it
		if (support.isDataFlavorSupported(fileFlavor)) {
			// Dropped files always become certificate nodes, so the destination must allow CERT
			// children.
			if (!destNode.getAllowsChild(NodeType.CERT))
				return false;
		} else if (support.isDataFlavorSupported(objectFlavor)) {
			// check to see if object being dropped was dropped on itself
			try {
				// The destination's path runs from the root down to the destination. If the
				// dragged node appears anywhere on it, the drop target is the node itself or lies
				// inside its subtree, and the drop is refused.
				KeychainTreeNode dragNode = (KeychainTreeNode)support.getTransferable().getTransferData(objectFlavor);
				TreeNode[] nodePath = destNode.getPath();
				for (TreeNode tn : nodePath) { 
					KeychainTreeNode pathNode = (KeychainTreeNode)tn;
					if (dragNode.equals(pathNode)) {
						return false;
					}
				}
			} catch (java.io.IOException ioe) {
				return false;
			} catch (UnsupportedFlavorException ufe) { 
				return false;
			}

			// destNode must allow the flavor that it is being offered
			for (DataFlavor flavor : support.getDataFlavors()) {
				if (flavor.equals(objectFlavor)) {
					String humanPresentableName = flavor.getHumanPresentableName();
					// If the offered flavor's presentable name contains "type=", the text after it
					// is read as a NodeType name. For example, a name ending in "type=PASSPHRASE"
					// yields PASSPHRASE, which the destination must allow. A name that is not a
					// NodeType constant makes valueOf throw IllegalArgumentException.
					int pos = humanPresentableName.indexOf("type=");
					if (pos > -1) {
						String type = humanPresentableName.substring(pos + 5, humanPresentableName.length());
						if (!destNode.getAllowsChild(NodeType.valueOf(type)))
							return false;
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	public Transferable createTransferable(JComponent c) {
		// The selected node is returned directly, so KeychainTreeNode must implement Transferable.
		// This is null when nothing is selected.
		KeychainTreeNode copy = (KeychainTreeNode)((KeychainTree)c).getLastSelectedPathComponent();
		return (Transferable)copy;
	}

	protected void exportDone(JComponent source, Transferable data, int action) {
		super.exportDone(source, data, action);

		// After a MOVE, the transferred node is removed from its parent. After a COPY, the source
		// stays in place.
		if (action == MOVE)
			treeModel.removeNodeFromParent((KeychainTreeNode)data);
	}
}
