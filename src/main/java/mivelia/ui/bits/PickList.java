package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Two tables side by side with buttons moving the selected rows from one to the other, and
 * buttons moving rows up and down within the right table, whose order is the user's.  Each side
 * keeps between its minimum and maximum number of rows: a move that would break either bound is
 * not made.  Whole rows move, so both models should have the same columns.
 */
public class PickList extends JPanel {

	private static final long serialVersionUID = 4306517750921384926L;

	private final JTable left, right;
	private final int leftMin, leftMax, rightMin, rightMax;
	private final JButton toRight = new JButton(">"), toLeft = new JButton("<");
	private final JButton up = new JButton("Up"), down = new JButton("Down");

	/**
	 * The bounds are checked only when rows are moved; rows already in the models or added with
	 * addThing are not checked against them.
	 */
	public PickList(String leftTitle, DefaultTableModel leftModel, int leftMin, int leftMax,
	                String rightTitle, DefaultTableModel rightModel, int rightMin, int rightMax) {
		super(new GridBagLayout());
		this.leftMin = leftMin;
		this.leftMax = leftMax;
		this.rightMin = rightMin;
		this.rightMax = rightMax;
		left = newTable(leftModel);
		right = newTable(rightModel);

		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 5, 2, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		add(UIU.newHTMLLabel(leftTitle), gbc);
		gbc.gridx = 2;
		add(UIU.newHTMLLabel(rightTitle), gbc);

		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.5;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		add(scrolled(left), gbc);
		gbc.gridx = 2;
		add(scrolled(right), gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridx = 1;
		add(buttonColumn(toRight, toLeft), gbc);
		gbc.gridx = 3;
		add(buttonColumn(up, down), gbc);

		toRight.setToolTipText("Move the selected entries to the right");
		toLeft.setToolTipText("Move the selected entries to the left");
		up.setToolTipText("Move the selected entries up");
		down.setToolTipText("Move the selected entries down");
		// A move to the right can only break the left minimum or the right maximum, and a move to
		// the left the reverse.
		toRight.addActionListener(e -> move(left, right, leftMin, rightMax));
		toLeft.addActionListener(e -> move(right, left, rightMin, leftMax));
		up.addActionListener(e -> shift(-1));
		down.addActionListener(e -> shift(1));
		// Button states depend on both selections, so a change to either one updates all four
		// buttons.
		left.getSelectionModel().addListSelectionListener(e -> updateButtons());
		right.getSelectionModel().addListSelectionListener(e -> updateButtons());
		updateButtons();
	}

	/** @return the table on the left */
	public JTable left() {
		return left;
	}

	/** @return the table on the right, in the user's order */
	public JTable right() {
		return right;
	}

	/**
	 * Adds a one-column row holding the thing, at the end of one side.
	 * @param thing the value
	 * @param onRight true for the right table, false for the left
	 */
	public void addThing(Object thing, boolean onRight) {
		((DefaultTableModel) (onRight ? right : left).getModel()).addRow(new Object[] { thing });
		updateButtons();
	}

	private static JTable newTable(DefaultTableModel model) {
		final JTable table = new JTable(model) {
			private static final long serialVersionUID = -2190657341170921453L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// No cell can be edited, so a double click selects instead of starting an edit.
				return false;
			}
		};
		// With no header, the titles come only from the labels above the tables.
		table.setTableHeader(null);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setFillsViewportHeight(true);
		return table;
	}

	private static JScrollPane scrolled(JTable table) {
		final JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(160, 150));
		return pane;
	}

	private static JPanel buttonColumn(JButton first, JButton second) {
		final JPanel column = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 0, 3, 0);
		column.add(first, gbc);
		column.add(second, gbc);
		return column;
	}

	/** Selected rows of a table as model indexes, in ascending order. */
	private static int[] selectedModelRows(JTable table) {
		// View rows are turned into model rows in case a sorter reorders the view; the ascending
		// order lets move remove from the end.
		final int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; ++i)
			rows[i] = table.convertRowIndexToModel(rows[i]);
		Arrays.sort(rows);
		return rows;
	}

	private boolean canMove(JTable from, JTable to, int fromMin, int toMax) {
		// For example, with 5 rows, a minimum of 3 and 3 rows selected, 2 would remain, so nothing
		// can move.
		final int n = from.getSelectedRowCount();
		return n > 0 && from.getModel().getRowCount() - n >= fromMin
			&& to.getModel().getRowCount() + n <= toMax;
	}

	/** Moves the selected rows to the end of the other table, and selects them there. */
	private void move(JTable from, JTable to, int fromMin, int toMax) {
		if (!canMove(from, to, fromMin, toMax))
			return;
		final DefaultTableModel src = (DefaultTableModel) from.getModel();
		final DefaultTableModel dst = (DefaultTableModel) to.getModel();
		final int[] rows = selectedModelRows(from);
		final int first = dst.getRowCount();
		for (int row : rows)
			dst.addRow(new Vector<Object>((Vector<?>) src.getDataVector().get(row)));
		// Removing from the highest index down keeps the lower indexes valid: with rows 1 and 3,
		// removing 1 first would shift 3 to 2.
		for (int i = rows.length - 1; i >= 0; --i)
			src.removeRow(rows[i]);
		to.clearSelection();
		// The moved rows are the last ones in the model; each is turned into a view index before
		// it is selected.
		for (int row = first; row < dst.getRowCount(); ++row) {
			final int view = to.convertRowIndexToView(row);
			to.addRowSelectionInterval(view, view);
		}
		updateButtons();
	}

	/** Moves the selected rows of the right table one place up (-1) or down (+1). */
	private void shift(int step) {
		final DefaultTableModel model = (DefaultTableModel) right.getModel();
		final int[] rows = right.getSelectedRows();
		Arrays.sort(rows);
		// Nothing moves when the first selected row is at the top (up) or the last is at the
		// bottom (down), so selected rows keep their gaps.
		if (rows.length == 0 || (step < 0 ? rows[0] == 0 : rows[rows.length - 1] == model.getRowCount() - 1))
			return;
		// Rows are moved in the order that keeps a moved row from jumping over its selected neighbour.
		for (int i = 0; i < rows.length; ++i) {
			// For example, up with rows 2 and 3 moves 2 to 1, then 3 to 2; going down, the lowest
			// row moves first.
			final int row = rows[step < 0 ? i : rows.length - 1 - i];
			model.moveRow(row, row, row + step);
		}
		right.clearSelection();
		// Every row moved by exactly one place, so the same rows are selected again at their new
		// places.
		for (int row : rows)
			right.addRowSelectionInterval(row + step, row + step);
		updateButtons();
	}

	private void updateButtons() {
		toRight.setEnabled(canMove(left, right, leftMin, rightMax));
		toLeft.setEnabled(canMove(right, left, rightMin, leftMax));
		final int[] rows = right.getSelectedRows();
		Arrays.sort(rows);
		final int n = right.getRowCount();
		up.setEnabled(rows.length > 0 && rows[0] > 0);
		down.setEnabled(rows.length > 0 && rows[rows.length - 1] < n - 1);
	}
}
