package mivelia.ui.keychain;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @class WizardXmlHandler
 * A fairly trivial example of a Sax XML Handler.  This class actually creates the
 * tree model for the keychain tree, rather than parsing individual objects.
 */

public class WizardXmlHandler extends DefaultHandler {

	// Store which elements are open at the current time.
	// This will allow for nested objects.
	private ArrayDeque<KeychainTreeNode> objectStack = new ArrayDeque<KeychainTreeNode>();

	// The final tree model which will serve as output for this process.
	private KeychainTreeModel treeModel = null;

	public WizardXmlHandler() {

	}

	// Begin to parse and element in the XML file.
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{

		// Stays null for a certificate element, so nothing is pushed and the matching end tag
		// leaves the stack untouched.
		KeychainNodeObject obj	= null;

		// If there are no elements on the stack, then start a new tree.
		if( objectStack.size() == 0 && treeModel == null )
		{
			// The first element of the document, whatever its name, becomes the root group named
			// after its tag; no attributes are read from it.
			obj = new KeychainGroup(qName, true);
		}
		else if( qName.equalsIgnoreCase("group") )
		{
			// getIndex returns -1 for a missing attribute and getValue(-1) returns null, so an
			// absent name reaches the constructor as null.
			obj = new KeychainGroup( atts.getValue( atts.getIndex("name") ), false );
		}
		else if( qName.equalsIgnoreCase("person") )
		{
			obj = new KeychainPerson( atts.getValue( atts.getIndex("name") ), atts.getValue( atts.getIndex("org") ), atts.getValue( atts.getIndex("phone") ), atts.getValue( atts.getIndex("email") ));
		}
		else if( qName.equalsIgnoreCase("website") )
		{
			obj = new KeychainWebsite(  atts.getValue( atts.getIndex("name") ), atts.getValue( atts.getIndex("url") ));
		}
		else if( qName.equalsIgnoreCase("network") )
		{
			obj = new KeychainNetwork( atts.getValue( atts.getIndex("name")) );
		}
		else if( qName.equalsIgnoreCase("computer") )
		{
			obj = new KeychainComputer( atts.getValue( atts.getIndex("name")) );
		}
		else if( qName.equalsIgnoreCase("username") )
		{
			obj = new KeychainUsername();
		}
		else if( qName.equalsIgnoreCase("certificate") )
		{
		}
		else if( qName.equalsIgnoreCase("passphrase") )
		{
			obj = new KeychainPassphrase();
		}
		else
		{
			// Any tag not listed here stops the parse, except as the document's first element.
			throw new SAXException("Unknown node type: " + qName);
		}

		if( obj != null )
		{
			KeychainTreeNode newNode = new KeychainTreeNode( obj );
			// If there isn't a tree created yet, then name this object as the root of the tree.
			// Otherwise, add the current node to it's parent.
			if( treeModel == null )
			{
				treeModel = new KeychainTreeModel( newNode );
				objectStack.addFirst( newNode );
			}
			else
			{
				// Every non-root element nests under the innermost open node, so children end up
				// in document order under their parent.
				objectStack.peekFirst().add( newNode );
				objectStack.addFirst( newNode );
			}
		}
	}

	// When we encounter an end element marker, we close the current top of the tree
	// if its node type matches the closing tag.  Any unrecognized tag closes the root
	// group, which must then be the last open element.
	public void endElement(String namespaceURI, String localName, String nodeName)
			throws SAXException {

			// Throws if an end tag arrives after the root has been popped, since the stack is then
			// empty.
			KeychainNodeObject obj = (KeychainNodeObject) objectStack.peekFirst().getUserObject();

			// A node is popped only when the closing tag matches its type; a mismatched end tag
			// leaves the stack as it was instead of failing.
			if( nodeName.equalsIgnoreCase("group") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.GROUP )
					objectStack.removeFirst();
			}
			else if( nodeName.equalsIgnoreCase("person") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.PERSON )
					objectStack.removeFirst();
			}
			else if( nodeName.equalsIgnoreCase("website") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.WEBSITE )
					objectStack.removeFirst();
			}
			else if( nodeName.equalsIgnoreCase("network") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.NETWORK )
					objectStack.removeFirst();
			}
			else if( nodeName.equalsIgnoreCase("computer") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.COMPUTER )
					objectStack.removeFirst();
			}
			else if( nodeName.equalsIgnoreCase("username") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.USERNAME )
					objectStack.removeFirst();
			}
			else if( nodeName.equalsIgnoreCase("certificate") )
			{
			}
			else if( nodeName.equalsIgnoreCase("passphrase") )
			{
				if( obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE )
					objectStack.removeFirst();
			}
			else
			{
				// The root's tag is not in the list above, so its end tag lands here; once the
				// root is popped the stack must be empty.
				if( obj.getNodeType() == KeychainNodeObject.NodeType.GROUP )
				{
					objectStack.removeFirst();
					if( objectStack.size() != 0 )
						throw new SAXException("Unmatched nodes found.");
				}
			}

	}

	// For now all we handle are the character values of username and passphrase elements.
	public void characters(char[] ch, int start, int length)
			throws SAXException {
			// Whitespace between tags also arrives here and is ignored unless the innermost open
			// node is a username or passphrase.
			KeychainNodeObject obj = (KeychainNodeObject) objectStack.peekFirst().getUserObject();

			// A parser may split one text run over several calls (at entity references, for
			// instance), so each call appends to the stored value.
			if( obj.getNodeType() == KeychainNodeObject.NodeType.USERNAME )
			{
				String was = ((KeychainUsername)obj).getUsername();
				((KeychainUsername)obj).setUsername( (was == null ? "" : was) + new String( ch, start, length ) );
			}
			else if( obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE )
			{
				String was = ((KeychainPassphrase)obj).getPassphrase();
				((KeychainPassphrase)obj).setPassphrase( (was == null ? "" : was) + new String( ch, start, length ) );
			}
	}

	// Here is where we actually return the parsed XML file.
	public KeychainTreeModel getTreeModel() {
		// Null until the first element has been parsed.
		return treeModel;
	}
	
}
