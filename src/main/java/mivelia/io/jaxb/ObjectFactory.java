package mivelia.io.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory for the smart card library configuration types; it also declares the root element
 * {@code <smartCards>}, so unmarshalling a configuration yields a {@link JAXBElement} holding a
 * {@link SmartCardLibraries}.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * The empty namespace URI matches namespace = "" on createSmartCards, so the root element is
	 * unqualified when written.
	 */
	private static final QName SMART_CARDS_QNAME = new QName("", "smartCards");

	public ObjectFactory() {
	}

	public SmartCardLibrary createSmartCardLibrary() {
		return new SmartCardLibrary();
	}

	/**
	 * Wraps a set of libraries as the {@code <smartCards>} root element, ready to marshal.
	 */
	@XmlElementDecl(namespace = "", name = "smartCards")
	public JAXBElement<SmartCardLibraries> createSmartCards(SmartCardLibraries value) {
		// A null scope declares the element as global, like the default of @XmlElementDecl.
		return new JAXBElement<>(SMART_CARDS_QNAME, SmartCardLibraries.class, null, value);
	}
}
