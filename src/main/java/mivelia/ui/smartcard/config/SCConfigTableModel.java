package mivelia.ui.smartcard.config;

import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This class implements the TableModel for the smart card library configuration
 * table.
 *
 */
public class SCConfigTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -5901674584565664802L;
	private List<SmartCardLibrary> libraries = null;
	
	
	/**
	 * Constructor for SCConfigTableModel
	 */
	public SCConfigTableModel()
	{
		super();
		// The cast requires the shared smart card instance to be a SmartCardImpl. When no
		// libraries are configured, the table is backed by an empty list, so it shows zero rows
		// instead of failing.
		SmartCardLibraries libs = ((SmartCardImpl) SmartCard.getSmartCard()).getSmartCardLibs();
		if (libs != null)
		{
			// The model keeps the list returned here and does not copy it, so what it shows
			// follows that list.
			this.libraries = libs.getLibrary();
		}
		else
		{
			this.libraries = new ArrayList<SmartCardLibrary>(0);
		}
	}
	
	
	/**
	 * Returns the number of rows
	 * 
	 * @return the number of rows
	 */
	@Override
	public int getRowCount()
	{
		return this.libraries.size();
	}
	
	
	/**
	 * Returns the number of columns
	 * 
	 * @return the number of columns
	 */
	@Override
	public int getColumnCount()
	{
		// The column count and names come from SmartCardLibrary, so the table layout follows its
		// fields.
		return SmartCardLibrary.getNumFields();
	}
	
	
	/**
	 * Returns the value at the specified row and column.
	 * 
	 * @param rowIndex the row number
	 * @param columnIndex the column number
	 * @return the value
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// A row past the end of the list, or a null entry, yields an empty cell instead of an
		// exception.
		if (rowIndex < this.libraries.size())
		{
			SmartCardLibrary lib = this.libraries.get(rowIndex);
			if (lib != null)
			{
				return lib.getValue(columnIndex);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns true if the cell is editable.
	 * 
	 * @param rowIndex the row number
	 * @param columnIndex the column number
	 * @return true if the cell is editable, false otherwise
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// No cell is editable, so the table never calls setValueAt from user edits.
		return false;
	}
	
	
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		// Unlike getValueAt, this method does not bound-check the row, so an out-of-range row
		// throws. The value must be a String.
		SmartCardLibrary lib = this.libraries.get(row);
		if (lib != null)
		{
			lib.setValue(column, (String) value);
		}
	}
	
	
	@Override
	public String getColumnName(int column)
	{
		return SmartCardLibrary.getColumnName(column);
	}
}
