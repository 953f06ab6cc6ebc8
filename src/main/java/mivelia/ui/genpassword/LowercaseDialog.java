/*
 * Shows two checkboxes for the lowercase letters l and o, each preset from the caller's current
 * choice, so the caller can read back through isLUsed and isOUsed whether each letter is still
 * allowed. The row sits in grid row 1 of the inherited mainPanel layout.
 */
package mivelia.ui.genpassword;

import java.awt.Insets;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JCheckBox;

public class LowercaseDialog extends GenPasswordPanel.SecondaryConfigDialog
{
	private JCheckBox useOCheckbox = null;
	private JCheckBox useLCheckbox = null;

	public LowercaseDialog(Window ownerRef, final boolean include_o, final boolean include_l)
	{
		super(ownerRef, "Lowercase Character Options");

		// Glue at both ends centres the pair in the row, and the 30-pixel strut keeps the two
		// boxes apart.
		Box lcaseBox = Box.createHorizontalBox();
		lcaseBox.add(Box.createHorizontalGlue());
		useLCheckbox = new JCheckBox("l", include_l);
		lcaseBox.add(useLCheckbox);
		lcaseBox.add(Box.createHorizontalStrut(30));
		useOCheckbox = new JCheckBox("o", include_o);
		lcaseBox.add(useOCheckbox);
		lcaseBox.add(Box.createHorizontalGlue());

		constraints.gridy = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		grid.setConstraints(lcaseBox, constraints);
		mainPanel.add(lcaseBox);
	}

	public boolean isOUsed()
	{
		return useOCheckbox.isSelected();
	}

	public boolean isLUsed()
	{
		return useLCheckbox.isSelected();
	}

	/* Support methods */

	@Override
	protected void restoreDefaults()
	{
		// Defaults allow both letters, whatever values were passed to the constructor.
		useOCheckbox.setSelected(true);
		useLCheckbox.setSelected(true);
	}

	/**
	 * Narrowing the return type lets callers chain straight into isOUsed and isLUsed. The cast
	 * succeeds only if the inherited display() returns this same object.
	 */
	@Override
	public LowercaseDialog display()
	{
		return (LowercaseDialog) super.display();
	}
}
