package mivelia.ui.bits;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;

/** Control a {@link JButton} - whether it's enabled, disabled, and what its tooltip string is.<br>
 *  Usage involves a call to start constructing the object ({@link ButtonGatekeeper()}), add any
 *  blocking reasons ({@link ButtonGatekeeper#reason(String)}) and call {@link ButtonGatekeeper#update()}, or
 *  call some combination of {@link ButtonGatekeeper#reason(String)}), {@link ButtonGatekeeper#prevent(int)},
 *  then {@link ButtonGatekeeper#update()} to set it up, then controlling by
 *  calls to {@link ButtonGatekeeper#prevent(int)} to {@link ButtonGatekeeper#satisfied(int)}.</p>
 *  <p>When you want to know whether the button has been pressed, you can call {@link ButtonGatekeeper#whendone(Runnable)}
 *  to have code run when the button is clicked. If you want to hold off until it happens
 *  in the current thread, call its overload {@link #whendone(Class, Supplier)} and {@link #callbackResult(Class)}</p>
 */
public class ButtonGatekeeper {
	private static final String DEFAULT_READY_TEXT = "Ready!";
	
	private final JButton jbutton;
	private final String readyText;
	private ArrayList<String> reasons;
	private boolean[] blocked;
	//callback stuff as if we were in FX
	private CountDownLatch onclick_ready;
	private Supplier<?> onclick_s;
	private Class<?> onclick_s_class;
	private Object onclick_s_result;

	/** Create a ButtonGatekeeper for a new button with the given ButtonText */
	public ButtonGatekeeper(final String buttonText) {
		this(new JButton(buttonText), ButtonGatekeeper.DEFAULT_READY_TEXT);
	}
	
	/** Create a ButtonGatekeeper for an existing {@link JButton} with no blocking conditions.
	 *  Use this when the button has already been added and set up, e.g. with an Action.
	 *  You can also specify a readyText which will appear as a tooltip instead of the standard "Ready!" */
	public ButtonGatekeeper(final JButton button, final String readyText) {
		this.jbutton = button;
		this.readyText = readyText.trim();
		reasons = new ArrayList<String>(3);
		
		jbutton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				
				// Only clicks whose source is this button count. A click before whendone was called
				// finds no latch and does nothing; the first click after it removes the listener,
				// so only that click runs the callback and releases the latch.
				if (jbutton.equals(e.getSource())) {
					if (onclick_ready != null) {
						jbutton.removeActionListener(this);
						try {
							if (onclick_s != null)
								onclick_s_result = onclick_s.get();
						} finally {
							// Counted down in finally so a thread waiting in callbackResult is
							// released even when the supplier throws; the result then stays null.
							onclick_ready.countDown();
						}
					}
				}
			}
		});
	}
	
	/** Add a new reason check.
	 *  If the reason is bound to an action that needs a click, then it will block the button in between a call to
	 *  prevent(reasonIndex), and satisfied(reasonIndex) while it's unchecked.
	 *  Otherwise, it should be set right away by
	 *  calling either prevent(i) or satisfied(i) directly.<br>
	 *  Returns an int index that can be used in prevent/satisfied  to affect this reason */
	public int reason(final String reason) {
		final String trimmed;
		if ((trimmed = reason.trim()).isEmpty())
			throw new IllegalArgumentException("reasons must not be blank");
		final int ret = reasons.size();
		reasons.add(trimmed);
		return ret;
	}
	
	/** Do a button click normally, notifying user code after a click has occured and the
	 *  gatekeeper says it's OK to press it.<br>
	  *  Must only be called once */
	public void whendone(final Runnable whendone) {
		// The Runnable is wrapped as a Void supplier returning null, so the one-callback rule of
		// the typed overload applies here too.
		whendone(Void.class, ()->{whendone.run(); return null;});
	}
	
	/** Do a button click normally, notifying the user of a {@link #callbackResult(Class)} value
	 *  once a button click has happened and the gatekeeper says it's OK to press it.<br>
	 *  Only one whendone callback may be in place at once, i.e. only call this once.<br>
	 *  Result T-Type isn't very complicated but you must specify a class to get it from
	 *  {@link #callbackResult(Class)}. */
	@SuppressWarnings("unchecked")
	public <T> void whendone(final Class<T> result_class, final Supplier<? extends T> whendone) {
		if (onclick_s != null)
			throw new IllegalStateException("gatekeeper callback already in place");
		
		// The unchecked cast stores the supplier untyped; the declared result class is kept beside
		// it so callbackResult can check the requested type.
		this.onclick_s = (Supplier<?>) whendone; //this is a better "hole" to use than Object because anything will fit it
		this.onclick_s_class = result_class;
		onclick_ready = new CountDownLatch(1);
	}

	/** Get the synchronous result from a {@link #whendone(Class, Supplier)} callback, but blocks.<br>
	 *  As well as an InterruptedException, you may receive a ClassCastException if you try to cast wrong.<br>
	 *  Automatically casts to a compatible class of Type T. */
	public <T> T callbackResult(final Class<T> forClass) throws InterruptedException {
		// A requested class that is a supertype of the declared one passes, e.g. Object for
		// String; anything else throws before waiting. Calling this before whendone fails because
		// the class is still null.
		if (forClass.isAssignableFrom(onclick_s_class))
			onclick_ready.await();
		else
			throw new IllegalArgumentException("callback result type cannot be assigned");
		return forClass.cast(onclick_s_result);
	}
	
	/** Return the JButton used by this */
	public JButton jbutton() { return jbutton; }
	
	/** Make sure that the blocked[] array exists */
	private void prepblocked() {
		// The array is sized once, on first use, so reasons added after the first prevent,
		// satisfied or update fall outside it and their index throws.
		if (blocked == null) {
			reasons.trimToSize();
			blocked = new boolean[reasons.size()];
			Arrays.fill(blocked, false);
		}
	}
	
	/** Block the button from being pressed for the given reason */
	public void prevent(final int reasonIndex) {
		prepblocked();
		blocked[reasonIndex] = true;
		update();
	}
	
	/** Allow for the given reason. The button may still be blocked for other reasons. */
	public void satisfied(final int reasonIndex) {
		prepblocked();
		blocked[reasonIndex] = false;
		update();
	}
	
	/** Update button enabled state and tooltip text; returns true if nothing blocks the button */
	public boolean update() {
		prepblocked();
		// With no reasons or none blocked, the button is enabled and shows the ready text.
		final boolean blocked_set = IntStream.range(0, blocked.length).anyMatch(i -> blocked[i]);
		final String tooltip;
		if (blocked_set)
			tooltip = IntStream.range(0, blocked.length).filter(i -> blocked[i])
				.mapToObj(i -> reasons.get(i))
				.collect(Collectors.joining("<br>", "<html>", ""));
		else
			tooltip = readyText;
		jbutton.setEnabled(!blocked_set);
		jbutton.setToolTipText(tooltip);
		return !blocked_set;
	}
} //~class ButtonGatekeeper
