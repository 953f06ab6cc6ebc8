/*
 * Swing panel that lets the user pick keychain entries from a tree and reports each pick to
 * registered listeners. The constructor builds the tree and a shared Add/OK button, then wires
 * either single-selection or multi-selection handling according to the selection criteria. Every
 * path that picks entries refills addedObjects and then calls throwAction, so listeners can read
 * the result through getAddedObjects inside their callback. The buttons never add the five
 * container types (group, person, network, computer, website) themselves. Instead they expand them
 * through findChildrenKeys: Add looks one level down, and Add All walks the whole subtree.
 */
package mivelia.ui.keychain;

import mivelia.ui.wizards.KeyChooserTabPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class KeychainSelectionPanel extends JPanel
{
	private KeychainTree tree = null;
	private KeychainTreeModel treeModel = null;
	private JButton addAllButton = null;
	private JButton addButton = null;
	/**
	 * Result list shared by every selection path; cleared at the start of each pick and handed out
	 * directly by getAddedObjects, so a caller holding it sees later picks too.
	 */
	private ArrayList<KeychainNodeObject> addedObjects = new ArrayList<KeychainNodeObject>();
	/**
	 * Listeners are called in registration order, and one registered twice is called twice.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	
	public KeychainSelectionPanel(KeychainTreeModel mdl, KeyChooserTabPanel.SelectionCriteria criteria)
	{
		setLayout(new BorderLayout());
		treeModel = mdl;

		// Add the keychain tree.
		tree = new KeychainTree(treeModel);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		KeychainTreeCellRenderer rend = new KeychainTreeCellRenderer();
		tree.setCellRenderer(rend);
		
		// Add separator.
		Box mainBox = Box.createVerticalBox();
		mainBox.add(new JSeparator());
		
		// Add the buttons.
		JPanel flow = new JPanel(new FlowLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 8, 0));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		addButton = new JButton();
		// Only MULTI_FOR_ENCRYPT labels the button Add; every other criteria value, including
		// SINGLE_FOR_DECRYPT, gets OK.
		if (criteria.equals(KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT))
			addButton.setText("Add");
		else
			addButton.setText("OK");
		// A selected node is added as is unless it is one of the five container types, in which
		// case only its immediate CERT and PASSPHRASE children are collected (findChildrenKeys
		// with false). Example: a selected person whose children are one certificate and one
		// computer contributes just the certificate, and nothing under the computer. A certificate
		// selected together with its parent person is added twice.
		addButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Reset the list for the nodes to add.
				TreePath pathList[] = tree.getSelectionPaths();
				addedObjects.clear();
				
				// Walk through the selected nodes and add to the appropriate variables.
				for (TreePath path : pathList)
				{
					if (path != null)
					{
						KeychainTreeNode node = (KeychainTreeNode) path.getLastPathComponent();
						KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();

						if ((obj.getNodeType() != KeychainNodeObject.NodeType.GROUP) && 
							(obj.getNodeType() != KeychainNodeObject.NodeType.PERSON) &&
							(obj.getNodeType() != KeychainNodeObject.NodeType.NETWORK) &&
						    (obj.getNodeType() != KeychainNodeObject.NodeType.COMPUTER) &&
						    (obj.getNodeType() != KeychainNodeObject.NodeType.WEBSITE))
						{
							addedObjects.add(obj);
						}
						else
						{
							findChildrenKeys(node, false);
						}
					}
				}
				
				// Create and throw the action event.
				ActionEvent evt = new ActionEvent(
						KeychainSelectionPanel.this, ActionEvent.ACTION_PERFORMED, "keychain selected");
				throwAction(evt);
			}
		});
		buttonPanel.add(addButton);
		// Starts disabled; only the selection listeners installed below enable it.
		addButton.setEnabled(false);
		
		// If this is for decryption, there can be only one!
		if (criteria == KeyChooserTabPanel.SelectionCriteria.SINGLE_FOR_DECRYPT)
			createSingleSelection();
		else
			createMultiSelection(buttonPanel);
		
		flow.add(buttonPanel);
		mainBox.add(flow);
		add(mainBox, BorderLayout.SOUTH);
	}
	
	/**
	 * Restricts the tree to one selected node and lets only a passphrase be chosen, either by
	 * double-click or through the OK button.
	 */
	private void createSingleSelection()
	{
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		// Handle mouse input.
		tree.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e)
			{			
				// A double left-click on a passphrase reports it at once without the button,
				// replacing any earlier result; double-clicks on other node types do nothing.
				if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1) && (e.getSource() instanceof KeychainTree))
				{
					KeychainTreeNode node = (KeychainTreeNode) tree.getLastSelectedPathComponent();
					KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
					
					if (obj.getNodeType().equals(KeychainNodeObject.NodeType.PASSPHRASE))
					{
						// If the double-clicked is password, move it to the addedObjects list.						
						addedObjects.clear();
						addedObjects.add(obj);
						
						// Create and throw the action event.
						ActionEvent evt = new ActionEvent(
							    KeychainSelectionPanel.this, ActionEvent.ACTION_PERFORMED, "keychain selected");
						throwAction(evt);						
					}
				}
			}
		});
		
		// Handle selection changes.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				// OK is enabled only while the selected node is a passphrase, so in this mode the
				// button never reports a certificate or expands a container.
				if (tree.getLastSelectedPathComponent() == null)
				{
					addButton.setEnabled(false);
				}
				else
				{
					KeychainTreeNode node = (KeychainTreeNode) tree.getLastSelectedPathComponent();
					KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
					
					if (obj.getNodeType().equals(KeychainNodeObject.NodeType.PASSPHRASE))
					{
						// If a Password is selected, enable the Add button.						
						addButton.setEnabled(true);
					}
					else
					{
						addButton.setEnabled(false);
					}
				}				
			}
		});
	}
	
	/**
	 * Allows any mix of selected nodes, accepts passphrases and certificates on double-click, and
	 * adds the Add All button that expands containers at every depth.
	 */
	private void createMultiSelection(JPanel buttonPanel)
	{
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		
		// Handle mouse input.
		tree.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e)
			{			
				if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1) && (e.getSource() instanceof KeychainTree))
				{
					KeychainTreeNode node = (KeychainTreeNode) tree.getLastSelectedPathComponent();
					KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
					
					// Unlike single-selection mode, certificates are accepted here as well as
					// passphrases.
					if (obj.getNodeType().equals(KeychainNodeObject.NodeType.PASSPHRASE) || obj.getNodeType().equals(KeychainNodeObject.NodeType.CERT))
					{
						// If the double-clicked is a password or certificate, move it to the addedObjects list.						
						addedObjects.clear();
						addedObjects.add(obj);
						
						// Create and throw the action event.
						ActionEvent evt = new ActionEvent(
							    KeychainSelectionPanel.this, ActionEvent.ACTION_PERFORMED, "keychain selected");
						throwAction(evt);						
					}
				}
			}
		});
		
		// Create the button.
		addAllButton = new JButton("Add All");
		// Same walk as the Add button, except containers are expanded through every nested
		// container level (findChildrenKeys with true). Example: a group holding a person who
		// holds a certificate yields that certificate here, but nothing from Add.
		addAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Reset the list for the nodes to add.
				TreePath pathList[] = tree.getSelectionPaths();
				addedObjects.clear();
				
				// Walk through the selected nodes and add to the appropriate variables.
				for (TreePath path : pathList)
				{
					if (path != null)
					{
						KeychainTreeNode node = (KeychainTreeNode) path.getLastPathComponent();
						KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();

						if ((obj.getNodeType() != KeychainNodeObject.NodeType.GROUP) && 
							(obj.getNodeType() != KeychainNodeObject.NodeType.PERSON) &&
							(obj.getNodeType() != KeychainNodeObject.NodeType.NETWORK) &&
							(obj.getNodeType() != KeychainNodeObject.NodeType.COMPUTER) &&
							(obj.getNodeType() != KeychainNodeObject.NodeType.WEBSITE))
						{
							addedObjects.add(obj);
						}
						else
						{
							findChildrenKeys(node, true);
						}
					}
				}
				
				// Create and throw the action event.
				ActionEvent evt = new ActionEvent(
						KeychainSelectionPanel.this, ActionEvent.ACTION_PERFORMED, "keychain selected");
				throwAction(evt);
			}
		});
		
		buttonPanel.add(addAllButton);
		addAllButton.setEnabled(false);
		
		// Handle selection changes.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				// Add is enabled for any non-empty selection, while Add All is enabled only when
				// at least one selected node is a GROUP. Example: selecting one person and one
				// certificate enables Add but leaves Add All disabled.
				if (tree.getLastSelectedPathComponent() == null)
				{
					addButton.setEnabled(false);
					addAllButton.setEnabled(false);
				}
				else
				{
					boolean bFoundGroup = false;
					TreePath pathList[] = tree.getSelectionPaths();
					
					for (TreePath path : pathList)
					{
						KeychainTreeNode node = (KeychainTreeNode) path.getLastPathComponent();
						KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
						
						if (obj.getNodeType().equals(KeychainNodeObject.NodeType.GROUP))
							bFoundGroup = true;
					}
					
					addButton.setEnabled(true);
					addAllButton.setEnabled(bFoundGroup);
				}				
			}
		});
	}
	
	/**
	 * Appends to addedObjects without clearing it, so callers clear first. Children are visited in
	 * order and depth-first when bAddAll is true. Only CERT and PASSPHRASE children are collected,
	 * so types such as USERNAME never are.
	 */
	private void findChildrenKeys(KeychainTreeNode node, boolean bAddAll)
	{
		// Cycle through all child nodes, check if they're Certs or Passwords, add them.
		Enumeration children = node.children();
		
		while (children.hasMoreElements())
		{
			KeychainTreeNode child = (KeychainTreeNode) children.nextElement();
			KeychainNodeObject obj = (KeychainNodeObject) child.getUserObject();
			
			if ((obj.getNodeType() == KeychainNodeObject.NodeType.CERT) ||
				(obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE))
			{
				addedObjects.add(obj);
			}
			
			// If we're going to go all the way down the tree, call it all over if it's a container node.
			if (bAddAll && ((obj.getNodeType() == KeychainNodeObject.NodeType.GROUP) || 
							(obj.getNodeType() == KeychainNodeObject.NodeType.PERSON) || 
							(obj.getNodeType() == KeychainNodeObject.NodeType.NETWORK) ||
							(obj.getNodeType() == KeychainNodeObject.NodeType.COMPUTER) ||
					      	(obj.getNodeType() == KeychainNodeObject.NodeType.WEBSITE)))
			{
				findChildrenKeys(child, true);
			}
		}		
	}
	
	public void addActionListener(ActionListener lstr)
	{
		listeners.add(lstr);
	}
	
	/**
	 * Afterwards no event reaches anyone until addActionListener is called again.
	 */
	public void clearActionListeners()
	{
		listeners.removeAll(listeners);
	}
	
	/**
	 * Listeners run synchronously on the calling thread, which is the Swing event thread for
	 * button and mouse events, so addedObjects is already filled when each one runs.
	 */
	private void throwAction(ActionEvent evt)
	{
		for (ActionListener lst : listeners)
			lst.actionPerformed(evt);
	}
	
	/**
	 * Returns the internal list itself, which the next pick clears and refills.
	 */
	public List<KeychainNodeObject> getAddedObjects()
	{
		return this.addedObjects;
	}
}
