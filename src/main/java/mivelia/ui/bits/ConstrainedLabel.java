package mivelia.ui.bits;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.View;

/** JLabel whose HTML view is limited to a maximum width.<br><br>
 *  If used on a non-HTML label, it will behave like a regular JLabel, except that you can
 *  set maximum anything, well, the maxWidth. */
public class ConstrainedLabel extends JLabel {
	public static final int DEFAULT_MAXWIDTH = 400;

	public final int maxWidth;
	
	public ConstrainedLabel()			     { super();     maxWidth = DEFAULT_MAXWIDTH; init(); }
	public ConstrainedLabel(int maxWidth)	 { super();     this.maxWidth = maxWidth; init(); }
	public ConstrainedLabel(String content)	 { super(content); maxWidth = DEFAULT_MAXWIDTH; init(); }
	public ConstrainedLabel(String content, int maxWidth) { super(content); this.maxWidth = maxWidth; init(); }
	
	protected void init() {
		// A width below 1 means no limit; no listener is added and the label acts as a plain
		// JLabel.
		if (maxWidth<1) return;
			
		this.addPropertyChangeListener("ancestor", new PropertyChangeListener()
		{
			final int FORCE_WIDTH = maxWidth;
			@Override public void propertyChange(PropertyChangeEvent p) {
				JComponent label = (JComponent) p.getSource();
				// Runs only on the first ancestor change, so a width set once the label is added
				// applies once; later text changes are not constrained again.
				label.removePropertyChangeListener("ancestor",this);
				final View v;
				// Non-HTML labels have no View under this key, so nothing is resized.
				if ((v = (View)label.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey))==null)
					return;
				final float prefWidth = v.getPreferredSpan(View.X_AXIS);
				final float prefHeight = v.getPreferredSpan(View.Y_AXIS);
				// Caps width at FORCE_WIDTH and keeps the preferred height, e.g. a 650-wide view
				// becomes 400 wide under the default.
				v.setSize(Math.min(FORCE_WIDTH,prefWidth), prefHeight); 
			} //propertyChange
		});
	} //init()
	
	private static final long serialVersionUID = -5218693684346329020L;
}
