package mivelia.wizard.ii;

import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.util.StringUtils;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Back-end class for the case of text mode ("headless" operation),
 * reporting and asking questions on a text device.
 */
class Console extends InformInquire {

	private boolean _verbose = false;
	
	protected Console (final Object[] args) {
			super (args);
			// Slot 1 of the state array is the verbose flag. It stays FALSE unless STATE(1, ...)
			// ran before the first inform() or inquire().
			_verbose = ((Boolean) args[1]).booleanValue();
	}
	
	@Override protected String doWrap (final String s, // String to wrap
                                         final int wtype, // Wrap type
                                         final int msgtype // MSG type
                                        ) {
		
		// Anything other than HTML or PLAIN wrapping is returned unchanged.
		if (wtype == WRAP_HTML) return (StringUtils.wrapHTML (s));
		else if (wtype != WRAP_PLAIN) return (s);

		// MSG_PLAIN is -1 and would be out of range for MSG_PREFIXES, so it gets no prefix.
		final String mbz = (msgtype == MSG_PLAIN) ? "" : MSG_PREFIXES[msgtype];
		return (StringUtils.wrap (s, "\\s+", " ", "\n", mbz + " ", StringUtils.getColumns ()));
	}
	
	@Override protected void doInform (final int mtype, // Message type
			                               final Object device, // Pointer to suggest a GUI display?
			                               final String context, // Context for the message (window title)
			                               final Object body // Body of the message
			                              ) {
		PrintStream out = System.out;
		if (device instanceof PrintStream) out = (PrintStream) device; // Only System.out or System.err please!
		final String mbz = (mtype == MSG_PLAIN) ? "" : MSG_PREFIXES[mtype];
		out.printf ("\n%s %s:\n", mbz, context);
		out.println (body);
	}

	@Override protected Integer doInquiry (final Object device, // Object specifying the TextDevice to use
			                                   final String context, // Context for the inquiry
			                                   final Object body, // Report terms
			                                   final Object[] choices, // Choices cued up for selection
			                                   final int defIndex // Index whose entry is marked as default
			                                  ) {
		// device must be a TextDevice or null; any other type throws ClassCastException.
		final TextDevice text = (device != null) ? (TextDevice) device : TextDevices.defaultTextDevice ();
		final PrintWriter prepw = text.writer ();

		// Put together the help request message (shown up front when verbose, or on "?").
		String helpreq = String.format (
				"Choose 1-%d, ? for reminder help, 0 to cancel.", choices.length);
		if (defIndex >= 0) helpreq += " If an entry is marked with '*' it may be accepted by simply pressing Enter with no other input.";
		helpreq = StringUtils.wrap (helpreq).replace ("?  ", "? ");
		
		// unwrapped prompt
		final String ok_context = (context != null) ? context : "Choice";
		final String prompt = String.format ("%1$s [0-%2$d,?%3$s]: ",
				ok_context, // context (short form, i.e. just the titlebar part)
				choices.length, // Highest selectable number
				(defIndex >= 0) ? ",<CR>" : "" // Is <CR> specifically allowed?
				);
		
		prepw.println ();
		prepw.println (StringUtils.wrap (StringUtils.stripHTML (String.valueOf (body))));
		// Row 0 is always cancel, matching the 0 accepted at the prompt.
		text.printf ("%c%2d)  %s\n", ' ', 0, "[CANCEL]"); // "blank" pad is deliberate
		
		for (int j = 0; j < choices.length; j++) text.printf ("%c%2d)  %s\n",
					(j == defIndex) ? '*' : ' ', j + 1, StringUtils.stripHTML (String.valueOf (choices[j])));
		if (_verbose) {
			prepw.println ();
			prepw.println (helpreq);
		}
		
		int selected = -1;
		// Only 0 to choices.length ends the loop. 0 is cancel, and any other number asks again.
		while ((selected < 0) || (selected > choices.length)) {
			String line = null;
			try {
				prepw.print (prompt);
				prepw.flush ();
				if ((line = text.readLine ()) == null) {
					LOGGER.trace ("Console inquiry read an EOF?");
					selected = 0; // EOF (TTY or file redirection) is treated as a cancel
					break;
				}
				line = line.trim ();
				// With no default, defIndex is -1, so a blank line or "*" gives 0 and cancels
				// rather than asking again.
				if (line.isEmpty () || line.equals ("*")) { // blank defers to the default
					selected = defIndex + 1;
					break;
				}
				
				if (line.equals ("?")) {
					prepw.println (helpreq);
					continue;
				}
				
				// On a parse failure 'selected' keeps its old value, either -1 or an earlier
				// out-of-range number, so the loop asks again.
				selected = Integer.parseInt (line);
			}
			
			catch (final NumberFormatException ignore) { }
			// No other effect but to continue the loop.
		}

		if (selected > 0) {
			// The numbers shown start at 1, so an answer of 3 becomes index 2.
			selected--; // SO it's an index.
			text.printf ("%s:  %s\n", ok_context, choices[selected]);
			return (Integer.valueOf (selected)); // The offset.
		}
		
		text.printf ("%s:  Cancelled\n", ok_context);
		return (null); // The abort case.
	}

}
