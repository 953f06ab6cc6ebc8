package mivelia.wizard.ii;

import mivelia.util.FallbackLogger;

import java.awt.Component;
import java.awt.SplashScreen;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Contains all of the user interaction and presentation functions.
 * 
 * The essential responsibilities are:
 * 
 * (a) Reporting, asking questions and collecting numerical answers.
 * 
 * (b) Delegating these to a windowed, text-only or silent ("attic")
 * handler, chosen by the interactivity mode.
 */
public abstract class InformInquire {

	public static final int MSG_ERROR = 0;
	public static final int MSG_INFO = 1;
	public static final int MSG_WARNING = 2;
	public static final int MSG_QUESTION = 3;

	public static final int MSG_PLAIN = -1; // This is not an index into MSG_PREFIXES.
	// It is the only exception.

	protected static final String[] MSG_PREFIXES = { // For console mode,
		// this serves as a crude "icon".
		"|ERROR|", "|INFO|", "|WARNING|", "|?|" };

	public static final int WRAP_PLAIN = 1; // Wrap via the fancy replacespace StringUtils.wrap
	public static final int WRAP_HTML = 2; // Wrap via StringUtils.wrapHTML
	public static final int WRAP_NOWRAP = 3; // Don't wrap, just send the client what it wants.

	protected static Logger LOGGER = new FallbackLogger (System.err, false);

	public enum Interactivity {
		UNSET,
		WINDOWED,
		TEXTONLY,
		ATTIC
	}
	
	/**
	 * Throws once a handler exists. ATTIC is sticky: after it is set, later calls keep ATTIC and
	 * return it.
	 */
	public static Interactivity SET (final Interactivity i) {
		if (ACTIVE != null) throw new IllegalStateException ("Cannot set a new interactivity mode after interaction has begun.");
		if (current != Interactivity.ATTIC) current = i;
		return (current);
	}
	
	public static Interactivity CURRENT () { return (current); }
	
	private static Interactivity current = Interactivity.UNSET;
	private static InformInquire ACTIVE = null;

	/** Argument state passed to the handler's constructor. */
	public static void STATE (final int k, final Object v) { if (preset_state != null) preset_state[k] = v; }
	/**
	 * Slot 0 is the default dialog parent, cast to Component by Windowed, and may be null. Slot 1
	 * is the Boolean verbose flag used by Console. A key outside 0..1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Object[] preset_state = { null, Boolean.FALSE };

	/** Forcing construction. */
	private final static void checkActiveSet () {
			
			// The handler is built once and reused by every later call.
			if (null != ACTIVE) return;
			
			InformInquire it = null;
			
			try {
				String iiclass = InformInquire.class.getPackage().getName() + ".";

				// The subclass is found by its simple name in this package and must declare a
				// constructor taking Object[]. Renaming a subclass breaks this lookup.
				switch (current) {
					case WINDOWED: iiclass += "Windowed"; break; // SUBCLASS ASSIGNMENT
					case TEXTONLY: iiclass += "Console"; break;
					case ATTIC: iiclass += "Attic"; break;
					case UNSET: {
						Error nosets = new Error ("Interactivity state was never determined!");
						nosets.fillInStackTrace ();
						LOGGER.error ("checkActiveSet failure", nosets);
						throw nosets;
					}
				}
				
				// The state array is wrapped in another array so newInstance passes it as the
				// single Object[] argument and does not spread it.
				it = (InformInquire) Class.forName (iiclass).getDeclaredConstructor (Object[].class)
						.newInstance (new Object[] { preset_state });
				// From here on STATE() does nothing, so later calls cannot change the handler's
				// settings.
				preset_state = null; // don't need to pass it forward any further!
			}
			
			catch (final ReflectiveOperationException rubbish) {
				// The finally block then leaves ACTIVE null, so the next inform() or inquire()
				// tries to build the handler again.
				Error nogo = new Error ("Interactivity handler failed to load!");
				nogo.fillInStackTrace ();
				LOGGER.error ("checkActiveSet failure", nogo);
				throw nogo;
			}
			
			finally { synchronized (LOGGER) { ACTIVE = it; } }

			// Close any splash screen once a handler is active.
			
			try {
				// The splash screen closes only after a handler exists. Errors from a splash that
				// is already closed or unsupported are ignored.
				SplashScreen splash = SplashScreen.getSplashScreen ();
				if (splash != null) splash.close ();
			}
			
			catch (IllegalStateException nope) { }
			catch (UnsupportedOperationException brokensplash) { }
	}

