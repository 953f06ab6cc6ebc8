package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A {@link JPanel} with {@link GridBagLayout}.
 * <p>
 * It is expected that it will be easier to add stuff to this than to a standard <code>JPanel</code>.
 * </p>
 */
public class GBJPanel extends JPanel {

	/**
	 * The current layout if it is an instance of {@link GridBagLayout}, else <tt>null</tt>.
	 */
	private GridBagLayout thisLayout;

	/**
	 * debugging color (so we can see that the layout is absolutely fine)
	 */
	private final Color debugColor;

	/**
	 * Serial version id to satisfy the compiler
	 */
	private static final long serialVersionUID = -1904229891093096400L;

	/**
	 * Creates this instance
	 */
	public GBJPanel() {
		this(null);
	}

	/**
	 * Creates this instance
	 * @param debug colour for borders around added components, or null for none.
	 */
	public GBJPanel(final Color debug) {
		super(new GridBagLayout());
		// Kept separately so setLayout can record whether the layout is still a GridBagLayout.
		thisLayout = (GridBagLayout) getLayout();

		debugColor = debug;

		return;
	}

	/**
	 * Change the layout of this panel.
	 * <p>
	 * If this layout changes to something other than {@link GridBagLayout},
	 * further calls to <code>buildByColumn(...)</code> cause an exception to the thrown.
	 * </p>
	 * @param mgr .
	 */
	@Override
	public void setLayout(final LayoutManager mgr) {
		// Also called by the JPanel constructor, before the field initialisations in this class
		// run.
		thisLayout = ((mgr instanceof GridBagLayout) ? (GridBagLayout) mgr : null);
		super.setLayout(mgr);
	}

	/**
	 * Adds the specified component <code>comp</code> to this container; with a debug colour set,
	 * a {@link JComponent} is first given a visible border.
	 * @param comp the component to be added
	 * @param constraints an object expressing layout constraints for this component
	 * @param index the position in the container's list at which to insert the component, where -1 means append to the end
	 */
	@Override
	protected void addImpl(Component comp, final Object constraints, final int index) {
		if ((thisLayout != null) &&
			(debugColor != null) &&
			(comp instanceof JComponent)
		   ) {
			// Debug borders are only applied while the layout is a GridBagLayout.
			comp = UIU.garishBorder((JComponent) comp, debugColor);
		}
		super.addImpl(comp, constraints, index);
	}

	/**
	 * Paints this drawable and its components.
	 *
	 * @param g the <code>Graphics</code> context in which to paint
	 * @see Component#update(Graphics)
	 */
	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		if ((thisLayout != null) && (debugColor != null)) {
		}
		return;
	}

	/**
	 * A simple way to pass around knowledge about positioning in a {@link GridBagLayout},
	 * with optional per-column hooks that adjust the constraints.
	 */
	public class Builder {
		private final GridBagConstraints _con;
		private final Consumer<GridBagConstraints>[] _hooks;

		/**
		 * Only created via {@link GBJPanel#buildByColumn} and {@link #tweak}
		 * @param con .
		 * @param hooks .
		 */
		private Builder(final GridBagConstraints con, final Consumer<GridBagConstraints>[] hooks) {
			super();
			_con = con;
			_hooks = hooks;
		}

		/**
		 * Fully raw access to the constraints underpinning this position tracker
		 * @return .
		 */
		public final GridBagConstraints constraints() {
			return _con;
		}

		/**
		 * Place a component according to (and optionally altering) the {@link GridBagLayout} position.
		 * @param column .
		 * @param comp .
		 */
		public JComponent place(final int column, final JComponent comp) {
			_con.gridx = column;
			// in order to lay-down the component we may have a "modifier hook" to call...
			GridBagConstraints constraint = _con;
			// Columns beyond the hook array, or with no hook, use the shared constraints directly,
			// so direct changes made through constraints() carry over to later placements.
			if ((column < _hooks.length) && (_hooks[column] != null)) {
				// Hooks work on a clone so a column's tweaks do not leak into other columns.
				constraint = (GridBagConstraints) _con.clone();
				_hooks[column].accept(constraint);

			}
			GBJPanel.this.add(comp, constraint);

			return comp;
		}

		/**
		 * Add a {@link Consumer}, operating on the grid bag constraints, for the given <code>column</code>.
		 * <p>
		 * Each additional consumer for the same column is "andThen'ed" after the existing ones.
		 * </p><p>
		 * The <code>consumer</code> operates on a <i>copy</i> of the {@link #_con}, not <code>_con</code> itself.
		 * </p>
		 * @param column .
		 * @param consumer .
		 */
		@SafeVarargs
		public final Builder tweak(final int column, final Consumer<GridBagConstraints> ... consumer) {

			// The hook array grows to fit the column: tweaking column 5 with 2 hooks gives an
			// array of 6, the new slots null.
			final Consumer<GridBagConstraints>[] hooks = Arrays.copyOf(_hooks, Math.max(_hooks.length, column + 1));

			Consumer<GridBagConstraints> hook = null;
			if (column < _hooks.length) {
				hook = _hooks[column];
			}

			// start from a no-op hook if there is none yet
			if (hook == null) {
				hook = (con) -> {};
			}

			for (final Consumer<GridBagConstraints> tweaker : consumer) {
				hook = hook.andThen(tweaker);
			}

			hooks[column] = hook;

			// The original Builder is left unchanged; the returned one has its own copies of the
			// constraints and the hook array.
			return new Builder((GridBagConstraints) _con.clone(), hooks);
		}
	}

	/**
	 * Creates a new {@link Builder}, set to operate on {@link GridBagLayout}.
	 * @throws IllegalStateException if the current {@link #getLayout() layout} is <i>not</i> {@link GridBagLayout}.
	 */
	@SafeVarargs
	public final Builder buildByColumn(final Consumer<GridBagConstraints> ... queue) throws IllegalStateException {
		if (thisLayout == null) {
			throw new IllegalStateException("This panel no longer uses "+GridBagLayout.class.getSimpleName()+".");
		}
		// The varargs array becomes the per-column hooks: entry i applies to column i.
		return new Builder(new GridBagConstraints(), queue);
	}
}
