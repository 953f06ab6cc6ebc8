package mivelia.ui.bits;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Translucent overlay that blurs a snapshot of the root pane's layered pane and paints a tinted
 * fill over it, with an optional fade on show and hide.
 */
public class GlassPanel extends ModalPanel {
	private final int _red = 100;
	private final int _green = 100;
	private final int _blue = 100;
	private final float _FADE_INCR = 0.1f;
	private Color _bg = null;
	private volatile float _alpha = 1.0f;
	private boolean _fade = false;
	private Component _recentFocusOwner;
	private BufferedImage _image;
	private Graphics2D _imageGraphics;
	private ConvolveOp _filter;

	public GlassPanel() {
		setOpaque(false);
		Color bgColor = getBackground();
		// Keeps the default background's RGB but fixes alpha at 235 of 255, so the fill is nearly
		// opaque before _alpha is applied.
		_bg = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor
				.getBlue(), 235);
	}

	/**
	 * If in fade-transtion, we fade-in/out when visibilty changes.
	 * 
	 * @param enableFade
	 *            If true, fade-in/out on visibility transitions.
	 */
	public void setFadeTransition(boolean enableFade) {
		_fade = enableFade;
	}

    /* (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        boolean wasVis = isVisible();
        JRootPane rp = SwingUtilities.getRootPane(this);
        Component recentFocusOwner = null;
        
        if (visible) {
            //we fade-in, if applicable
            if (_fade) {
                // Starting at 0 lets the first pass of the loop raise it to 0.1; steps of 0.1
                // reach 1 in at most ten repaints.
                _alpha = 0f;
                super.setVisible(true);
                // Layout is forced before the first paint so getWidth() and getHeight() are real
                // sizes rather than zero.
                getParent().doLayout();
                validate();
                do {
                    _alpha += _FADE_INCR;
                    // Float steps of 0.1 never sum exactly to 1, so the last step snaps to 1f and
                    // the loop is sure to end.
                    if ((1f - _alpha) <= _FADE_INCR)
                        _alpha = 1f;
                    // paintImmediately draws synchronously, so each step shows even while the
                    // caller holds the event thread in this loop.
                    paintImmediately(0, 0, this.getWidth(), this.getHeight());
                } while (!(_alpha >= 1f));
            }

            else
                super.setVisible(true);

            // setup glasspane for keyboard, etc
            if (rp != null && (this.isVisible() != wasVis)) {
                recentFocusOwner = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager()
                        .getPermanentFocusOwner();

                // Focus is remembered only if it lies in this root pane, so the restore on hide
                // never moves focus into another window.
                if (recentFocusOwner != null
                        && SwingUtilities.isDescendingFrom(
                                recentFocusOwner, rp))
                    _recentFocusOwner = recentFocusOwner;

                // Hiding the layered pane keeps clicks and keys from reaching the components
                // underneath while the overlay is up; a GlassPanel nested inside the overlay
                // leaves it alone.
                if (rp.getGlassPane() == this)
                    rp.getLayeredPane().setVisible(false);
                requestFocusInWindow();
            }
        }

        else {
            // we fade-out, if applicable
            if (_fade) {
                do {
                    _alpha -= _FADE_INCR;
                    // Mirrors the fade-in: snaps to 0 once within one step so float drift cannot
                    // leave the loop running.
                    if (_alpha <= _FADE_INCR)
                        _alpha = 0f;
                    paintImmediately(0, 0, this.getWidth(), this.getHeight());
                } while (!(_alpha <= 0f));
                super.setVisible(false);

                // reset focus
                if (rp != null && (this.isVisible() != wasVis)) {
                    if (rp.getGlassPane() == this)
                        rp.getLayeredPane().setVisible(true);

                    if (_recentFocusOwner != null)
                        _recentFocusOwner.requestFocusInWindow();

                    // Cleared so a later hide never sends focus back to a stale component.
                    _recentFocusOwner = null;
                }
            }

            else {
                //we're not fading
                super.setVisible(false);
                // reset the focus
                if (rp != null && (this.isVisible() != wasVis)) {
                    if (rp.getGlassPane() == this)
                        rp.getLayeredPane().setVisible(true);

                    if (_recentFocusOwner != null)
                        _recentFocusOwner.requestFocusInWindow();

                    _recentFocusOwner = null;
                }
            }
        }
    
    }//setVisible

	protected void setOpacity(int opacity) {
		// Uses the fixed 100/100/100 gray, not the constructor's background color; opacity must be
		// 0..255 or Color throws.
		_bg = new Color(_red, _green, _blue, opacity);
	}

	/**
	 * Set the alpha of this to a value in [0.0, 1.0], where 0 means totally
	 * transparent and 1 means fully opaque.
	 * 
	 * @param value
	 *            New alpha
	 */
	public void setAlpha(float value) {
		_alpha = value;
	}

	/**
	 * Get the current alpha value.
	 * 
	 * @see #setAlpha(float)
	 */
	public float getAlpha() {
		return _alpha;
	}


	/* (non-Javadoc)
	 * @see javax.swing.JPanel#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g) {
		// Weight of each kernel cell; eight cells at 0.1 plus a center at 0.3 sum to 1.1, so the
		// blur brightens slightly.
		float G = 0.1f;
		JRootPane rp = SwingUtilities.getRootPane(this);

		//blur component under me
		if (rp != null) {
			// The snapshot buffer is rebuilt only when the size changes; a zero width or height
			// would make BufferedImage throw.
			if (_image == null || _image.getHeight() != this.getHeight()
					|| _image.getWidth() != this.getWidth()) {
				_image = new BufferedImage(this.getWidth(), this.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				_imageGraphics = _image.createGraphics();
			}

			if (_filter == null) {
				//blur matrix
				float data[] = { G, G, G, G, G * 3f, G, G, G, G };

				Kernel k = new Kernel(3, 3, data);
				_filter = new ConvolveOp(k);
			}

			// Only flush "layered pane" (there may be popups & tooltips which
			// should be visible)
			rp.getLayeredPane().print(_imageGraphics);
			((Graphics2D) g).drawImage(_image, _filter, 0, 0);
		}

		// Now paint me over
		Graphics2D g2d = (Graphics2D) g;
		// _alpha scales the whole tinted fill, which is how the fade loops in setVisible take
		// effect.
		Composite cmp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				_alpha);
		g2d.setComposite(cmp);
		g2d.setColor(_bg);
		Rectangle clip = g2d.getClipBounds();
		// Fills only the clip, so partial repaints do not repaint the whole overlay.
		g2d.fillRect(clip.x, clip.y, clip.width, clip.height);

		super.paintComponent(g2d);
	}//end paintComponent
}