	/** Subclass accessor for something that makes an informational report.
	 * msgtype - as MSG_* value
	 * wtype - as WRAP_* value (the target toolkit is determined by InformInquire.SET but WRAP_* defines the wrap METHOD, not the wrap TYPE)
	 * context - Window title or description
	 * body - some text as a string, throwable, or visible object
	 * 
	 * @return the string form of the (formatted) body. */
	public static String inform (final int msgtype, final int wtype, final Object device, // Pointer which may suggest a GUI display
	                             String context, // Context for the message (window title)
	                             final Object body, // Body of the message
	                             final Object... substs // format as appropriate to include substitutions
	                            ) {
		
		// A null body throws before any handler is built.
		Objects.requireNonNull (body, "inform() given a null message");
		checkActiveSet ();
		if (context == null) context = "Encryption Wizard";
		Object mbody = body;
		if (mbody instanceof String) {
			// Every String body goes through String.format, even with no substitutions, so a
			// literal '%' has to be written as "%%".
			String s = String.format ((String) mbody, substs);
			switch (wtype) {
				case WRAP_PLAIN: s = ACTIVE.doWrap (s, WRAP_PLAIN, msgtype); break;
				// Swing renders a label as HTML only when the text starts with "<html>".
				case WRAP_HTML: s = "<html>" + ACTIVE.doWrap (s, WRAP_HTML, msgtype); break;
				case WRAP_NOWRAP: break;
				default:
					// Only String bodies are checked here; other bodies skip wrapping, whatever
					// wtype is.
					throw new UnsupportedOperationException ("unknown wtype " + wtype);
			}
			mbody = s;
		}

		final String report = mbody.toString ();
		if ((msgtype == MSG_ERROR)
		    || (msgtype == MSG_WARNING)) LOGGER.info ("About to warn/error the user with the following:  " + report);
		ACTIVE.doInform (msgtype, device, context, mbody);
		return (report);
	}

	/** Convenience reporting functions, intended to be static imports */
	public static String informErrorHTML (final String title, final String message,
	                                      final Object... substs) { return (inform (
	                                      MSG_ERROR, WRAP_HTML, null,
	                                      title, message, substs));
	}
	
	public static String informErrorText (final String title, final String message, // Window title and message format
	                                      final Object... substs // Format arguments for the message
	                                     ) { return (inform (MSG_ERROR, WRAP_PLAIN, null, title, message, substs)); }
	
	/** Convenience funcion for the most common case */
	public static int inquireSimple (final String message, final Object... terms) { return (inquire (null, null, -1, message, terms)); }
	
	/** Convenience funcion for the distinctive "List of Strings" case;
	 * the entries are numbered from 1 in iteration order. */
	public static int inquire (final Object device, final String context, final int defIndex,
			final Object body, final Collection<String> col) {
		// Pairs each entry with its 1-based number, so ["a","b"] becomes [1,"a",2,"b"].
		Object[] choices = new Object[col.size () * 2];
		int j = 0, k = 1; // array position / 1-based label
		for (final String item : col) {
			choices[j++] = Integer.valueOf (k++);
			choices[j++] = item;
		}
		
		return (inquire (device, context, defIndex, body, choices));
	}
	
