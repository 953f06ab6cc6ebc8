package mivelia.wizard.prefs;

import mivelia.Log;

import java.util.EventListener;
import java.util.function.Consumer;

import org.slf4j.Logger;

/** A trackable actor for a {@link ConfChangeEvent}.
 * @param ValType the type of value carried by the handled events */
public class ConfChangeListener<ValType> implements EventListener {
	/**
	 * Logs under the ConfigManager class, so listener output shares that logger with the rest of
	 * the prefs package.
	 */
	protected static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, ConfigManager.class);
	
	/** Our identifier for any handles returned */
	protected final String _context_name;
	/** Our implementation.  The {@link ConfChangeEvent} is passed to the consumer. */
	protected final Consumer<ConfChangeEvent<ValType>> _handle;
	
	/**
	 * The context name is what name() reports for this listener; the consumer runs once per
	 * delivered event.
	 */
	public ConfChangeListener(String contextName, Consumer<ConfChangeEvent<ValType>> consumer) {
		_context_name = contextName;
		_handle = consumer;
	}
	
	public String name() {
		return _context_name;
	}
	
	/**
	 * Runs the consumer on the caller's thread; anything it throws propagates to whoever delivered
	 * the event.
	 */
	public void handle(ConfChangeEvent<ValType> event) {
		_handle.accept(event);
	}
	
}
