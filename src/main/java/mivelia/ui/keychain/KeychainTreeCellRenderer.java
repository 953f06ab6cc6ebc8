/*
 * Tree cell renderer that lets the default Swing renderer set the label text and selection
 * colours, then swaps in an icon per keychain node type. The eight icons are loaded once in the
 * constructor and reused for every cell painted. Only person nodes get a tooltip, built from the
 * name plus whichever of organization, phone and email are non-null.
 */
package mivelia.ui.keychain;

import mivelia.ui.UIU;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Controller for displaying keychain nodes within the tree.
 */
public class KeychainTreeCellRenderer extends DefaultTreeCellRenderer
{
	private ImageIcon groupIcon = null;
	private ImageIcon personIcon = null;
	private ImageIcon passphraseIcon = null;
	private ImageIcon certificateIcon = null;
	private ImageIcon networkIcon = null;
	private ImageIcon computerIcon = null;
	private ImageIcon websiteIcon = null;
	private ImageIcon usernameIcon = null;
	
	/**
	 * Constructor
	 */
	public KeychainTreeCellRenderer()
	{
		super();
		
		// Loaded once per renderer instance, so painting a cell never reloads images.
		groupIcon = UIU.loadImageIcon("group.png");
		personIcon = UIU.loadImageIcon("person.png");
		passphraseIcon = UIU.loadImageIcon("passphrase.png");
		certificateIcon = UIU.loadImageIcon("certificate.png");
		networkIcon = UIU.loadImageIcon("network.png");
		computerIcon = UIU.loadImageIcon("computer.png");
		websiteIcon = UIU.loadImageIcon("website.png");
		usernameIcon = UIU.loadImageIcon("username.png");
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree treeParent 	, 
												  Object descriptor	,
												  boolean selected	,
												  boolean expanded	,
												  boolean isLeaf	, 
												  int row			,
												  boolean hasFocus)
	{
		// The superclass call sets the text, colours and a leaf/open/closed icon, and the cases
		// below then replace the icon. One renderer instance draws every cell, so most cases clear
		// the tooltip to keep a person's tooltip from carrying over to the next cell drawn.
		super.getTreeCellRendererComponent(treeParent, descriptor, selected, expanded, isLeaf, row, hasFocus);
		KeychainTreeNode node = (KeychainTreeNode) descriptor;
		KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
		KeychainNodeObject.NodeType type = obj.getNodeType();
		
		switch (type)
		{
		// Types without a case keep the icon the superclass chose; placing default first does not
		// change which case matches.
		default:
			break;
		case GROUP:
			KeychainGroup grp = (KeychainGroup) obj;
			// The root group keeps the superclass icon, and its tooltip is left as the previous
			// cell set it.
			if (!grp.isRoot())
			{
				this.setIcon(groupIcon);
				this.setToolTipText(null);
			}
			break;
			
		case PERSON:
			{
				this.setIcon(personIcon);
				KeychainPerson pers = (KeychainPerson) obj;
				// Fields are joined with two spaces; e.g. name Lee with organization Sales and no
				// phone or email gives "Lee  Sales".
				StringBuffer sb = new StringBuffer(pers.getPersonName());
				
				if (pers.getOrganization() != null)
					sb.append("  ").append(pers.getOrganization());
				if (pers.getPhoneNumber() != null)
					sb.append("  ").append(pers.getPhoneNumber());
				if (pers.getEmailAddress() != null)
					sb.append("  ").append(pers.getEmailAddress());
				
				this.setToolTipText(sb.toString());
			}
			break;

		case NETWORK:
			this.setIcon(networkIcon);
			this.setToolTipText(null);
			break;

		case COMPUTER:
			this.setIcon(computerIcon);
			this.setToolTipText(null);
			break;

		case WEBSITE:
			this.setIcon(websiteIcon);
			this.setToolTipText(null);
			break;

		case USERNAME:
			this.setIcon(usernameIcon);
			this.setToolTipText(null);
			break;

		case PASSPHRASE:
			this.setIcon(passphraseIcon);
			this.setToolTipText(null);
			break;
		case CERT:
			this.setIcon(certificateIcon);
			this.setToolTipText(null);
			break;			
		}
		
		return this;
	}
}