	/** Asking a question and expecting an answer.
	 * 
	 * The terms come in pairs of a positive numerical index and the
	 * choice shown for it; the subclass's "doInquiry" method handles
	 * the visual appearance.
	 * 
	 * @return the index paired with the chosen entry, or 0 if the
	 * inquiry was cancelled or the terms were invalid. */
	public static int inquire (final Object device, // Pointer which may suggest a GUI display
	                           final String context, // Context for the inquiry
	                           final int defIndex, // Index whose entry is marked as default
	                           final Object body, // Inquisition terms
	                           final Object... terms // Index and choice pairs
	                          ) {
		
		assert body != null: "inquiry with null contents";
		assert terms != null: "inquiry with null choices";
		// These checks only run with assertions enabled; callers must still pass number and choice
		// pairs.
		assert (terms.length % 2) == 0 : "inquiry with uneven choices";
		
		final String scontext = String.valueOf (context);
		final int SHORT_MSG_SZ = 25;
		final String sbody = String.valueOf (body);
		// The first 25 characters are used only in log messages.
		final String shortBody = sbody.substring (0, Math.min (SHORT_MSG_SZ, sbody.length ()));
		
		// An empty term list returns 0 without building a handler.
		if (terms.length == 0) {
			LOGGER.warn ("inquiry (context <<{}>>, body <<{}>>) called with an empty list of choices", scontext, shortBody);
			return (0);
		}
		
		checkActiveSet();

		final int[] indices = new int[terms.length / 2];
		final Object[] choices = new Object[indices.length];
		
		// defIndex is the number paired with an entry, not a position. It becomes the entry's list
		// position, or -1 when no entry uses it.
		int defList = -1;
		int i = 0, j = 0;
		while (i < terms.length) {
			
			try {
				final String chkfmt = terms[i].toString ();
				// Going through toString lets the index be an Integer or a numeric String. Any
				// other text ends the inquiry with 0.
				final int index = Integer.valueOf ((String) chkfmt).intValue ();
				if (index < 1) { // Zero is reserved for cancel
					LOGGER.error ("inquiry received a nonpositive index:  {}", index);
					return (0);
				}
				
				if (index == defIndex) defList = j; // found it
				
				indices[j] = index; // Each index MAPS to a loop index.
				Object obj = terms[i + 1];
				// Components pass through so Windowed can show them as buttons. Everything else
				// becomes a String.
				if (!(obj instanceof Component)
						&& !(obj instanceof String)) obj = obj.toString (); // convert to simple string
				choices[j++] = obj;
				i += 2;
			}
			
			catch (final NumberFormatException ignore) {
				LOGGER.error ("inquiry received a nonnumerical index:  {}", terms[i].toString ());
				return (0);
			}
		}
		
		LOGGER.debug ("Inquiring about '{}'/'{}'", scontext, shortBody);
		Integer result = ACTIVE.doInquiry (device, context, body, choices, defList);
		// doInquiry returns a list position, which is mapped back to its paired number. For terms
		// (5,"x",9,"y"), position 1 gives 9.
		int r = (result != null) ? indices[result.intValue ()] : 0;
		LOGGER.debug ("Inquiry returning {}", r);
		return r; // in case of success, the index paired with the chosen entry
		// "cancel" is always index 0!
	}
	
	/** Subclasses must provide a constructor, see Attic for do-nothing or Console and Windowed for usage of args. */
	protected InformInquire (final Object[] args) {
		
	}

	/** Hide implementation fopr whether a String gets wrapped by localized HTML. */
	protected abstract String doWrap (final String s, final int wtype, final int msgtype);

	/** Hide implementation for whether a window appears from inform() or merely a terminal message. */
	protected abstract void doInform (final int mtype, // Message type
	                                  final Object device, // Pointer to suggest a GUI display?
	                                  final String context, // Context for the message (window title)
	                                  final Object body // Body of the message
	                                 );
	
	/** Hide implementation for if inquire() draws a dialog or asks on the console. */
	protected abstract Integer doInquiry (Object device, // Object the GUI might to pop up a focus window relative to
	                                      String context, // Context for the inquiry
	                                      Object body, // Walls of text specify the question
	                                      Object[] choices, // Choices cued up for selection
	                                      int defIndex // Index whose entry is marked as default
	                                     );
}
