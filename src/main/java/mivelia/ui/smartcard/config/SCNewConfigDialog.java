/*
 * Collects a provider name, a library file path and an operating system for a new PKCS#11 library
 * entry in a modal dialog. The constructor builds the form and shows it, which blocks until OK or
 * Cancel hides it, so callers read getResult and the getters as soon as construction returns.
 * Document listeners on both text fields rerun validateDialog after each edit, keeping OK enabled
 * only while both fields have text. OK copies the field values into providerName, libraryPath and
 * osName; Cancel sets them to null.
 */
package mivelia.ui.smartcard.config;

import mivelia.ui.UIU;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class implements the "New Library Configuration" dialog
 * that is used to specify new PKCS#11 smart card libraries that 
 * can be used with the application.
 *
 */
public class SCNewConfigDialog extends JDialog implements ActionListener, DocumentListener
{
	/**
	 * Set only when OK is pressed; null before then and after Cancel.
	 */
	private String providerName = null;
	private String libraryPath = null;
	private String osName = null;
	private JTextField provider = null;
	private JTextField libraryLocation = null;
	private JComboBox<String> supportedOS = null;
	private JButton okButton = null;
	
	/**
	 * Stays -1 if the window is closed without a button; OK sets JFileChooser.APPROVE_OPTION,
	 * which equals JOptionPane.OK_OPTION (both 0), and Cancel sets JOptionPane.CANCEL_OPTION.
	 */
	private int result = -1;
	
