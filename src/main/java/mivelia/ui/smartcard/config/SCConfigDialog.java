/*
 * Shows the configured smart card libraries in a table and lets the user add, remove and save
 * entries through four buttons, each routed to actionPerformed by its action command. The table
 * model and the smartCard field both come from SmartCard.getSmartCard(). Edits go through
 * smartCard, and the table is then told to reload with fireTableDataChanged. Adding opens a modal
 * SCNewConfigDialog and reads its values only after it closes with an OK result.
 */
package mivelia.ui.smartcard.config;

import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumnModel;

/**
 * This class implements the dialog for viewing, adding, removing and saving
 * smart card library configurations.
 *
 */
public class SCConfigDialog extends JDialog implements ActionListener
{
	private JTable table = null;
	private SCConfigTableModel model = null;
	private JScrollPane scrollPane = null;
	
	/**
	 * Cast from the shared SmartCard instance in init, so init throws ClassCastException if that
	 * instance is another type.
	 */
	private SmartCardImpl smartCard = null;
	
	private static final String TITLE = "Smart Card Library Configuration";
	
	private static final long serialVersionUID = 5413042579974470736L;

	
	/**
	 * Constructor for SCConfigDialog. 
	 * 
	 * @param owner the parent dialog
	 * @param parent the parent Component
	 */
	public SCConfigDialog(JDialog owner, Component parent)
	{
		super(owner, TITLE, true);
		
		init(parent);
	}

	
	/**
	 * Constructor for SCConfigDialog
	 * 
	 * @param owner the parent window
	 * @param parent the parent component
	 */
	public SCConfigDialog(Window owner, Component parent)
	{
		super(owner, TITLE, ModalityType.APPLICATION_MODAL);
		init(parent);
	}
	
	
	/**
	 * Initialize the dialog.
	 * 
	 * @param parent the parent component
	 */
	private void init(Component parent)
	{
		this.smartCard = (SmartCardImpl) SmartCard.getSmartCard();
		getContentPane().setLayout(new BorderLayout());
		this.model = new SCConfigTableModel();
		this.table = new JTable(this.model);
		// Preferred widths 30, 200 and 15 act as proportions because AUTO_RESIZE_ALL_COLUMNS
		// spreads width changes over all columns; these calls need the model to report at least
		// three columns.
		TableColumnModel typeModel = table.getColumnModel();
		typeModel.getColumn(0).setPreferredWidth(30);
		typeModel.getColumn(1).setPreferredWidth(200);
		typeModel.getColumn(2).setPreferredWidth(15);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		ToolTipManager.sharedInstance().unregisterComponent(table);
		scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		Dimension rigid = new Dimension(16,0);
		Dimension vrigid = new Dimension(0,8);
		
		// Puts 8 pixels above and below the button row and 16 pixels on each side; the one-row
		// GridLayout gives the four buttons equal widths with 8-pixel gaps.
		Box buttonPanel = Box.createVerticalBox();
		JPanel buttonInnerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		buttonPanel.add(Box.createRigidArea(vrigid));
		buttonPanel.add(buttonInnerPanel);
		buttonPanel.add(Box.createRigidArea(vrigid));
		
		JPanel buttonFittingPanel = new JPanel(new GridLayout(1,0,8,0));
		buttonInnerPanel.add(Box.createRigidArea(rigid));
		buttonInnerPanel.add(buttonFittingPanel);
		buttonInnerPanel.add(Box.createRigidArea(rigid));
		
		JButton addButton = new JButton("Add");
		addButton.setActionCommand("add");
		addButton.addActionListener(this);
		buttonFittingPanel.add(addButton);
		JButton deleteButton = new JButton("Remove");
		deleteButton.setActionCommand("remove");
		deleteButton.addActionListener(this);
		buttonFittingPanel.add(deleteButton);
		JButton saveButton = new JButton("Save");
		saveButton.setActionCommand("save");
		saveButton.addActionListener(this);
		buttonFittingPanel.add(saveButton);
		JButton closeButton = new JButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		buttonFittingPanel.add(closeButton);
		
		getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
		setSize(600, 300);
		setLocationRelativeTo(parent);
	}

	
	/** 
	 * This method handles the processing of the button actions contained within
	 * the dialog.
	 * 
	 * @param evt the ActionEvent
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getActionCommand().equals("close"))
		{
			this.setVisible(false);
			return;
		}
		else if (evt.getActionCommand().equals("add"))
		{
			// The constructor shows the dialog modally and returns only once it is hidden; any
			// result but OK_OPTION, including -1 from closing the window, adds nothing.
			SCNewConfigDialog dialog = new SCNewConfigDialog(this);
			if (dialog.getResult() == JOptionPane.OK_OPTION)
			{
				this.smartCard.addSmartCardLib(dialog.getProviderName(), dialog.getLibraryPath(), dialog.getOsName());
				this.model.fireTableDataChanged();
				this.repaint();
			}
			return;
		}
		else if (evt.getActionCommand().equals("remove"))
		{
			// Rows are sorted and handled from highest to lowest, so if each removal shrinks the
			// list the model reads, rows still to be handled keep their indices; with rows 1 and 3
			// selected, row 3 goes first. Column 0's provider name identifies each library.
			int selected[] = this.table.getSelectedRows();
			Arrays.sort(selected);
			for (int index = selected.length - 1; index >= 0; --index)
			{
				String provider = (String) model.getValueAt(selected[index], 0);
				this.smartCard.removeSmartCardLib(provider);
			}
			this.model.fireTableDataChanged();
			this.repaint();
			return;
		}
		else if (evt.getActionCommand().equals("save"))
		{
			// A false return only shows the failure message; the dialog stays open either way.
			if (SmartCard.getSmartCard().saveConfig())
			{
				JOptionPane.showMessageDialog(this, "Configuration saved successfully.");
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Unable to save configuration.");
			}
			return;
		}
	}
}
