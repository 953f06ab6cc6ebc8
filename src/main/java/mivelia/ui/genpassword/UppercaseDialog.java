/*
 * Presents checkboxes for the uppercase letters I, O and Q, each preset from a constructor
 * argument, and reports through isIUsed, isOUsed and isQUsed whether each letter may still be
 * used. The three boxes form one centred row in grid row 1 of the inherited layout.
 * restoreDefaults reselects all three.
 */
package mivelia.ui.genpassword;

import java.awt.Insets;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JCheckBox;

public class UppercaseDialog extends GenPasswordPanel.SecondaryConfigDialog
{
	private JCheckBox useICheckbox = null;
	private JCheckBox useOCheckbox = null;
	private JCheckBox useQCheckbox = null;

	public UppercaseDialog(Window ownerRef, final boolean include_I, final boolean include_O, final boolean include_Q)
	{
		super(ownerRef, "Uppercase Character Options");
		
		// The glue on both sides keeps the letters centred when the dialog is wider than the row.
		// The two 30-pixel struts separate them evenly.
		Box ucaseBox = Box.createHorizontalBox();
		ucaseBox.add(Box.createHorizontalGlue());
		useICheckbox = new JCheckBox("I",include_I);
		ucaseBox.add(useICheckbox);
		ucaseBox.add(Box.createHorizontalStrut(30));
		useOCheckbox = new JCheckBox("O", include_O);
		ucaseBox.add(useOCheckbox);
		ucaseBox.add(Box.createHorizontalStrut(30));
		useQCheckbox = new JCheckBox("Q", include_Q);
		ucaseBox.add(useQCheckbox);
		ucaseBox.add(Box.createHorizontalGlue());
		
		constraints.gridy = 1;
		constraints.insets = new Insets(10,0,0,0);
		grid.setConstraints(ucaseBox,constraints);
		mainPanel.add(ucaseBox);	
	}
	
	public boolean isIUsed()
	{
		return useICheckbox.isSelected();
	}
	
	public boolean isOUsed()
	{
		return useOCheckbox.isSelected();
	}
	
	public boolean isQUsed()
	{
		return useQCheckbox.isSelected();
	}
	
	/* Support methods */
	
	@Override
	protected void restoreDefaults()
	{
		useICheckbox.setSelected(true);
		useOCheckbox.setSelected(true);
		useQCheckbox.setSelected(true);
	}
	
	/**
	 * The override only narrows the return type so callers can chain the accessors. The cast works
	 * only if the inherited display() returns this dialog.
	 */
	@Override
	public UppercaseDialog display()
	{
		return (UppercaseDialog) super.display();
	}
}
