package mivelia.io.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One {@code <library name=".." path=".." os=".."/>} entry: a PKCS#11 library file and the OS
 * family (as named by DesktopProvider.osFamily()) it is meant for.  The fields double as the
 * columns of the configuration table, in the order name, path, OS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "library")
public class SmartCardLibrary {

	/**
	 * The order here must match the case numbers in getValue and setValue; a new field needs a
	 * title here and a case in both.
	 */
	private static final String[] COLUMN_NAMES = { "Name", "Library Path", "OS" };

	/**
	 * required only shapes a generated schema; unmarshalling without schema validation leaves a
	 * missing attribute's field null.
	 */
	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlAttribute(name = "path", required = true)
	protected String path;

	@XmlAttribute(name = "os", required = true)
	protected String os;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String value) {
		this.os = value;
	}

	/** @return how many fields a library has, one table column each */
	public static int getNumFields() {
		return COLUMN_NAMES.length;
	}

	/**
	 * @param column 0 for the name, 1 for the path, 2 for the OS
	 * @return the column's title
	 */
	public static String getColumnName(int column) {
		// A column outside 0 to 2 throws ArrayIndexOutOfBoundsException, a kind of the
		// IndexOutOfBoundsException that getValue and setValue throw.
		return COLUMN_NAMES[column];
	}

	/**
	 * @param column 0 for the name, 1 for the path, 2 for the OS
	 * @return that field's value
	 */
	public String getValue(int column) {
		switch (column) {
		case 0:
			return name;
		case 1:
			return path;
		case 2:
			return os;
		default:
			throw new IndexOutOfBoundsException("no library field " + column);
		}
	}

	/**
	 * @param column 0 for the name, 1 for the path, 2 for the OS
	 * @param value the field's new value
	 */
	public void setValue(int column, String value) {
		switch (column) {
		case 0:
			name = value;
			break;
		case 1:
			path = value;
			break;
		case 2:
			os = value;
			break;
		default:
			throw new IndexOutOfBoundsException("no library field " + column);
		}
	}
}