	private static final long serialVersionUID = -1300336030073786835L;
	
	
	/**
	 * Modal constructor; it does not return until the dialog is hidden, because init ends by
	 * showing it.
	 */
	public SCNewConfigDialog(Dialog owner)
	{
		super(owner, true);
		init(owner);
	}

	
	public SCNewConfigDialog(Frame owner)
	{
		super(owner, true);
		init(owner);
	}
	
	
	private void init(Component parent)
	{
		this.setTitle("New PKCS#11 Library Configuration");
		this.setLocationRelativeTo(parent);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		// Provider name panel
		JPanel providerPanel = new JPanel();
		providerPanel.setLayout(new BoxLayout(providerPanel, BoxLayout.X_AXIS));
		providerPanel.add(new JLabel("Provider Name"));
		providerPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		provider = new JTextField(20);
		provider.getDocument().addDocumentListener(this);
		provider.setMaximumSize(new Dimension(20,10));
		UIU.constrainSizeToPreferred(provider, 2);
		providerPanel.add(provider);
		providerPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		providerPanel.add(Box.createHorizontalGlue());
		
		mainPanel.add(providerPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		
		// Library location panel
		JPanel locationPanel = new JPanel();
		locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.X_AXIS));
		locationPanel.add(new JLabel("Library Path"));
		locationPanel.add(Box.createRigidArea(new Dimension(32, 0)));
		libraryLocation = new JTextField(40);
		libraryLocation.getDocument().addDocumentListener(this);
		libraryLocation.setMaximumSize(new Dimension(100, 10));
		UIU.constrainMaxHeight(libraryLocation);
		locationPanel.add(libraryLocation);
		locationPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		JButton browse = new JButton("Browse...");
		browse.setActionCommand("browse");
		browse.addActionListener(this);
		locationPanel.add(browse);
		mainPanel.add(locationPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		
		// Supported OS panel
		JPanel osNamePanel = new JPanel();
		osNamePanel.setLayout(new BoxLayout(osNamePanel, BoxLayout.X_AXIS));
		osNamePanel.add(new JLabel("Operating System"));
		osNamePanel.add(Box.createRigidArea(new Dimension(5, 0)));
		// Windows is preselected, so osName is never null after OK; only these three names can be
		// chosen.
		this.supportedOS = new JComboBox<String>();
		this.supportedOS.addItem("Windows");
		this.supportedOS.addItem("Linux");
		this.supportedOS.addItem("Mac");
		this.supportedOS.setSelectedIndex(0);
		this.supportedOS.setMaximumSize(new Dimension(40,10));
		UIU.constrainSizeToPreferred(this.supportedOS, 2);
		osNamePanel.add(this.supportedOS);
		osNamePanel.add(Box.createHorizontalGlue());
		
		mainPanel.add(osNamePanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
		
		// Ok/cancel buttons
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
		buttonsPanel.add(Box.createHorizontalGlue());
		
		this.okButton = new JButton("OK");
		this.okButton.setActionCommand("ok");
		this.okButton.addActionListener(this);
		// Stays disabled until validateDialog finds text in both fields.
		this.okButton.setEnabled(false);
		buttonsPanel.add(this.okButton);
		buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		buttonsPanel.add(cancelButton);
		
		buttonsPanel.add(Box.createHorizontalGlue());
		
		mainPanel.add(buttonsPanel);
		
		this.getContentPane().add(mainPanel);
		pack();
		// Execution stops here until OK, Cancel or the window close hides the dialog.
		this.setVisible(true);
	}

	
	/**
	 * This method implements the actionPerformed method from the ActionListener interface
	 * that processes ActionEvents for this dialog.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getActionCommand().equals("browse"))
		{
			// Starts in the process working directory and allows one file; an exception while
			// showing the chooser leaves the path field unchanged.
			JFileChooser dialog = new JFileChooser(new File("."));
			dialog.setMultiSelectionEnabled(false);
			String path = null;
			int result = JFileChooser.CANCEL_OPTION;
			try
			{
				result = dialog.showOpenDialog(this.getParent());
			}
			catch (Exception e)
			{
				return;
			}
			if (JFileChooser.APPROVE_OPTION == result)
			{
				path = dialog.getSelectedFile().getAbsolutePath();
				// On Windows every backslash is doubled before the path goes into the field, so
				// C:\lib\card.dll becomes C:\\lib\\card.dll, and that doubled text is what OK
				// returns as libraryPath. A path typed by hand is not changed.
				if (File.separatorChar == '\\')
				{
					path = path.replace("\\", "\\\\");
				}
				this.libraryLocation.setText(path);
				return;
			}
			return;
		}
		// OK is enabled only after validateDialog passes, so both text values read here have at
		// least one character.
		if (evt.getActionCommand().equals("ok"))
		{
			this.providerName = this.provider.getText();
			this.libraryPath = this.libraryLocation.getText();
			this.osName = (String) this.supportedOS.getSelectedItem();
			this.result = JFileChooser.APPROVE_OPTION;
			this.setVisible(false);
			return;
		}
		if (evt.getActionCommand().equals("cancel"))
		{
			this.providerName = null;
			this.libraryPath = null;
			this.osName = null;
			this.result = JOptionPane.CANCEL_OPTION;
			this.setVisible(false);
			return;
		}
	}


	/**
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void insertUpdate(DocumentEvent arg0)
	{
		// Insert, remove and attribute-change events all rerun the same check, so any edit to
		// either field updates the OK button.
		validateDialog();
	}


	/**
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void removeUpdate(DocumentEvent arg0)
	{
		validateDialog();
	}


	/**
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void changedUpdate(DocumentEvent arg0)
	{
		validateDialog();
	}
	
	
	private void validateDialog()
	{
		// Only the length is tested, so any single character in both fields, even a space, enables
		// OK.
		if ((this.provider.getText() == null) ||
			(this.provider.getText().length() <= 0) ||
			(this.libraryLocation.getText() == null) ||
			(this.libraryLocation.getText().length() <= 0))
		{
			this.okButton.setEnabled(false);
		}
		else
		{
			this.okButton.setEnabled(true);
		}
	}


	/**
	 * These values reflect the last OK or Cancel; the setters change only these fields, not the
	 * text shown in the form.
	 */
	public String getProviderName()
	{
		return this.providerName;
	}

	
	public void setProviderName(String providerName)
	{
		this.providerName = providerName;
	}

	
	public String getLibraryPath()
	{
		return this.libraryPath;
	}
	
	
	public void setLibraryPath(String libraryPath)
	{
		this.libraryPath = libraryPath;
	}


	public String getOsName()
	{
		return this.osName;
	}


	public void setOsName(String osName)
	{
		this.osName = osName;
	}

	
	public int getResult()
	{
		return this.result;
	}
}
