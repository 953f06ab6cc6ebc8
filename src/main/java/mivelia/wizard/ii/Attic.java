package mivelia.wizard.ii;

/**
 * Cover class for the "attic" state of no GUI functionality.
 */
class Attic extends InformInquire {

	// Forwarded the same constructor info.
	protected Attic (final Object[] args) { super (args); }
	
	/**
	 * Every wrap type, HTML included, returns the text unchanged, so inform() still returns the
	 * formatted body. For HTML wrapping that body carries the "<html>" prefix inform() adds.
	 */
	@Override protected String doWrap (final String s, // String to wrap
			                               final int wtype, // Wrap type
			                               final int msgtype // MSG type
			                              ) { return (s); }
	
	@Override protected void doInform (final int mtype, // Message type
			                               final Object device, // Pointer to suggest a GUI display?
			                               final String context, // Context for the message (window title)
			                               final Object body // Body of the message
			                              ) { } // Nothing is shown in the "attic"
	
	@Override protected Integer doInquiry (final Object device, // Pointer to suggest a GUI display?
			                                   final String context, // Context for the inquiry
			                                   final Object body, // Report terms
			                                   final Object[] choices, // Choices cued up for selection
			                                   final int defIndex // Index whose entry is marked as default
			                                  ) {
			// inquire() turns null into 0, so every question here ends as if the user cancelled.
			return (null); // Always treated as cancelled
	}
	
}
