package mivelia.ui;

import mivelia.Constants;
import mivelia.Log;
import mivelia.Self;
import mivelia.ui.bits.SafeIconWrapper;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicMenuItemUI;

import org.slf4j.Logger;

/** Collected utilities for assistance in Swing/AWT-based GUI work.
 *
 * Common operations here are handling icons and registering them with
 * frames for display both in the title bar of the frame and in various
 * places on the system.  Loaded and resized icons are cached here.
 */
public final class UIU {
	
	/** Colors collected as constants so they can be referenced
	 *  cleanly. */
	public static class Colors {
		/** (Probable) main component background. */
		public static final Color STANDARD_MAIN_BG = Color.WHITE;
		/** (Probable) background of sub-panels and tables */
		public static final Color STANDARD_SUB_BG = UIDEFS.getColor("Label.background", Locale.ENGLISH);
		
		/** Color to use for file elements showing all prefix directories */
		public static final Color FILE_FULLPATH_PREFIX = Color.GREEN.darker().darker();
		/** Color to use for encrypted file icons */
		public static final Color ENCRYPTED_FILE = new Color(0, 0, 220);
		/** Color to use for directory icons */
		public static final Color DIRECTORY = Color.DARK_GRAY;
		/** Light blue */
		public static final Color LIGHT_BLUE = new Color(173, 216, 230);
		/** Air Force main blue */
		public static final Color USAF_BLUE = new Color(0, 0x30, 0x8F);
		
		/** Convert a color to text which HTML will understand.
		 * @param color to convert to hex (just ignores alpha)
		 * @return the hex text */
		public static String hex(Color color) {
			// Each channel becomes two lowercase hex digits, so (0, 48, 143) gives "00308f". Alpha
			// is dropped.
			return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		}
	}
	
