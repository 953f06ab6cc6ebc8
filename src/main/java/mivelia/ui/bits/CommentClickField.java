package mivelia.ui.bits;

import mivelia.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/** JTextField that hosts a desc/instruction on how to use it.
 *  Interaction as follows:<br>
 *  <ol><li>On creation, the shown text is just the comment, in light gray and italic, and getText returns "".</li>
 *  <li>On receiving focus with only the comment present, text is blank and normal.</li>
 *  <li>When losing focus...
 *    <ul><li> ...Back to comment if no text is entered</li>
 *        <li> ...When text is entered, this just gets returned whenever text is requested.</li>
 *    </ul>
 *  <li>Empty / null text passed into CC field resets it to its initial state.</li>
 *  </ol>
 *  Consult state with {@link #isChanged()} for handling. */
public class CommentClickField extends JTextField implements FocusListener {
	private static final boolean DEBUGGING = Constants.isDebug("commentclick");
	
	/**
	 * Only built when debugging; the prefix is the last three digits of the identity hash, such as
	 * "### 123 ".
	 */
	private final String _debugPrefix = DEBUGGING?String.format("### %3d ",super.hashCode()%1000):null;
	
	private final String _comment;
	private final Font _normalFont, _commentFont;
	private final DocumentListener _docl;
	
	private Component _focusTaker; //asked to take focus when the field is created
	private State _state;
	private enum State { NORMAL_COMMENT, NORMAL_USER_TEXT, EDITING_EMPTY, EDITING_TEXTFUL }
	
	private final void debug(final String msg) { if(DEBUGGING){ System.err.print(_debugPrefix); System.err.println(msg); } }
	
	/** Create a CC field with specified colums and comment string.
	 *  If <b>focusTaker</b> is given, it is asked to take focus on creation. */
	public CommentClickField(final String comment, final int columns, final Component focusTaker)
	{
		super(columns); //force the column to be set
		_comment = comment.trim();
		_normalFont = getFont();
		_commentFont = _normalFont.deriveFont(Font.ITALIC);
		_focusTaker = focusTaker;
		
		initState();
		addFocusListener(this);
		
		// The document listener is attached only while focused, so text set programmatically while
		// unfocused cannot move the state into an editing state.
		_docl = new DocumentListener() { //listens for new *characters* being entered
			private void check(final Document doc) {
				boolean alltextfull;
				final int len = doc.getLength();
				try {
					// Whitespace-only input counts as empty, so losing focus with just spaces
					// restores the comment.
					alltextfull = len>0 && !doc.getText(0, len).trim().isEmpty();
				} catch (BadLocationException ex) {
					alltextfull = false; //treated as empty
				}
				_state = alltextfull ? State.EDITING_TEXTFUL : State.EDITING_EMPTY;
			}
			@Override public void removeUpdate(DocumentEvent e) { check(e.getDocument()); }
			@Override public void insertUpdate(DocumentEvent e) { check(e.getDocument()); }
			@Override public void changedUpdate(DocumentEvent e) { } //nothing to do
		};
		
		if (_focusTaker != null)
			_focusTaker.requestFocusInWindow();
	} //ctor
	
	public CommentClickField(final String comment, final int columns) {
		this(comment, columns, null);
	}
	
	public CommentClickField(final String comment) {
		this(comment, 0, null);
	}
	
	private synchronized void initState() {
		debug(">init");
		debug("  init calling setforeground");
		setForeground(Color.LIGHT_GRAY);
		debug("  init calling setfont");
		setFont(_commentFont);
		debug("  init calling settext");
		// super.setText is used because the overridden setText would call initState again for
		// blank text.
		super.setText(_comment);
		_state = State.NORMAL_COMMENT;
		debug("<init");
	}

	@Override
	public void focusGained(FocusEvent e) {
		debug("focusGained");
		if (_state==State.NORMAL_COMMENT) { //if unfocused and no events happened, easy
			debug("  focusGained only comment present");
			// A null text clears the document; going through the override would put the comment
			// back instead.
			super.setText(null); //NOT the overridden setText, we're leaving this in an edit-ready state
			
			setForeground(Color.BLACK);
			setFont(_normalFont);
			setEditable(true);
			_state = State.EDITING_EMPTY;
			// Added only on the comment and user-text paths; focusLost removes it on every path,
			// so it never stays attached twice.
			getDocument().addDocumentListener(_docl);
		}
		else if (_state==State.NORMAL_USER_TEXT) { //if we have text, try the interactive route
			debug("  focusGained user text present");
			getDocument().addDocumentListener(_docl);
			_state = State.EDITING_TEXTFUL;
		}
		else
			debug("  !!! state was "+_state.name());
	}

	@Override
	public void focusLost(FocusEvent e) {
		debug(">focusLost");
		getDocument().removeDocumentListener(_docl);
		
		if (_state==State.EDITING_EMPTY) //if still empty, back to showing the comment
		{
			debug("  focusLost state is empty");
			// Restores comment styling and text and sets NORMAL_COMMENT, so getText returns ""
			// again.
			initState();
		}
		else if (_state==State.EDITING_TEXTFUL) //if we have text, we're dealing with just text
		{
			debug("  focusLost state is textful");
			_state = State.NORMAL_USER_TEXT;
		}
		else
			debug("  !!! state was "+_state.name());
		debug("<focusLost done, calling getText:  "+getText());
	}
	
	@Override public String getText() {
		debug(">getText");
		// While the comment is shown the document holds the comment itself, so these states must
		// report "" instead of the document text.
		switch (_state) {
		case NORMAL_COMMENT:
		case EDITING_EMPTY:
			return "";
		case EDITING_TEXTFUL:
		case NORMAL_USER_TEXT:
			return super.getText();
		}
		
		debug("<getText FAILED STATE CHECK, returning blank");
		return "";
	}
	
	@Override public void setText(final String text) {
		// Null or blank input resets to the comment state, matching the class rule that empty text
		// shows the comment. While focused the field is only emptied: the attached document
		// listener then sets EDITING_EMPTY, and focusLost brings the comment back.
		if (text==null||text.trim().isEmpty()) {
			if (_state==State.EDITING_EMPTY||_state==State.EDITING_TEXTFUL)
				super.setText(null);
			else
				initState();
		}
		else {
			setForeground(Color.BLACK);
			setFont(_normalFont);
			_state = State.NORMAL_USER_TEXT;
			super.setText(text);
		}
	}
	
	/** True if the field received some input, whether or not that input was a change. */
	public boolean isChanged() { return _state==State.NORMAL_USER_TEXT || _state==State.EDITING_TEXTFUL; }
	
	private static final long serialVersionUID = -6879028868031825449L;
}
