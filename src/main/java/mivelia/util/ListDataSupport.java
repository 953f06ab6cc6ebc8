package mivelia.util;

import java.util.LinkedList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Provides some useful utility for applications that wish to implement AbstractListModel.
 *
 */
public class ListDataSupport
{
    /**
     * Sent as the source of every event fired from here.
     */
    private Object _source = null;

    /**
     * A list of listeners that, presumably, need notified.
     * This is null until the first such listener is added.
     */
    private LinkedList<ListDataListener> _listeners = null;

    /**
     * Constructor.
     * @param source
     * is the object to which this instance will connect.  If using this class
     * to satisfy a particular instance of AbstractListModel, this parameter
     * should be the AbstractListModel instance.
     */
    public ListDataSupport(Object source)
    {
        _source = source;
    }

    /**
     * Null listeners are ignored, so the fire methods never see a null entry; the same listener
     * may be added twice and then gets each event twice.
     */
    public void addListDataListener(ListDataListener llis)
    {
        if (llis == null)
        {
            return;
        }
        if (_listeners == null)
        {
            _listeners = new LinkedList<>();
        }
        _listeners.add(llis);
    }

    public void removeListDataListener(ListDataListener llis)
    {
        if (llis == null || _listeners == null)
        {
            return;
        }
        // Removes only one occurrence if the listener was added more than once.
        _listeners.remove(llis);
    }

    public void fireIntervalAdded(int from, int to)
    {
        if (_listeners == null)
        {
            return;
        }
        // One event object is shared by all listeners.
        final ListDataEvent evt = new ListDataEvent(_source, ListDataEvent.INTERVAL_ADDED, from, to);
        // A listener that adds or removes listeners while being notified causes a
        // ConcurrentModificationException here.
        for (ListDataListener lis : _listeners)
        {
            lis.intervalAdded(evt);
        }
    }

    public void fireIntervalRemoved(int from, int to)
    {
        if (_listeners == null)
        {
            return;
        }
        final ListDataEvent evt = new ListDataEvent(_source, ListDataEvent.INTERVAL_REMOVED, from, to);
        for (ListDataListener lis : _listeners)
        {
            lis.intervalRemoved(evt);
        }
    }

    public void fireContentsChanged(int from, int to)
    {
        if (_listeners == null)
        {
            return;
        }
        final ListDataEvent evt = new ListDataEvent(_source, ListDataEvent.CONTENTS_CHANGED, from, to);
        for (ListDataListener lis : _listeners)
        {
            lis.contentsChanged(evt);
        }
    }
}