	private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "GUI Utilities");
	
	/** The set of defaults in the current UI for building our own
	 * variants.  This is read on init. */
	private static UIDefaults UIDEFS = null;
	
	/** Dialogs cached under prefixed string keys, see
	 * {@link #mkDialogCache(String)}. */
	private static final Map<String, JDialog> DCACHE = new HashMap<>(3, 0.9f);
	
	/** Set at init when the Windows look-and-feel runs on a JRE before 9;
	 * shift-free icons are then pushed right at paint time. */
	private static boolean WINDOWS_SHIFT_ICONS = false;

	/** The initial SWING UI setup pulls up some backend icons which we need
	 * to make available to everyone who needs them. */
	private static Icon ICON_QUESTION;
	
	// horizontal component sizing constraints
	/** no help on width */
	public static final int S_NEITHER = 0;
	/** maintain minimum */
	public static final int S_MIN_ONLY = 1;
	/** maintain maximum */
	public static final int S_MAX_ONLY = 2;
	/** maintain both sizes */
	public static final int S_MIN_AND_MAX = 3;
	
	/** Install the look-and-feel ("nimbus", or the system one otherwise),
	 * adjust a set of UI defaults and start background loading of the
	 * shared icons. */
	public static void initSwingUI(String lookAndFeel)
	throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String lafClassName = null;
		switch(lookAndFeel) {
		case "nimbus":
			for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if("Nimbus".equals(info.getName())) {
					lafClassName = info.getClassName();
					break;
				}
			}
			
			if(lafClassName == null) {
				LOGGER.warn("The Nimbus L&F is not installed.");
				lafClassName = UIManager.getSystemLookAndFeelClassName();
			}
			break;
		default: // or SYSTEM
			lafClassName = UIManager.getSystemLookAndFeelClassName();
			break;
		}
		
		try {
			LOGGER.trace("Setting LAF {}", lafClassName);
			UIManager.setLookAndFeel(lafClassName);
		} catch(UnsupportedLookAndFeelException e) {
			LOGGER.warn("The L&F '{}' is not supported.", lafClassName);
			throw new ClassNotFoundException("Unsupported look-and-feel", e);
		}
		// The defaults table is captured only after the look-and-feel is installed, so every
		// change below applies to the active look-and-feel.
		UIDEFS = UIManager.getDefaults();
		
		// fix some rendering items first
		if(lafClassName.equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
			// The Metal look-and-feel is switched from bold default fonts to plain ones.
			UIDEFS.put("swing.boldMetal", false);
		} else if (lafClassName.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
			// Shift-free icons are pushed right only under this look-and-feel when the major JRE
			// version is below 9.
			WINDOWS_SHIFT_ICONS = Constants.JRE_VERSION[0] < 9;
		}
		
		UIDEFS.put("OptionPane.sameSizeButtons", Boolean.TRUE);
		
		// disabled menu items are skipped in keyboard navigation
		UIDEFS.put("MenuItem.disabledAreNavigable", Boolean.FALSE);
		
		// Starting from a default background color, establish a
		// workable colorculosity set.
		Color color = UIDEFS.getColor("Label.background", Locale.ENGLISH);
		// The text pane and text area backgrounds follow the label background, so read-only text
		// blends with labels. They are left alone if the look-and-feel has no label background.
		if(color != null) {
			UIDEFS.put("TextPane.background", new ColorUIResource(color));
			UIDEFS.put("TextPane.inactiveBackground", new ColorUIResource(color));
			UIDEFS.put("TextArea.background", new ColorUIResource(color));
			UIDEFS.put("TextArea.inactiveBackground", new ColorUIResource(color));
		}
		UIDEFS.put("ToolTip.background", new ColorUIResource(Colors.LIGHT_BLUE));
		UIDEFS.put("ToolTip.border", BorderFactory.createLineBorder(Color.BLACK, 1, true));
		
		// bump up the size of some fonts
		Font font = UIDEFS.getFont("Label.font", Locale.ENGLISH);
		if(font != null) {
			// Text pane and text area fonts are one point larger than the label font.
			Font derivedFont = font.deriveFont(font.getSize2D() + 1.0f);
			UIDEFS.put("TextPane.font", derivedFont);
			UIDEFS.put("TextArea.font", derivedFont);
		}
		
		// extract icons for later reference
		Jobs.primary().work("guiutils tinybangs", job -> {
			job.priority(Thread.MIN_PRIORITY);
			Icon ret;
			Icon bitty = UIDEFS.getIcon("OptionPane.questionIcon", Locale.ENGLISH);
			if(bitty != null) bitty = UIU.resizeIcon(bitty, 12, 12, false, "question");
			ICON_QUESTION = bitty;
			ret = UIDEFS.getIcon("OptionPane.warningIcon", Locale.ENGLISH);
			if(ret != null) ret = UIU.resizeIcon(ret, 24, 24, false, "warning bang icon");
			return ret;
		}, null);
		
		// some icons, like program icons, require custom loading treatment so do that here
		Jobs.primary().work("guiutils icons", new Callable<List<BufferedImage>>() {

			@Override
			public List<BufferedImage> call()
			throws Exception {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				List<BufferedImage> ret = null;
				try {
					InputStream istr = null;
					try {
						// A missing icon resource is logged and skipped, and does not fail the
						// job.
						istr = Objects.requireNonNull(SysUtils.getEWStream("res/images/icon"), "multi-image icon not found in the JAR file");
						LOGGER.trace("multi-image icon stream loading");
					} catch(Throwable e) {
						LOGGER.error("Failed to find EW multi-image icon, {}", Log.d(e));
						LOGGER.error("error continues", e);
					}
					// decode the ICO data through the wrapped classloader
					if(istr != null) try {
						// The decoder class is loaded reflectively through the wrapped loader. The
						// loader is closed only after read has returned its images.
						try(URLClassLoader sEI = Self.wrappedLoader(true)) {
							LOGGER.trace("sEI classloader active");
							Class<?> clazz = sEI.loadClass("net.sf.image4j.codec.ico.ICODecoder");
							LOGGER.trace("sEI class properly loaded");
							Method method = clazz.getDeclaredMethod("read", InputStream.class);
							LOGGER.trace("sEI found replacement parsing method");
							@SuppressWarnings("unchecked")
							List<BufferedImage> ret0 = (List<BufferedImage>) method.invoke(null, istr);
							ret = ret0;
							LOGGER.trace("sEI finished reading {} images", ret.size());
						} finally {
							LOGGER.trace("sEI classloader post-close");
						}					
					} catch(Throwable e) {
						LOGGER.error("Failed to read EW multi-image icon, {}", Log.d(e));
						LOGGER.error("error continues", e);
					}
				} finally {
					// The job never returns null: any failure leaves an empty list, which
					// getEWIcons and setIconImages can use.
					if(ret == null) ret = Collections.emptyList();
				}
				if(LOGGER.isTraceEnabled()) for(BufferedImage bi: ret) {
					LOGGER.trace("{} bits-per-pixel color, {} width, {} height",
							bi.getColorModel().getPixelSize(), bi.getWidth(), bi.getHeight());
				}
				return ret;
			}
		}, null);
		
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		// Tooltips appear after half a second and close after five seconds.
		ttm.setInitialDelay(500);
		ttm.setDismissDelay(5000);
	}
	
	/** Get an icon which indicates a thing which should be cliccable to
	 * learn more information.
	 * @return such an icon, or null if it is not available
	 */
	public static Icon iconQuestion() {
		// If the background job has not filled the icon yet, this waits at most 5 seconds for it.
		// A timeout, an interruption or a job failure returns null rather than an exception, as
		// does a job that was never started.
		if(ICON_QUESTION == null) {
			Job j = Jobs.lookup("guiutils tinybangs", Icon.class);
			if(j == null) return null;
			try {
				j.get(5, TimeUnit.SECONDS);
			} catch(InterruptedException | ExecutionException | TimeoutException e) {
				// the ICON_QUESTION won't be set in that case
				// so this falls to the following statement
			}
		}
		return ICON_QUESTION;
	}
	
	/** Get a new hover label which brings up a question mark. */
	public static JLabel iconQuestionHover(String txt) {
		JLabel rv = new JLabel(UIU.iconQuestion());
		// The text is placed inside html tags unescaped, so any markup it contains is rendered.
		rv.setToolTipText("<html>"+txt+"</html>");
		return rv;
	}
	
	/** Menu item UI which paints disabled items as plain labels in a
	 * configurable color, with blank space in place of the arrow and
	 * check icons.
	 */
	public static class LabelOnlyMenuItemUI extends BasicMenuItemUI {
		public static LabelOnlyMenuItemUI createUI(JComponent c) {
			return new LabelOnlyMenuItemUI();
		}
		
		/* the blank space icon ALLOWS layout managers to preserve column/row 
		 * lines for more readable menus of this kind.
		 * may be deleted if you just don't need the readability */
		private static class BlankSpaceIcon implements Icon {
			private final int size;
			
			public BlankSpaceIcon(int sz) {
				size = sz;
			}
			
			/** there is nothing to paint, otherwise we wouldn't be implementing an
			 * icon here */
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// this is a blank space icon as documented, so do nothing here
			}

			@Override
			public int getIconWidth() {
				return size;
			}

			public int getIconHeight() {
				return size;
			}
			
		}
		
		private Color disFore;
		
		/** set the disabled text to the specified color during display.  the trick with
		 * this version of the UI rendering stack is that any "disabled" menu item is only
		 * displayed with text, and so this results in that text item having the facet
		 * color appearance.
		 * @param c the color to use in appearing disabled. */
		public void setDisabledForeground(Color c) {
			// this ColorUIResource bit makes sure the option is actually applied
			this.disabledForeground = disFore = new ColorUIResource(c);
		}
		
		protected void installDefaults() {
			// restore any values erased in the previous render
			disabledForeground = disFore;
			// now we have the parent code do its configuration
			super.installDefaults();
			// and switch the icons out, extending it to the arrow size for the parent menu items
			int blanksize = arrowIcon != null ? arrowIcon.getIconWidth() : 4;
			this.arrowIcon = new BlankSpaceIcon(blanksize);
			// and switch the icons out, extending it to the check box size for addon features
			blanksize = checkIcon != null ? checkIcon.getIconWidth() : 4;
			this.checkIcon = new BlankSpaceIcon(blanksize);
		}
		
		/** specialized version of the text rendering operation which:
		 * <div><ul>
		 * <li> ensures that the disabled facet color is in the UI object
		 * <li> runs the main code
		 * <li> removes the color prior to returning
		 * </ul>
		 * it makes sure that the direct changes do not hang around in the UI environment
		 * longer than necessary.</div>
		 * @param g the underlying graphics rendering object
		 * @param menuItem (§)
		 * @param textRect (§)
		 * @param text (§)
		 */
		protected void paintText
		(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
			// this is an unnecessarily unwieldy thing to do, but it produces the desired result
			UIDEFS.put("MenuItem.disabledForeground", disFore);
			// The disabled foreground is put into the shared defaults only while the parent paints
			// the text, then removed at once. This keeps the color out of every other menu item
			// drawn through the same UIDefaults.
			super.paintText(g, menuItem, textRect, text);
			UIDEFS.remove("MenuItem.disabledForeground");
		}
	}
	
	/** Use the rendering engine imbedded in {@link JLabel} to
	 * compute the entire width of a collection of HTML text.  If
	 * passed non-null, the font is assigned to the temporary component
	 * to ensure it is accounted for.
	 * @param html (§)
	 * @param font (§)
	 * @return the width */
	public static int getHTMLWidth(String html, Font font) {
		JLabel jl = new JLabel("<html><body>"+html+"</body></html>");
		if(font != null) jl.setFont(font);
		jl.validate();
		// The label is sized to its preferred size so that the returned width reflects the full
		// rendered HTML on one line.
		jl.setSize(jl.getPreferredSize());
		return jl.getSize().width;
	}
	
	/** given a component, set up the constraints so that its maximum
	 * height is its preferred height while its width may grow.  this is
	 * suitable for vertical boxes.
	 * @param c the component to modify
	 */
	public static void constrainMaxHeight(Component c) {
		Dimension d = c.getPreferredSize();
		d.width = Short.MAX_VALUE;
		c.setMaximumSize(d);
	}
	
	public static void constrainSizeToPreferred(Component c, int which) {
		// A copy of the preferred size is taken so that the minimum and maximum do not share one
		// Dimension object.
		Dimension d = new Dimension(c.getPreferredSize());
		// The flags are tested as bits, so S_MIN_AND_MAX (3) applies both the minimum and maximum
		// limits, and S_NEITHER (0) applies neither.
		if((which & S_MIN_ONLY) == S_MIN_ONLY)
			c.setMinimumSize(d);
		if((which & S_MAX_ONLY) == S_MAX_ONLY)
			c.setMaximumSize(d);
	}
	
	public static void expandWidthToMax(Component c) {
		Dimension d = c.getPreferredSize();
		d.width = c.getMaximumSize().width;
		c.setPreferredSize(d);
	}

	/** At some point, one might need to ban the resizing of a window
	 * lower than a specified set of dimensions.  This is one method to
	 * do just that.  (Minimum is a described as a minimum, not a guide.)
	 * The window listener must be hooked to the window, which itself
	 * should not be highly transient.
	 * @param w the window, to control
	 * @param minimumSize the minimum size for both its dimensions
	 */
	public static void fixMinimumFrameSize(final Window w, Dimension minimumSize) {
		w.addComponentListener(new ComponentAdapter() {
			// The minimum is copied when the listener is built, so later changes to the caller's
			// Dimension do not affect it.
			final Dimension min = new Dimension(minimumSize);
			
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension newSize, winSize = w.getSize();
				newSize = new Dimension(winSize);
				if(newSize.width < min.width) newSize.width = min.width;
				if(newSize.height < min.height) newSize.height = min.height;
				// The window is resized only when it is actually below the minimum, which avoids a
				// resize loop through this same listener.
				if(!newSize.equals(winSize)) {
					w.setSize(newSize);
					w.repaint();
				} // or else nothing to do
			}
		});
	}
	
	/** Create a non-editable JTextArea which makes most sense in a label.
	 * It will look just like a JLabel.
	 * @param txt the text to stick in there
	 * @return the single-usage component */
	public static JTextArea newTextLabel(String txt) {
		JTextArea in = new JTextArea(txt);
		in.setEditable(false);
		return in;
	}
	
	/** A version of the JLabel factory method which will inject the
	 * HTML flags to make things directly accurate.
	 * @param text the text to wrap
	 * @return the wrapped text component */
	public static JLabel newHTMLLabel(String text) {
		return new JLabel("<html>"+text+"</html>");
	}
	
	/** Utility method to just turn some font boldface.  It requires
	 * a font argument, so someone has already gotten that off a
	 * component or a panel (or similar) via the default shortcut.
	 * @param orig (§)
	 * @return the bold face at the same size */
	public static Font boldface(Font orig) {
		return orig.deriveFont(Font.BOLD);
	}
	
	/** Flag component which should stand out from the pack.  Currently
	 * the component is returned unchanged.
	 * @param c the component to flag
	 * @param inner (§)
	 * @return <code>c</code> for convenient reuse */
	public static JComponent garishBorder(JComponent c, Color... inner) {
		return c;
	}
	
	/** Convenience method to extract for a generic component the window which is
	 * most directly and easily associated with it.  It traces the hierarchy until it
	 * finds a {@link Frame} or {@link Dialog}; if it runs out of parents, the shared
	 * root frame of {@link JOptionPane} is used.
	 * @param c the component which wants this information
	 * @return its window, or null if no root frame is available (headless)
	 */
	public static Window getWindowForComponent(Component c) {
		// A null component means the search ran out of parents. The shared option-pane frame is
		// used then, or null when the environment is headless.
		if(c == null) {
			Frame ret = null;
			try {
				ret = JOptionPane.getRootFrame();
			} catch(HeadlessException e) {
				LOGGER.error("how did gWFC get called in this context?", e);
			}
			return ret;
		} else if(c instanceof Frame || c instanceof Dialog) {
			return (Window) c;
		} else return getWindowForComponent(c.getParent());
	}
	
	/** Hook an action to take place when a given component first becomes
	 * displayable.
	 * @param comp the component to register
	 * @param ondisplay the action to take place (immediately after) when
	 *  a component is first displayed 
	 * @return the activated listener (in case of need, though dropping it
	 *  will not impact the functioning of the listener) */
	public static AncestorListener registerOnDisplay(JComponent comp, Consumer<JComponent> ondisplay) {
		AncestorListener list = new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {}

			@Override
			public void ancestorMoved(AncestorEvent event) {}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// The listener removes itself after its first call, so the action runs only on the
				// first display and not on later re-parenting.
				ondisplay.accept(comp);
				comp.removeAncestorListener(this);
			}
			
		};
		comp.addAncestorListener(list);
		return list;
	}
	
	/** Create a simple (effectively stateless and threadsafe) icon
	 * which applies an offset to the display location of an icon.
	 * Generally, this is only useful on an icon which may be
	 * iterated across multiple components or multiple values
	 * of a table component, or multiple states of a button, &c
	 * @param real the underlying, "real" icon which is drawn
	 * @param xOffset the amount added to the horizontal drawing position
	 * @param yOffset the amount added to the vertical drawing position
	 * @return the shifted icon */
	public static Icon laplaceIcon(Icon real, int xOffset, int yOffset) {
		return new Icon() {
			
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// Only the drawing position is shifted; the reported size is the wrapped icon's,
				// so layout is unaffected.
				real.paintIcon(c, g, x + xOffset, y + yOffset);
			}
			
			@Override
			public int getIconWidth() {
				return real.getIconWidth();
			}
			
			@Override
			public int getIconHeight() {
				return real.getIconHeight();
			}
		};
	}

	/** Return an ImageIcon which is a resized version of the original,
	 * possibly modified for rendering adjustments.
	 * @param real the original
	 * @param shiftFree does it need adjustment for preventing an icon shift?
	 *  (always returns an ImageIcon subclass)
	 * @param name a name used in error messages, should be what a human
	 *  would most easily map to the icon
	 * @return the resized icon, or null if the base image could not be created
	 */
	public static ImageIcon resizeIcon(Icon real, int width, int height, boolean shiftFree, String name) {
		// Icons that are not ImageIcons are wrapped before their size is read and before they are
		// painted.
		if(!(real instanceof ImageIcon)) {
			real = new SafeIconWrapper(real);
		}
		
		BufferedImage bi = null;
		Graphics2D g2d = null;
		try {
			// The icon is first drawn at its own size into an ARGB image, so transparency is kept,
			// and only then scaled. A ClassCastException here means no base image exists, so null
			// is returned.
			bi = new BufferedImage(real.getIconWidth(), real.getIconHeight(),
					BufferedImage.TYPE_INT_ARGB);
		} catch(ClassCastException e) {
			LOGGER.error("Could not create base image from '{}'.", name, e);
			return null;
		}
		
		try {
			g2d = bi.createGraphics();
			real.paintIcon(null, g2d, 0, 0);
			Image scaled = bi.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			// The paint-time shift applies only when the caller asked for it and init found the
			// Windows look-and-feel on a JRE before 9. In every other case a plain ImageIcon is
			// returned.
			return (WINDOWS_SHIFT_ICONS && shiftFree) ?
				new ImageIcon(scaled){
					private static final long serialVersionUID = -8345257532685652008L;
					/** adjust for broken Windows Java icon rendering
					 * by pushing a little right */
					public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
						// The shift moves only the paint position 2 pixels to the right. The
						// reported width and height are unchanged, so layout still sees the exact
						// requested size.
						super.paintIcon(c, g, x + 2, y);
					}
				} :
				new ImageIcon(scaled);
		} catch(ClassCastException e) {
			LOGGER.warn("Could not resize '{}' so using unchanged.", name, e);
			// If scaling fails, the full-size base image is returned instead of null.
			return new ImageIcon(bi);
		} finally {
			// The graphics context is released on every path, including the unscaled fallback.
			if(g2d != null)
				g2d.dispose();
		}
	}
	
	/** Load an icon based on a name, as found by
	 * {@link SysUtils#getEWResource(String)}.  The underlying images are
	 * cached by resource URL.
	 * @param name resource name for the singular icon
	 * @return null if it could not be found. */
	public static ImageIcon loadImageIcon(String name) {
		URL arl = SysUtils.getEWResource(name);
		
		LOGGER.trace("loadImageIcon on {} found {}", name, arl);
		if(arl == null) {
			return null;
		}
		
		Image img = IMAGE_CACHE.get(arl);
		if(img == null) {
			img = Toolkit.getDefaultToolkit().createImage(arl);
			IMAGE_CACHE.put(arl, img);
		}
		
		ImageIcon rv = new ImageIcon(img);
		
		LOGGER.trace("image has width {} height {}", rv.getIconWidth(), rv.getIconHeight());
		
		return rv;
	}
	
	private static final HashMap<URL, Image> IMAGE_CACHE = new HashMap<>();
	
	/** A cached version of {@link #loadImageIcon(String)} for names under "images/".
	 * @param name the icon name
	 * @return null if it could not be found */
	public static ImageIcon iiByName(String name) {
		return handleIconByName(name, 0, null, false);
	}
	
	/** iiByName, only size-configurable for consistency of cost between different icons.  It
	 * would often be possible to produce an image at the correct size, but for whatever reason
	 * you have not done so and so will receive a large performance hit on those icons.
	 * @param name the icon name
	 * @param size the size of the icon to load 
	 * @param sfName a name used in error messages
	 * @return the RESIZED AND CORRECTED icon
	 */
	public static Icon iiByName(String name, int size, String sfName) {
		return handleIconByName(name, size, sfName, false);
	}
	
	/** miByName, only properly shifted to repair rendering failures in the
	 * core platform.  The one time where this really cannot be avoided is
	 * with menu items.  The shift is implemented at paint-time, so at size-set
	 * time everything is just the exact same.
	 * @param name the icon name
	 * @param size the size of the icon to load 
	 * @param sfName a name used in error messages
	 * @return the RESIZED, AND POSSIBLY SHIFT-FIXED, AND PROPERLY CORRECTED icon
	 */
	public static Icon miByName(String name, int size, String sfName) {
		return handleIconByName(name, size, sfName, true);
	}
	
	private static ImageIcon handleIconByName(String name, int size, String sfName, boolean sfReq) {
		// The cache key joins the name, the size and a shift flag. For example, "save" at 16 with
		// a shift gives "save_16_sf", while the unscaled original is kept under "save_0". This
		// lets every size reuse a single load of the source image.
		String key = name+"_"+Integer.toString(size);
		if(sfReq) key += "_sf";
		
		ImageIcon ii = II_CACHE.get(key);
		if(ii == null) {
			String alt = name +"_0";
			// A sized request first tries the unscaled entry. When size is 0 the key is already
			// the "_0" entry, which missed a moment ago, so there is nothing more to look up.
			if(size != 0) ii = II_CACHE.get(alt);
			if(ii == null) {
				// The name is checked before it is joined onto the "images/" resource path. An
				// unsafe name raises IllegalArgumentException instead of being loaded.
				if(!FileUtils.isSafeName(name)) throw new IllegalArgumentException(String.format("unsafe image name <<%s>>", name));
				ii = loadImageIcon("images/"+name);
				// The load result is stored even when it is null, so a missing resource is
				// recorded under the unscaled key.
				II_CACHE.put(alt, ii);
			}
			if(size != 0) {
				// size was not 0 but the icon wasn't there, so do the conversion to our standard options
				ii = resizeIcon(ii, size, size, sfReq, "[iiBN] "+sfName);
				II_CACHE.put(key, ii);
			}
		}
		return ii;
	}
	
	private static final HashMap<String, ImageIcon> II_CACHE = new HashMap<>();
	
	/** Get the set of EventWeaver icons and inject them into the Window.
	 * @param win the window
	 * @see Window#setIconImages(List)
	 */
	public static void setEWIcons(Window win) {
		win.setIconImages(getEWIcons());
	}
	
	/** Returns the appropriate set of icons.
	 * @return the icon book */
	@SuppressWarnings("unchecked")
	public static List<BufferedImage> getEWIcons() {
		if(ICON_IMAGES == null) {
			Job job = Jobs.lookup("guiutils icons", List.class);
			// The first call blocks on the icon-loading job and caches its result. After that the
			// cached list, or an empty list if no job or result exists, is returned without
			// waiting.
			if(job != null) ICON_IMAGES = (List<BufferedImage>) job.getNT();
			if(ICON_IMAGES == null) ICON_IMAGES = Collections.emptyList();
		}
		
		return ICON_IMAGES;
	}
	
	private static List<BufferedImage> ICON_IMAGES = null;
	
	/////////
	// a cache for dialogs with an arbitrary string key, in case you are doing some
	// funny dance with consistent rerendering
	
	public static interface DialogCache {
		public JDialog get(String key);
		
		public void put(String key, JDialog dialog);
		
		public JDialog remove(String key);
	}
	
	/** Return a dialog cache over the shared dialog map.  It prefixes every access
	 * with the same string.
	 * @param prefix the fixed prefix which will be used for all its transactions
	 * @return a wash'd cache object
	 */
	public static DialogCache mkDialogCache(final String prefix) {
		// The "#" separator ensures that caches with different prefixes share one map without
		// their keys overlapping, as long as the prefixes themselves contain no "#".
		final String code = prefix + "#";
		
		return new DialogCache() {

			@Override
			public JDialog get(String key) {
				return DCACHE.get(code + key);
			}

			@Override
			public void put(String key, JDialog dialog) {
				DCACHE.put(code + key, dialog);
			}

			@Override
			public JDialog remove(String key) {
				return DCACHE.remove(code + key);
			}
			
		};
	}
	
	/** This maps the {@link Action} and {@link JMenuItem} add functions to the
	 * context they are applied within.  You cannot tell the difference at this
	 * meta-layer, so avoid doing so. */
	private static class Speisekartehinzufugen {
		private final Runnable separator;
		private final Function<Action, JMenuItem> action;
		private final Function<JMenuItem, JMenuItem> jmenuitem;
		
		/** Initialize the builder to accept menuitems of the two types
		 * supported for menu items.
		 * @param jc the menu building wrapper
		 * @throws IllegalArgumentException if <code>jc</code> is not one of
		 *  {@link JPopupMenu} or {@link JMenu} */
		public Speisekartehinzufugen(JComponent jc) {
			if(jc instanceof JPopupMenu) {
				JPopupMenu self = (JPopupMenu) jc;
				separator = self::addSeparator;
				action = self::add;
				jmenuitem = self::add;
			} else if(jc instanceof JMenu) { 
				JMenu self = (JMenu) jc;
				separator = self::addSeparator;
				action = self::add;
				jmenuitem = self::add;
			} else {
				throw new IllegalArgumentException();
			}
		}
		
		/** Adds an item to the underlying menu as appropriate: null adds a
		 * separator, and {@link Action} or {@link JMenuItem} objects are added
		 * as items.  Any other object is ignored.
		 * @param item the item to add
		 * @return the added menu item, or null for separators and ignored objects
		 */
		public JMenuItem add(Object item) {
			JMenuItem ret = null;
			if(item == null) separator.run();
			else if(item instanceof Action) ret = action.apply((Action) item);
			else if(item instanceof JMenuItem) ret = jmenuitem.apply((JMenuItem) item);
			return ret;
		}
	}
	
	/** Build the menu in one quick swipe.  A <code>true</code> value starts a
	 * run of items, ended by <code>null</code>, which is surrounded by separators;
	 * a <code>false</code> value skips the items up to the next <code>null</code>.
	 * @param <MenuType> a {@link JPopupMenu} or {@link JMenu}
	 * @param menu the menu to fill
	 * @param options the menu configuration items
	 * @return the menu items added, at the index of the option which produced each */
	public static <MenuType extends JComponent> JMenuItem[] assembleMenu(MenuType menu, Object... options) {
		final JMenuItem[] ret = new JMenuItem[options.length];
		Speisekartehinzufugen speisekartehinzufugen = new Speisekartehinzufugen(menu);
		
		for(int i = 0; i < options.length; i++) {
			Object obj = options[i];
			if(obj instanceof Boolean) {
				if((Boolean) obj != true) {
					// A false flag advances past every following entry up to and including the
					// next null, so that whole run adds nothing and its slots in the returned
					// array stay null. The loop's own increment then moves on to the entry after
					// the closing null.
					do ++i; while(options[i] != null);
				} else {
					// A true flag opens a bracketed run: a separator goes in at the flag's own
					// index, each entry up to the next null is added at its own index, and the
					// closing null adds the trailing separator. For example, {true, a, b, null}
					// yields a separator, a, b and a separator, with the returned array holding
					// null, itemA, itemB, null.
					ret[i] = speisekartehinzufugen.add(null);
					Object sub;
					// Every run started by a Boolean must be ended by a null later in the options,
					// because this scan stops only on a null entry.
					while((sub = options[++i]) != null)
						ret[i] = speisekartehinzufugen.add(sub);
					ret[i] = speisekartehinzufugen.add(null);
				}
			} else {
				ret[i] = speisekartehinzufugen.add(obj);
			}
		}
		
		return ret;
	}
	
	/** Show a password window with a 20-character field and <i>fixed</i> Cancel and OK
	 * buttons.  Blocks until the dialog is dismissed or has a return code stored to its
	 * {@link JOptionPane}. */
	public static char[] showPasswordDialog(Component guiContext) {
		JPasswordField jpf = new JPasswordField(20);
		JOptionPane jop = new JOptionPane(
			jpf, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog jif = jop.createDialog(guiContext, "Enter password or PIN");
		jif.setName("dialog.password");
		jif.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				jpf.requestFocusInWindow();
			}
		});
		jif.setLocationRelativeTo(guiContext);
		// This blocks because the option-pane dialog is modal.
		jif.setVisible(true); // will not exit until the application is done with it
		Object option = jop.getValue();
		if(option instanceof Integer) {
			// should always enter this path
			int ioption = (Integer) option;
			// Index 0 is the OK option of OK_CANCEL_OPTION. Cancel, or closing the window, returns
			// null.
			if(0 == ioption) {
				return jpf.getPassword();
			} else {
				// well nothing selected so it's empty
				return null;
			}
		} else {
			// JOptionPane may have caused this in another way, so this construction
			// is actually "graceful"
			return null;
		}
	}
	
	/** Using privileged blocks, compute the system event queue. */
	public static EventQueue getSystemEventQueue() {
		return AccessController.doPrivileged(new PrivilegedAction<EventQueue>(){

			@Override
			public EventQueue run() {
				return Toolkit.getDefaultToolkit().getSystemEventQueue();
			}
			
		});
	}

}
