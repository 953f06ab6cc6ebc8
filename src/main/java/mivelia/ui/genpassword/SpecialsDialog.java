/*
 * Builds a grid of checkboxes, one per character in PasswordGenerator.ALL_SPECIALS and checked
 * unless that character is in the excluded collection, followed by a start-with-special checkbox
 * and a Toggle All button. getExclusionChoices rebuilds currentlyExcluded from the unchecked
 * boxes, and itemStateChanged then keeps that same set in step with each later checkbox change.
 * Toggle All and restoreDefaults set the field to null, which stops that syncing until
 * getExclusionChoices is called again. Each checkbox label is also the key that maps back to its
 * character, with "space" standing for ' '.
 */
package mivelia.ui.genpassword;

import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class SpecialsDialog extends GenPasswordPanel.SecondaryConfigDialog implements ItemListener
{
	private ArrayList<JCheckBox> boxes = null;
	private JCheckBox startSpecialCheckbox = null;
	/**
	 * This starts false, so the first Toggle All press turns everything on, even when every box is
	 * already checked.
	 */
	private boolean turnedAllOn = false;
	private boolean madeChanges = false;
	
	private Collection<Character> currentlyExcluded = null;

	public SpecialsDialog(Window ownerRef, final Collection<Character> excludedChars, final boolean canStartSpecial)
	{
		super(ownerRef, "Special Character Options");

		int column = 0;
		int row = 1;

		boxes = new ArrayList<JCheckBox>(PasswordGenerator.ALL_SPECIALS.length);

		// Checkboxes fill eight columns (0 to 7) before wrapping. Only the first row gets a
		// 10-pixel top inset, and only the first column gets no left inset.
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 1;
		for(Character special: PasswordGenerator.ALL_SPECIALS)
		{
			constraints.gridx = column;
			constraints.gridy = row;

			int top = 10;
			int left = 10;
			if(row != 1)
				top = 0;
			if(column == 0)
				left = 0;

			constraints.insets = new Insets(top, left, 0, 0);

			String name = (special.charValue() == ' ' ? "space" : special.toString());
			JCheckBox newBox = new JCheckBox(name, !excludedChars.contains(special));
			boxes.add(newBox);
			// The listener is added after the box is built with its starting state, so that
			// initial state does not count as a user change.
			newBox.addItemListener(this);
			grid.setConstraints(newBox, constraints);
			mainPanel.add(newBox);

			column++;
			if(column > 7)
			{
				column = 0;
				row++;
			}
		}

		// With ten specials, the loop ends at column 2, row 2, so this checkbox goes on row 3.
		// With sixteen, it ends at column 0, row 3, which is already a free row.
		constraints.gridy = (column == 0 ? row : row + 1);
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = new Insets(0, 0, 0, 0);
		// This checkbox has no item listener, so changing only this option leaves userMadeChanges
		// false.
		startSpecialCheckbox = new JCheckBox("Allow passphrase to start with a special character", canStartSpecial);
		grid.setConstraints(startSpecialCheckbox, constraints);
		mainPanel.add(startSpecialCheckbox);

		constraints.gridy += 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		JButton toggleAllButton = new JButton("Toggle All");
		toggleAllButton.setActionCommand("toggleall");
		toggleAllButton.addActionListener(this);
		grid.setConstraints(toggleAllButton, constraints);
		mainPanel.add(toggleAllButton);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(!e.getActionCommand().equals("toggleall"))
		{
			super.actionPerformed(e);
			return;
		}

		// Clearing the set first makes the item events fired by the setSelected calls below return
		// early.
		currentlyExcluded = null;
		turnedAllOn = !turnedAllOn;
		startSpecialCheckbox.setSelected(turnedAllOn);
		for(JCheckBox current: boxes)
		{
			current.setSelected(turnedAllOn);
		}
	}

	@Override
	protected void restoreDefaults()
	{
		currentlyExcluded = null;
		
		Collection<Character> defExcluded = PassGenSettings.getDefaultExclusionList();
		for(JCheckBox current: boxes)
		{
			String pretty = current.getText();
			// Selection changes here still fire itemStateChanged, so madeChanges becomes true
			// whenever a box actually flips. The start-special checkbox is left as it is.
			current.setSelected(!defExcluded.contains((pretty.equals("space") ? ' ' : pretty.charAt(0))));
		}
	}

	@Override
	public SpecialsDialog display()
	{
		return (SpecialsDialog) super.display();
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		madeChanges = true;
		
		if(currentlyExcluded == null)
			return;
		
		String pretty = ((JCheckBox)(e.getItemSelectable())).getText();
		Character special = (pretty.equals("space") ? ' ' : pretty.charAt(0));
		
		if(e.getStateChange() == ItemEvent.SELECTED)
			currentlyExcluded.remove(special);
		else
			currentlyExcluded.add(special);
	}
	
	/**
	 * The returned set is the same object that itemStateChanged keeps editing, so a caller holding
	 * it sees later checkbox changes until Toggle All or restoreDefaults detaches it.
	 */
	public Collection<Character> getExclusionChoices()
	{
		currentlyExcluded = new HashSet<Character>();
		for(JCheckBox current: boxes)
		{
			if(current.isSelected())
				continue;
			
			String pretty = current.getText();
			Character special = (pretty.equals("space") ? ' ' : pretty.charAt(0));
			currentlyExcluded.add(special);
		}
		
		return currentlyExcluded;
	}
	
	public boolean userMadeChanges()
	{
		return madeChanges;
	}

	public boolean mayStartWithSpecial()
	{
		return startSpecialCheckbox.isSelected();
	}
}
