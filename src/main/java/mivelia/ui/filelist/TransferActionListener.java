package mivelia.ui.filelist;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * An ActionListener designed to work with paste actions.  Since paste
 * actions operate on the component with the current focus, not the component
 * for which the JMenuItem is defined, we must keep track of the current
 * focus component.
 */
class TransferActionListener
        implements ActionListener,
                        PropertyChangeListener
{

    private JComponent focusOwner = null;


    public TransferActionListener()
    {
        // Listens for permanent focus changes only, so a menu taking temporary focus while open
        // does not replace the tracked component.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener( "permanentFocusOwner",
                                                                                         this);
    }


    @Override
    public void propertyChange( PropertyChangeEvent e)
    {
        Object o = e.getNewValue();
        // Non-Swing focus owners clear the target, so a paste then does nothing.
        if ( o instanceof JComponent)
        {
            focusOwner = ( JComponent)o;
        }
        else
        {
            focusOwner = null;
        }
        return;
    }


    @Override
    public void actionPerformed( ActionEvent e)
    {
        // With no tracked focus owner there is nothing to paste into, so the command is ignored.
        if ( focusOwner == null)
        {
            return;
        }

        String actionCommand = e.getActionCommand();

        Action action =
                      focusOwner.getActionMap().get( actionCommand);
        // Components whose action map lacks the paste command silently ignore it.
        if ( action != null)
        {
            action.actionPerformed( new ActionEvent(    focusOwner,
                                                        ActionEvent.ACTION_PERFORMED,
                                                        null));
        }
    }

}
