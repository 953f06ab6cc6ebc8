package mivelia.io.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Content of the {@code <smartCards>} element: the configured PKCS#11 libraries, in file order.
 * It has no root element annotation of its own; the root is declared by
 * {@link ObjectFactory#createSmartCards(SmartCardLibraries)}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "smartCards", propOrder = { "library" })
public class SmartCardLibraries {

	// Each entry is a repeated <library> element directly under <smartCards>, with no wrapper
	// element around the list.
	@XmlElement(name = "library")
	protected List<SmartCardLibrary> library;

	/**
	 * The live list of libraries; changes to it are what gets saved.
	 * @return the list, never null
	 */
	public List<SmartCardLibrary> getLibrary() {
		// The list is made on first use, so a document without any library element still gives an
		// empty list, never null.
		if (library == null) {
			library = new ArrayList<>();
		}
		return library;
	}

	public void add(SmartCardLibrary lib) {
		getLibrary().add(lib);
	}

	public void remove(SmartCardLibrary lib) {
		// SmartCardLibrary does not override equals, so this removes only that exact instance, and
		// only its first occurrence.
		getLibrary().remove(lib);
	}
}
