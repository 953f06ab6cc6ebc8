/*
 * Collects the path of a certificate file, typed or picked in a file dialog, and reports it by
 * firing an ActionEvent with command "file chosen" and this panel as source to every registered
 * listener when OK is pressed. A document listener on the text field enables OK whenever text is
 * inserted and disables it once the field is empty. Enter in the field clicks OK only while OK is
 * enabled. Listeners read the result through getFileName, which trims the text.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.GlassButton;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.SafeFileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

@SuppressWarnings("serial")
public class PKIFilePanel extends OptionPanel {
  
  public PKIFilePanel(){
    JButton clearB = new GlassButton("Clear");
    clearB.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent actionEvent){
        // Clearing the text empties the document, which fires removeUpdate with length zero and so
        // disables OK.
        fileNameField.setText(null);
      }
    });
    final JButton setB = new GlassButton("OK");
    setB.setEnabled(false);
    setB.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent actionEvent){
        ActionEvent event = new ActionEvent(
            PKIFilePanel.this, ActionEvent.ACTION_PERFORMED, "file chosen");
        throwAction(event);
      }
    });
    LinkedList<JButton> buttonList = new LinkedList<JButton>();
    buttonList.add(clearB);
    buttonList.add(setB);
    Box nestedMidQuarters = Box.createVerticalBox();
    
    JPanel fileSelectorPanel = new JPanel(new BorderLayout(8, 0));
    fileSelectorPanel.setOpaque(false);
    fileNameField = new JTextField(20);
    fileNameField.getDocument().addDocumentListener(new DocumentListener(){
      public void changedUpdate(DocumentEvent documentEvent){}
      
      public void insertUpdate(DocumentEvent documentEvent){
        // Any insertion enables OK, including spaces only; getFileName then trims that to an empty
        // string.
        setB.setEnabled(true);
      }
      
      public void removeUpdate(DocumentEvent documentEvent){
        Document doc = documentEvent.getDocument();
        // Deleting part of the text keeps OK enabled; only an empty document disables it.
        if(doc.getLength() == 0)
          setB.setEnabled(false);
      }
    });
    fileNameField.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent actionEvent){
        if(setB.isEnabled()){
          setB.doClick();
        }
      }
    });
    fileSelectorPanel.add(fileNameField, BorderLayout.CENTER);
    
    JButton chooseB = new GlassButton("Location...");
    chooseB.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent actionEvent){
        // The chooser is built on first use, and the same instance serves later clicks.
        if(null == chooser)
          chooser = SafeFileChooser.x509();
        
        if(JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(PKIFilePanel.this))
          return;
        
        try{
          String chosenPath = chooser.getSelectedFile().getPath();
          // setText fires the document listener, which enables OK before focus moves to it.
          fileNameField.setText(chosenPath);
          setB.requestFocus();
        }catch(NullPointerException e){
          return;
        }
      }
    });
    fileSelectorPanel.add(chooseB, BorderLayout.EAST);
    
    UIU.constrainMaxHeight(fileSelectorPanel);
    nestedMidQuarters.add(fileSelectorPanel);
    
    initialize(nestedMidQuarters, note, buttonList, null);
  }
  
  public void addActionListener(ActionListener al){
    listeners.add(al);
  }
  
  public void clearActionListeners(){
    listeners.removeAll(listeners);
  }
  
  private void throwAction(ActionEvent ae){
    // Listeners run in registration order on the calling thread, here the event dispatch thread.
    for(ActionListener al : listeners)
      al.actionPerformed(ae);
  }
  
  public String getFileName(){
    return fileNameField.getText().trim();
  }
  
  
  private final String note = "Select a PKI or X.509 Certificate file";
  private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
  private SafeFileChooser chooser = null;
  
  private JTextField fileNameField = null;
  
  private static final long serialVersionUID = 6742713781284873175L;
}
