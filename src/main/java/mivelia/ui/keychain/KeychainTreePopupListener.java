/*
 * Builds and shows a right-click menu for a row of the keychain tree, offering only the actions
 * that fit the clicked node's type and position. A press or release that is a popup trigger first
 * selects the clicked row, then creates a new menu for that node. Every menu item sends its action
 * command ("cut", "paste", "group", "delete" and so on) to the shared dialog, which performs the
 * action.
 */
package mivelia.ui.keychain;

import mivelia.ui.keychain.KeychainNodeObject.NodeType;
import mivelia.util.desktop.ClipboardUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class KeychainTreePopupListener extends MouseAdapter {
    /**
     * Receives the action events of every menu item this listener creates. It is set once by the
     * constructor.
     */
    private KeychainMgrDialog mgrPanel = null;

    public KeychainTreePopupListener(KeychainMgrDialog mgrPanel) {
        this.mgrPanel = mgrPanel;
    }

    public void mousePressed(MouseEvent e) {
        checkShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        checkShowPopup(e);
    }

    /**
     * Whether a press or a release is the popup trigger depends on the platform, so both mouse
     * handlers call this method. Events from components other than a KeychainTree are ignored.
     */
    private void checkShowPopup(MouseEvent e) {
        if (e.isPopupTrigger() && e.getComponent() instanceof KeychainTree) {
            KeychainTree keychainTree = (KeychainTree)e.getComponent();
            // This is null when the click falls below the last row, and then no menu appears.
            TreePath selectedPath = keychainTree.getPathForLocation(e.getX(), e.getY());
            if (selectedPath != null) {
                // The clicked row becomes the tree's selection before the menu is shown. Without
                // this, a right-click would leave the earlier selection in place.
                keychainTree.setSelectionPath(selectedPath);
                KeychainTreeNode selectedTreeNode = (KeychainTreeNode)selectedPath.getLastPathComponent();
                NodeType selectedType = ((KeychainNodeObject)selectedTreeNode.getUserObject()).getNodeType();
                // The root gets a menu without Cut, Copy or Delete.
                if (selectedTreeNode.isRoot())
                    createPopup(selectedType, true).show(keychainTree, e.getX(), e.getY());
                else
                    createPopup(selectedType, false).show(keychainTree, e.getX(), e.getY());
            }
        }
    }

    private JPopupMenu createPopup(NodeType nodeType, boolean isRoot) {
        // Items are added in a fixed order: Cut and Copy, then Paste, then the Add items, then
        // Delete, and Edit last.
        JPopupMenu popupMenu = new JPopupMenu("Actions");
        JMenuItem editItem = null;
        if (!isRoot) {
            editItem = new JMenuItem("Cut");
            editItem.setActionCommand("cut");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
            editItem = new JMenuItem("Copy");
            editItem.setActionCommand("copy");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        // Paste is considered only for node types other than CERT, PASSPHRASE and USERNAME. For
        // example, a GROUP shows Paste when the clipboard holds a copied tree node, but not when
        // it holds only text.
        if (nodeType != NodeType.CERT && nodeType != NodeType.PASSPHRASE && nodeType != NodeType.USERNAME) {
            // check to see if the clipboard can be pasted into this type in the keychainTree
            DataFlavor[] dataFlavors = ClipboardUtil.getClipboard().getAvailableDataFlavors();
            // This flavor is built the same way as objectFlavor in KeychainTreeTransferHandler.
            // The equality test below depends on the two matching.
            DataFlavor objectFlavor = new DataFlavor(KeychainTreeNode.class, "application/octet-stream; class=<mivelia.ui.Keychain.KeychainTreeNode;");
            boolean showPaste = false;
            for (DataFlavor flavor : dataFlavors)
                if (flavor.equals(objectFlavor)) {
                    showPaste = true;
                    break;
                }
            if (showPaste) {
                editItem = new JMenuItem("Paste");
                editItem.setActionCommand("paste");
                editItem.addActionListener(mgrPanel);
                popupMenu.add(editItem);
            }
        }
        // As a worked case, a non-root NETWORK node gets Cut, Copy, Paste (when the clipboard
        // holds a node), Add Computer Account, Add Username, Add Passphrase, Delete and Edit.
        if (nodeType == NodeType.GROUP) {
            editItem = new JMenuItem("Add Group");
            editItem.setActionCommand("group");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
            editItem = new JMenuItem("Add Network Account");
            editItem.setActionCommand("network");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
            editItem = new JMenuItem("Add Website Account");
            editItem.setActionCommand("website");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
            editItem = new JMenuItem("Add Person");
            editItem.setActionCommand("person");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        if (nodeType == NodeType.GROUP || nodeType == NodeType.NETWORK) {
            editItem = new JMenuItem("Add Computer Account");
            editItem.setActionCommand("computer");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        if (nodeType == NodeType.NETWORK || nodeType == NodeType.WEBSITE || nodeType == NodeType.COMPUTER) {
            editItem = new JMenuItem("Add Username");
            editItem.setActionCommand("username");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        if (nodeType == NodeType.GROUP || nodeType == NodeType.PERSON) {
            editItem = new JMenuItem("Add Certificate");
            editItem.setActionCommand("cert");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        // Add Passphrase uses the same type exclusion as Paste, so it appears for GROUP, NETWORK,
        // WEBSITE, COMPUTER and PERSON.
        if (nodeType != NodeType.CERT && nodeType != NodeType.PASSPHRASE && nodeType != NodeType.USERNAME) {
            editItem = new JMenuItem("Add Passphrase");
            editItem.setActionCommand("passphrase");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        if (!isRoot) {
            editItem = new JMenuItem("Delete");
            editItem.setActionCommand("delete");
            editItem.addActionListener(mgrPanel);
            popupMenu.add(editItem);
        }
        // Edit is added for every node, including the root.
        editItem = new JMenuItem("Edit");
        editItem.setActionCommand("edit");
        editItem.addActionListener(mgrPanel);
        popupMenu.add(editItem);
        return popupMenu;
    }
}
