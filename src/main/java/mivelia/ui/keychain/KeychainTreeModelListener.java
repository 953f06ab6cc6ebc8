package mivelia.ui.keychain;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Marks a keychain as changed whenever its tree changes (edits, additions, deletions, drags,
 * sorting), so closing or quitting offers to save it.  The keychain's dialog is found through the
 * keychain manager, by the model that sent the event.
 */
public class KeychainTreeModelListener implements TreeModelListener {

    /**
     * No state is held, so one instance can serve any number of keychain models.
     */
    public KeychainTreeModelListener() {
    }

    public void treeNodesChanged(TreeModelEvent e) {
        markDirty(e);
    }

    public void treeNodesInserted(TreeModelEvent e) {
        markDirty(e);
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        markDirty(e);
    }

    public void treeStructureChanged(TreeModelEvent e) {
        markDirty(e);
    }

    private void markDirty(TreeModelEvent e) {
        final KeychainManager manager = KeychainManager.getKeychainManager();
        // The keychain is looked up by model rather than by name, since a renamed root changes
        // the model's name before the manager hears of it.
        for (String name : manager.getKeychainNames()) {
            // The model is compared by identity, since the source of the event is the model
            // itself.
            if (manager.getKeychainTreeModel(name) == e.getSource()) {
                final KeychainMgrDialog dialog = manager.getKeychainManagerDialog(name);
                // A keychain whose dialog is not open is not marked.
                if (dialog != null)
                    dialog.setDirtyFlag(true);
                // A model belongs to one keychain, so the search stops at the first match.
                return;
            }
        }
    }
}
