package mivelia.ui.bits;

import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A glass pane showing the progress of some work: a message, a progress bar and, once a cancel
 * listener is added, a Cancel button.  Install it with setGlassPane(); {@link #showProgress} shows
 * it and updates it, {@link #hideProgress} takes it away.  Both may be called from any thread.
 */
public class ProgressPanel extends GlassPanel {

	private static final long serialVersionUID = 7717953384530262911L;

	private final JLabel message = new JLabel(" ");
	/**
	 * The range 0 to 100 makes the value a percentage.
	 */
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final JButton cancel = new GlassButton("Cancel");

	/**
	 * Private; panels are made with getActivityPanel.
	 */
	private ProgressPanel() {
		setLayout(new GridBagLayout());

		final JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
		box.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(10, 15, 10, 15)));
		message.setAlignmentX(CENTER_ALIGNMENT);
		bar.setAlignmentX(CENTER_ALIGNMENT);
		cancel.setAlignmentX(CENTER_ALIGNMENT);
		box.add(message);
		box.add(Box.createVerticalStrut(8));
		box.add(bar);
		box.add(Box.createVerticalStrut(8));
		box.add(cancel);
		// Hidden until addCancelListener, so work that cannot be stopped shows no button.
		cancel.setVisible(false);
		add(box);
	}

	/**
	 * @return a new panel whose bar shows activity of unknown length until a percentage is given
	 */
	public static ProgressPanel getActivityPanel() {
		final ProgressPanel panel = new ProgressPanel();
		panel.bar.setIndeterminate(true);
		return panel;
	}

	/**
	 * Adds a listener told when the user presses Cancel; the button shows once one is added.
	 * @param listener the listener
	 */
	public void addCancelListener(ActionListener listener) {
		cancel.addActionListener(listener);
		cancel.setVisible(true);
	}

	/**
	 * Shows the panel, if hidden, with a message and how far the work has come.
	 * @param text what is being done (HTML if it starts with "&lt;html&gt;")
	 * @param percent 0 to 100, or a negative number when the amount is unknown
	 */
	public void showProgress(final String text, final int percent) {
		onEventThread(() -> {
			message.setText(text);
			// A negative percent switches the bar to activity of unknown length; the percentage
			// text is painted only for a known amount.
			bar.setIndeterminate(percent < 0);
			bar.setStringPainted(percent >= 0);
			if (percent >= 0)
				bar.setValue(Math.min(percent, 100));
			if (!isVisible())
				setVisible(true);
			// A longer or shorter message can change the size of the box, so the layout is redone.
			revalidate();
			repaint();
		});
	}

	/**
	 * Hides the panel, giving the window back to the user.
	 */
	public void hideProgress() {
		onEventThread(() -> setVisible(false));
	}

	private static void onEventThread(Runnable task) {
		// On the event thread the change is made at once; from any other thread it is queued, and
		// queued calls run in the order they were made.
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}
}
