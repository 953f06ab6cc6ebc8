/*
 * Shows one checkbox each for the digits 0, 1 and 6, preset from the caller's current choices, and
 * exposes whether each is still selected. The row is centred in grid row 1 of the inherited
 * layout. restoreDefaults turns all three back on.
 */
package mivelia.ui.genpassword;

import java.awt.Insets;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JCheckBox;

public class NumberDialog extends GenPasswordPanel.SecondaryConfigDialog
{
	private JCheckBox use0Checkbox = null;
	private JCheckBox use1Checkbox = null;
	private JCheckBox use6Checkbox = null;

	public NumberDialog(Window ownerRef, final boolean include_0, final boolean include_1, final boolean include_6)
	{
		super(ownerRef, "Numeral Options");

		// Horizontal glue at both ends centres the digits, and the 30-pixel struts give each
		// checkbox equal spacing.
		Box digBox = Box.createHorizontalBox();
		digBox.add(Box.createHorizontalGlue());
		use0Checkbox = new JCheckBox("0", include_0);
		digBox.add(use0Checkbox);
		digBox.add(Box.createHorizontalStrut(30));
		use1Checkbox = new JCheckBox("1", include_1);
		digBox.add(use1Checkbox);
		digBox.add(Box.createHorizontalStrut(30));
		use6Checkbox = new JCheckBox("6", include_6);
		digBox.add(use6Checkbox);
		digBox.add(Box.createHorizontalGlue());

		// Row 1 and a 10-pixel top inset place the digit row in the inherited grid.
		constraints.gridy = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		grid.setConstraints(digBox, constraints);
		mainPanel.add(digBox);
	}

	public boolean is0Used()
	{
		return use0Checkbox.isSelected();
	}

	public boolean is1Used()
	{
		return use1Checkbox.isSelected();
	}

	public boolean is6Used()
	{
		return use6Checkbox.isSelected();
	}

	/* Support methods */

	@Override
	protected void restoreDefaults()
	{
		use0Checkbox.setSelected(true);
		use1Checkbox.setSelected(true);
		use6Checkbox.setSelected(true);
	}

	/**
	 * The covariant return lets callers read is0Used and the other accessors without casting. The
	 * cast holds only when super.display() returns this instance.
	 */
	@Override
	public NumberDialog display()
	{
		return (NumberDialog) super.display();
	}
}
