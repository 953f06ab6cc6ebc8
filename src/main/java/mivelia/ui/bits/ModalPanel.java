package mivelia.ui.bits;

import mivelia.Log;
import mivelia.ui.UIU;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Panel that blocks its caller while visible, either by pumping events itself or by waiting on its
 * monitor.
 */
public class ModalPanel extends JPanel {
    static protected final Logger LOGGERMP = Log.getFor(ModalPanel.class);

    /**
     * By default, ModalPanel does not respond to calls to this method. To
     * enable,
     * override.
     * 
     * @param message
     *            Anything worth note.
     * @param args
     *            Parameters
     */
    protected void D(String message, Object... args) {
    }

    /**
     * Checks for dispatch thread and begins a local dispatch loop if so. If
     * not, we wait on the monitor (this) until stopModal() is called. Call
     * after setVisible(true).
     */
    protected synchronized void startModal() {
        // On the event thread a plain wait would freeze the UI, so events are pumped here instead.
        if (SwingUtilities.isEventDispatchThread()) {
            EventQueue que = UIU.getSystemEventQueue();
            Timer genTimer = new Timer(ModalPanel.class.getName()
                    + " genTimer");
            // getNextEvent blocks when the queue is empty; posting an empty event every 500 ms
            // makes the loop wake and check isVisible() again.
            genTimer.schedule(new TimerTask() {
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            // Empty event; wakes the loop so that
                            // isVisible() is checked again
                        }//run
                    });
                }
            },//
                    500l, 500l);

            try {
                // The loop only exits once something dispatched from here hides the panel, such as
                // a button handler.
                while (isVisible()) {
                    /*
                     * N.B. this is single-threaded (all events, windows,
                     * etc. take place on this.)
                     */
                    AWTEvent ev = que.getNextEvent();
                    if (ev instanceof ActiveEvent) {
                        ((ActiveEvent) ev).dispatch();
                    }
                    else {
                        Object src = ev.getSource();
                        if (src instanceof Component) {
                            ((Component) src).dispatchEvent(ev);
                        }
                        else if (src instanceof MenuComponent) {
                            ((MenuComponent) src).dispatchEvent(ev);
                        }
                        else {
                            // Cannot do much with an event that has no
                            // delegate.
                            LOGGERMP.warn("Unable to dispatch {}", ev);
                        }
                    }
                }
            }//try
            catch (InterruptedException ie) {
                LOGGERMP.info("InterruptedException in loop", ie);
            }//
            finally {
                // Cancelled in every case so the timer thread does not outlive the modal loop.
                genTimer.cancel();
            }//
        }//isDispatchThread
        else {
            try {
                // Re-checks after each wakeup so a spurious wakeup cannot end the wait early.
                while (isVisible()) {
                    wait();
                }
            }//try
            catch (InterruptedException ie) {
                LOGGERMP.info(
                        "InterruptedException while waiting (not " +
                                "dispatch thread)",
                        ie);
            }//catch
        }//else
    }//startModal

    /**
     * Should be called correspondingly from setVisible(false).
     */
    protected synchronized void stopModal() {
        /*
         * Wakes threads waiting in startModal() so they re-check isVisible()
         */
        notifyAll();
    }//stopModal

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (!visible) {
            // Wakes any off-thread waiter so it sees the panel is hidden.
            stopModal();
        }
    }

}//ModalPanel
