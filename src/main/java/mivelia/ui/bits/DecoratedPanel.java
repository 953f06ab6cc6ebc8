/*
 * Paints a background image and a trimmed text note through one internal label instead of through
 * child components. The panel stays non-opaque, and paintComponent draws the label directly onto
 * its graphics. The size, bounds and color overrides keep the label matched to the panel. The icon
 * is held by a weak reference, and the panel is made its image observer so the panel repaints as
 * the image updates.
 */
package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/** JPanel with a background image and a text note, both painted through an internal label. */
public class DecoratedPanel extends JPanel {
	protected String _note;
	protected WeakReference<ImageIcon> _imageRef;
	protected PicLabel _plabel;
	
	public DecoratedPanel() {
		setOpaque(false);
		_note = null;
		_imageRef = null;
		_plabel = new PicLabel();
		_plabel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
		_plabel.setOpaque(true);
		// Runs after _plabel exists, so the override passes this color on to the opaque label,
		// which fills it.
		setBackground(UIU.Colors.STANDARD_MAIN_BG);
	}
	
	public void setBackdropImage(final ImageIcon ico) {
		// The previous icon's observer is cleared so it stops repainting this panel.
		if (_imageRef!=null) {
			final ImageIcon oldIco = _imageRef.get();
			if (oldIco!=null)
				oldIco.setImageObserver(null);
			_imageRef = null;
		}
		_plabel.setIcon(ico);
		if (ico != null)
		{
			(_imageRef = new WeakReference<ImageIcon>(ico)).get().setImageObserver(this);
		}
	}
	
	public void setNote(String note) {
		if (note != null) note = note.trim();
		_note = note;
		_plabel.setText(_note);
	}
	
	public void setNoteVisible(boolean visible) {
		// Only the label text is cleared; _note keeps the note, so passing true shows it again.
		_plabel.setText(visible ? _note : null);
	}
	
	@Override protected void paintComponent(Graphics g){
		super.paintComponent(g);
		if (_plabel!=null && _plabel.isVisible())
			_plabel.paint(g);
	}
	
	/**
	 * The null checks cover calls made by the JPanel constructor before _plabel is assigned.
	 */
	@Override public void setSize(int w, int h) { super.setSize(w, h); if (_plabel!=null) _plabel.setSize(w, h); }
	@Override public void setSize(Dimension d) { super.setSize(d); if (_plabel!=null) _plabel.setSize(d); }
	@Override public void setBounds(int x, int y, int w, int h) { super.setBounds(x, y, w, h); if (_plabel!=null) _plabel.setBounds(x, y, w, h); }
	@Override public void setBounds(Rectangle rect) { super.setBounds(rect); if (_plabel!=null) _plabel.setBounds(rect); }
	
	@Override public void setForeground(Color c) { if (_plabel!=null) _plabel.setForeground(c); super.setForeground(c); }
	@Override public void setBackground(Color c) { if (_plabel!=null) _plabel.setBackground(c); super.setBackground(c); }
	
	private static final long serialVersionUID = 859654471927518364L;
}
