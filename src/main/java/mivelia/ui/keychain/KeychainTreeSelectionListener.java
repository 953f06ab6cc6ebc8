/*
 * Keeps the dialog's menu items in step with the tree selection. Each time the selection changes,
 * it reads the type of the newly selected node and enables or disables ten menus on the dialog.
 * These are the menus for adding a group, network, website, computer, person, username, passphrase
 * or certificate, and the Delete and Edit menus. Every branch sets all ten, so no state from an
 * earlier selection carries over.
 */
package mivelia.ui.keychain;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class KeychainTreeSelectionListener implements TreeSelectionListener {
    private KeychainMgrDialog keychainDialog = null;

    public KeychainTreeSelectionListener(KeychainMgrDialog keychainDialog) {
        this.keychainDialog = keychainDialog;
    }

    public void valueChanged(TreeSelectionEvent e) {
        // The event source is cast to KeychainTree, so this listener must only be registered on a
        // KeychainTree.
        KeychainTree tree = (KeychainTree)e.getSource();
        // This is null when the selection has been cleared, which is handled by the first branch.
        KeychainTreeNode selectedNode = (KeychainTreeNode)tree.getLastSelectedPathComponent();
        // With nothing selected, only the five container-creating menus stay enabled. Username,
        // passphrase, certificate, delete and edit need a selected target, so they are turned off.
        if (selectedNode == null) {
            // turn on group, network, website, computer and person menus
            keychainDialog.enableGroupMenu(true);
            keychainDialog.enableNetworkMenu(true);
            keychainDialog.enableWebsiteMenu(true);
            keychainDialog.enableComputerMenu(true);
            keychainDialog.enablePersonMenu(true);
            // turn off all the other menus
            keychainDialog.enableUsernameMenu(false);
            keychainDialog.enablePassphraseMenu(false);
            keychainDialog.enableCertMenu(false);
            keychainDialog.enableDeleteMenu(false);
            keychainDialog.enableEditMenu(false);
        } else {
            KeychainNodeObject selectedNodeInfo = (KeychainNodeObject)selectedNode.getUserObject();
            // The node type comes from the user object, which must be a KeychainNodeObject.
            switch (selectedNodeInfo.getNodeType()) {
                // if group is selected then allow:
                //   adding a group, network, website, computer or person
                //   adding a cert to a group
                //   adding a passphrase to a group
                case GROUP:
                    keychainDialog.enableGroupMenu(true);
                    keychainDialog.enableNetworkMenu(true);
                    keychainDialog.enableWebsiteMenu(true);
                    keychainDialog.enableComputerMenu(true);
                    keychainDialog.enablePersonMenu(true);
                    // The root is matched against the model's root with equals. The root group can
                    // receive new containers, but it cannot be deleted or edited, and it gets no
                    // passphrase or certificate menu.
                    if (selectedNode.equals(tree.getModel().getRoot())) {
                        keychainDialog.enableUsernameMenu(false);
                        keychainDialog.enablePassphraseMenu(false);
                        keychainDialog.enableCertMenu(false);
                        keychainDialog.enableDeleteMenu(false);
                        keychainDialog.enableEditMenu(false);
                    } else {
                        keychainDialog.enableUsernameMenu(false);
                        keychainDialog.enablePassphraseMenu(true);
                        keychainDialog.enableCertMenu(true);
                        keychainDialog.enableDeleteMenu(true);
                        keychainDialog.enableEditMenu(true);
                    }
                    break;
                // if network is selected then allow:
                //   adding a computer, username or passphrase
                //   deleting the network
                case NETWORK:
                    keychainDialog.enableGroupMenu(false);
                    keychainDialog.enableNetworkMenu(false);
                    keychainDialog.enableWebsiteMenu(false);
                    keychainDialog.enableComputerMenu(true);
                    keychainDialog.enablePersonMenu(false);
                    keychainDialog.enableUsernameMenu(true);
                    keychainDialog.enablePassphraseMenu(true);
                    keychainDialog.enableCertMenu(false);
                    keychainDialog.enableDeleteMenu(true);
                    keychainDialog.enableEditMenu(true);
                    // NETWORK is the only non-group type that enables the computer menu.
                    break;                        
                // if website is selected then allow:
                //   adding a username or passphrase
                //   deleting the website
                case WEBSITE:
                    keychainDialog.enableGroupMenu(false);
                    keychainDialog.enableNetworkMenu(false);
                    keychainDialog.enableWebsiteMenu(false);
                    keychainDialog.enableComputerMenu(false);
                    keychainDialog.enablePersonMenu(false);
                    keychainDialog.enableUsernameMenu(true);
                    keychainDialog.enablePassphraseMenu(true);
                    keychainDialog.enableCertMenu(false);
                    keychainDialog.enableDeleteMenu(true);
                    keychainDialog.enableEditMenu(true);
                    break;
                // if computer is selected then allow:
                //   adding a username or passphrase
                //   deleting the computer
                case COMPUTER:
                    keychainDialog.enableGroupMenu(false);
                    keychainDialog.enableNetworkMenu(false);
                    keychainDialog.enableWebsiteMenu(false);
                    keychainDialog.enableComputerMenu(false);
                    keychainDialog.enablePersonMenu(false);
                    keychainDialog.enableUsernameMenu(true);
                    keychainDialog.enablePassphraseMenu(true);
                    keychainDialog.enableCertMenu(false);
                    keychainDialog.enableDeleteMenu(true);
                    keychainDialog.enableEditMenu(true);
                    break;
                // if person is selected then allow:
                //   adding a cert or passphrase
                //   deleting the person
                case PERSON:
					keychainDialog.enableGroupMenu(false);
                    keychainDialog.enableNetworkMenu(false);
                    keychainDialog.enableWebsiteMenu(false);
                    keychainDialog.enableComputerMenu(false);
                    keychainDialog.enablePersonMenu(false);
					// PERSON enables the certificate menu and the passphrase menu, but not the
					// username menu.
					keychainDialog.enableUsernameMenu(false);
                    keychainDialog.enablePassphraseMenu(true);
                    keychainDialog.enableCertMenu(true);
                    keychainDialog.enableDeleteMenu(true);
                    keychainDialog.enableEditMenu(true);
					break;
				// username, passphrase and cert cannot have children so just allow for deleting them
                case USERNAME:
                case PASSPHRASE:
                case CERT:
					keychainDialog.enableGroupMenu(false);
                    keychainDialog.enableNetworkMenu(false);
                    keychainDialog.enableWebsiteMenu(false);
                    keychainDialog.enableComputerMenu(false);
                    keychainDialog.enablePersonMenu(false);
					keychainDialog.enableUsernameMenu(false);
                    keychainDialog.enablePassphraseMenu(false);
                    keychainDialog.enableCertMenu(false);
                    keychainDialog.enableDeleteMenu(true);
                    keychainDialog.enableEditMenu(true);
					break;
			}
		}
	}
}
