package mivelia.ui.keychain;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Specialized JTree that can use a BasicTreeUI without its keyboard listener.
 */
public class KeychainTree extends JTree implements ClipboardOwner
{
	/**
	 * Constructor
	 */
	public KeychainTree()
	{
		// Only this no-argument constructor installs the UI without a key listener; the other
		// constructors keep the default UI.
		super();
		
		// Disable the UI's keyboard listener.
		setUI(new BasicTreeUI()
		{
		    @Override
			protected KeyListener createKeyListener() 
		    { 
		        // Returning null means BasicTreeUI installs no keyboard listener on the tree.
		        return null; 
		    }
		});
	}

	/**
	 * Constructor
	 * 
	 * @param value Value to pass to JTree constructor.
	 */
	public KeychainTree(Object[] value)
	{
		// Plain pass-through to JTree, so this tree keeps the default UI and key handling.
		super(value);
	}

	/**
	 * Constructor
	 * 
	 * @param value Value to pass to JTree constructor.
	 */
	public KeychainTree(Vector<?> value)
	{
		super(value);
	}

	/**
	 * Constructor
	 * 
	 * @param value Value to pass to JTree constructor.
	 */
	public KeychainTree(Hashtable<?, ?> value)
	{
		super(value);
	}

	/**
	 * Constructor
	 * 
	 * @param root Value to pass to JTree constructor.
	 */
	public KeychainTree(TreeNode root)
	{
		super(root);
	}

	/**
	 * Constructor
	 * 
	 * @param newModel Value to pass to JTree constructor.
	 */
	public KeychainTree(TreeModel newModel)
	{
		super(newModel);
	}

	/**
	 * Constructor
	 * 
	 * @param root Value to pass to JTree constructor.
	 * @param asksAllowsChildren Value to pass to JTree constructor.
	 */
	public KeychainTree(TreeNode root, boolean asksAllowsChildren)
	{
		super(root, asksAllowsChildren);
	}

	/* (non-Javadoc)
	 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
	 */
	@Override
	public void lostOwnership(Clipboard clip, Transferable cont)
	{
	}
}
