package mivelia.ui.filelist;

import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

public class FastList<E> extends JList<E> {

    public FastList(ListModel<E> dataModel) {
        super(dataModel);
        init();
    }
    public FastList(E[] listData) {super(listData); init();}
    public FastList(Vector<? extends E> listData) {super(listData); init();}
    public FastList() {super(); init();}
    /**
     * Removes every key listener JList installs, so typing in the list does not trigger its
     * built-in key handling.
     */
    protected void init() {
        for(KeyListener kl: getKeyListeners())
            removeKeyListener(kl);
    }

    /**
     * Convenience method for jlist.getSelectedValues
     * @return full array of all selected objects
     */
    public Object[] getAllSelected() {
        return getSelectedValues();
    }

    public void deselectIndex(int idx) {
        // Returns early unless idx is selected; this guarantees that the binarySearch below finds
        // idx.
        if(isSelectionEmpty() || !isSelectedIndex(idx))
            return;
        // Since the JList stores all the selected indices, deselecting
        // an index isn't actually explicit.  Setting via all these cases
        // makes things a little more efficient than having to set via typical means.
        final int[] sels = getSelectedIndices();
        if(sels.length == 1)
            clearSelection();
        else if(sels.length == 2)
            setSelectedIndex(sels[0] == idx ? sels[1] : sels[0]);
        else {
            // getSelectedIndices returns indices in ascending order, so a binary search works
            // here.
            final int remove_idx = Arrays.binarySearch(sels, idx);
            final int[] new_sels = new int[sels.length - 1];
            // Copies everything before and after remove_idx; for example, sels {2,5,9} with idx 5
            // gives {2,9}.
            System.arraycopy(sels, 0, new_sels, 0, remove_idx);
            System.arraycopy(sels, remove_idx+1, new_sels, remove_idx, (new_sels.length - remove_idx));
            setSelectedIndices(new_sels);
        }
    }
    public void selectIndex(int idx) {
        final int[] sels = getSelectedIndices();
        // Returns if idx is already selected, so it is never added twice.
        for(int i = 0; i < sels.length; i++)
            if(sels[i] == idx)
                return;
        final int[] new_sels = new int[sels.length + 1];
        System.arraycopy(sels, 0, new_sels, 0, sels.length);
        new_sels[new_sels.length - 1] = idx;
        setSelectedIndices(new_sels);
    }

}
