/*
 * Collects a passphrase in one of two modes built by the factory methods: encrypt, with a
 * confirmation field and a strength meter, or decrypt, with a single field. Document listeners on
 * the fields keep the submit button and the confirmation field enabled only while their rules
 * hold. The submit handler fires a "passphrase entered" ActionEvent, with this panel as source, to
 * every registered listener. While the panel is visible, a toolkit-wide key listener refreshes a
 * caps-lock warning. Strength is graded by a dictionary lookup, then by a length-based bit
 * estimate with composition and length bonuses, and callers fetch the result through getPassword.
 */
package mivelia.ui.wizards;

import mivelia.ui.bits.GlassButton;
import mivelia.ui.bits.OptionPanel;
import mivelia.util.CString;
import mivelia.util.Dictionary;
import mivelia.util.Pass;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class PasswordPanel extends OptionPanel {
  
  /**
   * Encrypt mode adds the confirmation field and the strength meter, with an Add button.
   */
  public static PasswordPanel getEncryptPasswordPanel(){
    return new PasswordPanel(true, true, "Add");
  }
  
  
  public static PasswordPanel getDecryptPasswordPanel(){
    // Decrypt mode has one field and no strength meter; calling setVisible(true) here already
    // registers the caps-lock key listener.
    PasswordPanel pp = new PasswordPanel(false, false, "OK");
    
    pp.setVisible(true);
    
    return pp;
  }
  
  
  private PasswordPanel(final boolean confirm, boolean checkStrength,
      String submitText){
    try{
      // The result of this probe decides how isCapsLockOn works: with toolkit support it asks the
      // toolkit each time, otherwise it infers the state from typed letters.
      getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
      capsDetectionSupported = true;
    }
    catch(UnsupportedOperationException e){
      capsDetectionSupported = false;
    }
    capsStatus = false;
    
    // echo toggling is handled by the check box's item listener
    final AbstractAction showHide =
        new AbstractAction("Show passphrase"){
          public void actionPerformed(ActionEvent event){}
        };
    
    
    Box toplineBox = Box.createHorizontalBox();
    toplineBox.add(Box.createHorizontalGlue());
    
    final Box optionBox, sideways;
    
    sideways = Box.createVerticalBox();
    toplineBox.add(sideways);
    toplineBox.add(Box.createHorizontalGlue());
    
    Box enterBox = Box.createHorizontalBox();
    sideways.add(enterBox);
    enterBox.add(new JLabel("Enter a passphrase:", SwingConstants.LEFT));
    passField = new JPasswordField(20);
    // The default echo character is saved so that unchecking the show option can restore it.
    passFieldEcho = passField.getEchoChar();
    passField.setMaximumSize(passField.getPreferredSize());
    passField.setMinimumSize(passField.getPreferredSize());
    
    passField.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event){
        // Enter submits in decrypt mode; in encrypt mode it moves focus to the verify field.
        if(null == verifyField){
          okButton.doClick();
        }
        else{
          verifyField.requestFocus();
        }
      }
    });
    passField.getDocument().addDocumentListener(new DocumentListener(){
      public void changedUpdate(DocumentEvent e){}
      
      // In encrypt mode, typing enables the verify field and re-runs the match check; in decrypt
      // mode any text enables submit.
      public void insertUpdate(DocumentEvent e){
        if(null != verifyField){
          if(!verifyField.isEnabled())
            verifyField.setEnabled(true);
          comparePassVerify();
        }
        else{
          okButton.setEnabled(true);
        }
      }
      
      public void removeUpdate(DocumentEvent e){
        // Only an empty field disables the verify field and submit; partial deletions leave their
        // state as it is.
        if(e.getDocument().getLength() == 0){
          if(null != verifyField && verifyField.isEnabled())
            verifyField.setEnabled(false);
          okButton.setEnabled(false);
          return;
        }
      }
    });
    
    sideways.add(passField);
    
    // Verification field
    if(confirm){
      verifyField = new JPasswordField(20);
      verifyField.setMaximumSize(passField.getPreferredSize());
      verifyField.setMinimumSize(passField.getPreferredSize());
      // The verify field stays disabled until the first character is typed in the main field.
      verifyField.setEnabled(false);
      verifyField.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent event){
          okButton.doClick();
        }
      });
      verifyField.getDocument().addDocumentListener(new DocumentListener(){
        public void changedUpdate(DocumentEvent e){}
        
        public void insertUpdate(DocumentEvent e){
          comparePassVerify();
        }
        
        public void removeUpdate(DocumentEvent e){
          // Emptying the verify field disables submit at once; other deletions re-run the match
          // check.
          if(e.getDocument().getLength() == 0){
            okButton.setEnabled(false);
            return;
          }
          comparePassVerify();
        }
      });
      
      sideways.add(Box.createRigidArea(new Dimension(0, 8)));
      
      enterBox = Box.createHorizontalBox();
      sideways.add(enterBox);
      enterBox.add(new JLabel("Re-enter passphrase:", SwingConstants.LEFT));
      sideways.add(verifyField);
    }
    
    optionBox = Box.createVerticalBox();
    optionBox.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
    sideways.add(optionBox);
    JCheckBox showHideCheck = new JCheckBox(showHide);
    showHideCheck.setFocusable(false);
    showHideCheck.setAlignmentX(0.5f);
    showHideCheck.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent event){
        final char c;
        // Selected shows the text by setting the echo to the null character, deselected restores
        // the saved echo, and other state changes are ignored.
        switch(event.getStateChange()){
          case ItemEvent.SELECTED:
            c = '\0';
            break;
          case ItemEvent.DESELECTED:
            c = passFieldEcho;
            break;
          default:
            return;
        }
        passField.setEchoChar(c);
        
        // verifyField exists only when confirm is true.
        if(confirm){
          verifyField.setEchoChar(c);
        }
      }
    });
    optionBox.add(showHideCheck);
    optionBox.add(Box.createRigidArea(new Dimension(0, 8)));
    
    if(checkStrength){
      // The word list is static, so the first panel that checks strength loads it and later panels
      // share it.
      if(dictionary == null)
        dictionary = Dictionary.getDictionary().getDictWords();
      
      
      final JLabel passwordStrength;
      
      strengthBox = Box.createHorizontalBox();
      strengthBox.add(Box.createHorizontalGlue());
      strengthBox.add(new JLabel("Passphrase strength is "));
      passwordStrength = new JLabel();
      strengthBox.add(passwordStrength);
      // Caps the label's maximum size at its preferred size after each text change, so the box
      // does not stretch the label.
      passwordStrength.addPropertyChangeListener("text", 
          new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent event){
              passwordStrength.setMaximumSize(passwordStrength
                  .getPreferredSize());
            }
          });
      
      
      // A second listener on the same document; it runs on every edit alongside the one that
      // drives the buttons.
      passField.getDocument().addDocumentListener(new DocumentListener(){
        public void changedUpdate(DocumentEvent e){}
        
        public void insertUpdate(DocumentEvent e){
          updateStrengthLabel(passField.getPassword());
        }
        
        public void removeUpdate(DocumentEvent e){
          updateStrengthLabel(passField.getPassword());
        }
        
        private void updateStrengthLabel(char[] password){
          // The strength is computed from the CString copy, so the char array is not needed after
          // Pass.zap.
          CString passCString = new CString(password);
          Pass.zap(password);
          String passStrengthText =
              getPasswordStrength(passCString);
          passCString.erase();
          passwordStrength.setText(passStrengthText);
          passwordStrength.setMaximumSize(passwordStrength.getPreferredSize());
        }
      });
      
      // An empty passphrase scores 0 bits, which also grades as weak.
      passwordStrength.setText(getStrengthString("weak"));
      
      strengthBox.add(Box.createHorizontalGlue());
      optionBox.add(strengthBox);
    }
    
    JPanel capsLockPanel = new JPanel(new FlowLayout());
    capsLockPanel.setOpaque(false);
    capsLockLabel = new JLabel(" ");
    // Passing null means fallback mode keeps its last inferred state, which starts as false.
    capsLockLabel.setText(isCapsLockOn(null)? CAPS_TEXT : " ");
    capsLockPanel.add(capsLockLabel);
    
    optionBox.add(capsLockPanel);
    
    okButton = new GlassButton(submitText);
    okButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event){
        // Submit compares both fields again before firing; on a mismatch it clears the verify
        // field, which also disables submit, and shows an error dialog.
        if(null != verifyField){
          if(!java.util.Arrays.equals(passField.getPassword(), verifyField
              .getPassword())){
            verifyField.setText(null);
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                "Passwords do not match", "Error",
                JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        
        ActionEvent ae =
            new ActionEvent(PasswordPanel.this, ActionEvent.ACTION_PERFORMED,
                "passphrase entered");
        throwAction(ae);
      }
    });
    okButton.setEnabled(false);
    LinkedList<JButton> buttonList =
        new LinkedList<JButton>();
    buttonList.add(okButton);
    // Registered toolkit-wide in setVisible, so it sees key presses in any window of the
    // application, not only in this panel.
    listener = new AWTEventListener(){
      public void eventDispatched(AWTEvent event){
        if(!(event instanceof KeyEvent)){
          return;
        }
        KeyEvent keyEvent = (KeyEvent)event;
        // Only KEY_PRESSED events update the label; typed and released events are skipped.
        if(keyEvent.getID() != KeyEvent.KEY_PRESSED){
          return;
        }
        capsLockLabel.setText(isCapsLockOn(keyEvent)? CAPS_TEXT : " ");
      }
    };
    initialize(toplineBox, null, buttonList, null);
  }
  
  
  /**
   * Submit is enabled only when the passphrase is non-empty and equal to the verify text: "abc"
   * against "ab" disables it, and "abc" against "abc" enables it.
   */
  private void comparePassVerify(){
    if(verifyField == null){
      return;
    }
    char[] password = passField.getPassword();
    char[] verify = verifyField.getPassword();
    
    okButton.setEnabled((password.length > 0)?
        Arrays.equals(password, verify) : false);
    
    Pass.zap(password);
    Pass.zap(verify);
    return;
  }
  
  
  /**
   * Registering and removing the global key listener follow visibility, so a hidden panel stops
   * watching keys.
   */
  public void setVisible(boolean b){
    super.setVisible(b);
    if(!b){
      getToolkit().removeAWTEventListener(listener);
    }
    else{
      getToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);
    }
  }
  
  
  /**
   * The verify field is offered only once it is enabled, that is, after the main field has text.
   */
  public JComponent getFirstFocus(){
    if(verifyField != null){
      if(verifyField.isEnabled()){
        return verifyField;
      }
    }
    return passField;
  }
  
  /**
   * Clearing the fields fires their empty-document handlers, which disable submit and the verify
   * field.
   */
  public void reset(){
    passField.setText(null);
    if(verifyField != null){
      verifyField.setText(null);
    }
    capsLockLabel.setText(isCapsLockOn(null)? CAPS_TEXT : " ");
  }
  
  public Pass getPassword(){
    char[] pass = passField.getPassword();
    // Returns null for an empty field, so callers must check the result before use.
    Pass p = (pass != null && pass.length != 0)? Pass.mkpass(pass): null;
    Pass.zap(pass);
    return p;
  }
  
  
  /**
   * gradeText must be weak, medium or strong, otherwise IllegalArgumentException is thrown; for
   * ("weak", "dictionary word") the result is a bold "weak" in its grade colour followed by "
   * (dictionary word)", wrapped in html tags.
   */
  protected String getStrengthString(final String gradeText,
      final String matchText){
    String textColor = null;
    String retVal = null;
    if(gradeText.equals("weak")){
      textColor = "ff0000";
    }
    else if(gradeText.equals("medium")){
      textColor = "ccaa00";
    }
    else if(gradeText.equals("strong")){
      textColor = "00aa00";
    }
    else{
      throw new IllegalArgumentException();
    }
    retVal = "<html><b style=\"color: #" + textColor + ";\">" + gradeText + "</b>";
    if(matchText != null){
      retVal = retVal + " (" + matchText + ")";
    }
    retVal = retVal + "</html>";
    
    return retVal;
  }
  
  protected String getStrengthString(final String gradeText){
    return getStrengthString(gradeText, null);
  }
  
  
  /**
   * Without toolkit support, an uppercase letter typed without Shift means caps lock is on and any
   * other letter means off; non-letters and a null event leave the last state.
   */
  protected boolean isCapsLockOn(KeyEvent keyEvent){
    if(capsDetectionSupported){
      capsStatus = getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
    }
    else if(null != keyEvent){
      char charFromEvent = keyEvent.getKeyChar();
      boolean upper = Character.isUpperCase(charFromEvent);
      boolean lower = Character.isLowerCase(charFromEvent);
      if(upper || lower){
        boolean shiftMod =
            (keyEvent.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0;
        capsStatus = upper && !shiftMod;
      }
    }
    return capsStatus;
  }
  
  
  protected String getPasswordStrength(CString pass){
    // A dictionary hit returns weak at once. binarySearch needs the list sorted in CString's
    // natural order, and a non-negative index means the lowercased passphrase is an exact entry.
    if(dictionary != null){
      int dictionaryPosition = 0;
      {
        CString passLower = pass.toLowerCase();
        dictionaryPosition = Collections.binarySearch(dictionary, passLower);
        passLower.erase();
      }
      if(dictionaryPosition >= 0){
        return getStrengthString("weak", "dictionary word");
      }
    }
    final int score = estimateBitsOfEntropy(pass, doCompositionCheck(pass));
    // Below 24 bits is weak, 24 to 29 is medium, and 30 or more is strong.
    if(score < 24){
      return getStrengthString("weak");
    }
    else if(score < 30){
      return getStrengthString("medium");
    }
    else{
      return getStrengthString("strong");
    }
  }
  
  
  private boolean doCompositionCheck(CString pass){
    int uppercaseCnt = 0;
    int lowercaseCnt = 0;
    int digitCnt = 0;
    int symbolCnt = 0;
    // Every character falls in exactly one class; anything that is neither upper case, lower case
    // nor a digit counts as a symbol, spaces included.
    for(Character ch : pass){
      char c = ch;
      if(Character.isUpperCase(c)){
        uppercaseCnt++;
      }
      else if(Character.isLowerCase(c)){
        lowercaseCnt++;
      }
      else if(Character.isDigit(c)){
        digitCnt++;
      }
      else{
        symbolCnt++;
      }
    }
    // Passes only with at least two upper, two lower, one digit and one symbol: "AbCd1!" passes,
    // while "Abcd1!" fails with one uppercase letter.
    return uppercaseCnt >= 2 && lowercaseCnt >= 2 && digitCnt >= 1
        && symbolCnt >= 1;
  }
  
  
  // 4 bits for the first character, 2 for each of the next 7,
  // 1.5 for each of the next 12 and 1 for every further character
  protected int estimateBitsOfEntropy(CString pass, boolean doCompositionCheck){
    // With 10 characters the score is 4 + 7*2 + 2*1.5 = 21, plus DICTIONARY_BONUS[10] = 4 for 25,
    // which is medium; the composition bonus of 6 would lift it to 31, which is strong. Nine
    // characters give 19.5, rounded up to 20.
    int charactersRemaining = pass.length();
    
    
    float score = 0f;
    if(charactersRemaining >= 1){
      score += 4f;
      charactersRemaining--;
    }
    for(int i = 0; i < 7; i++){
      if(charactersRemaining != 0){
        score += 2f;
        charactersRemaining--;
      }
      else{
        break;
      }
    }
    for(int i = 0; i < 12; i++){
      if(charactersRemaining != 0){
        score += 1.5f;
        charactersRemaining--;
      }
      else{
        break;
      }
    }
    for(; charactersRemaining > 0; charactersRemaining--){
      score += 1f;
    }
    int totalEntropy = (int) Math.ceil(score);
    
    
    if(doCompositionCheck){
      totalEntropy += 6;
    }
    
    // Only lengths below 15 get a bonus from the table; longer passphrases get none.
    if(pass.length() < DICTIONARY_BONUS.length){
      totalEntropy += DICTIONARY_BONUS[pass.length()];
    }
    
    return totalEntropy;
  }
  
  
  /**
   * Indexed by passphrase length, from 0 to 14.
   */
  private static final int[] DICTIONARY_BONUS =
      { 0, 0, 0, 0, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 0 };
  
  
  public String getPasswordReqs(CString pass){
    // testPasswordRequirements returns a passing result for any input, so this enables the verify
    // field and returns the success text.
    PasswordRequirementsTest prt = testPasswordRequirements(pass.directArray());
    if(prt.result){
      verifyField.setEnabled(true);
      return "Password meets all requirements";
    }
    else{
      StringBuilder sb =
          new StringBuilder("<html><body>Requirements remaining<br/>");
      for(String s : prt.texts)
        sb.append(s).append("<br/>");
      sb.append("</body></html>");
      verifyField.setEnabled(false);
      return sb.toString();
    }
  }
  
  public static PasswordRequirementsTest testPasswordRequirements(
      char[] password){
    return PasswordRequirementsTest.PASS();
  }
  
  
  /**
   * Holds a pass flag and a list of messages for unmet requirements, which add fills through
   * String.format.
   */
  public static class PasswordRequirementsTest {
    public boolean result;
    public List<String> texts;
    public void add(String msg, Object... params){
      texts.add(String.format(msg, params));
    }
    
    
    public static PasswordPanel.PasswordRequirementsTest PASS(){
      return new PasswordRequirementsTest(true);
    }
    
    public static PasswordPanel.PasswordRequirementsTest FAIL(){
      return new PasswordRequirementsTest(false);
    }
    
    
    private PasswordRequirementsTest(boolean result){
      this.texts = new LinkedList<String>();
      this.result = result;
    }
  }
  
  
  public void addActionListener(ActionListener al){
    listeners.add(al);
  }
  
  public void clearActionListeners(){
    listeners.removeAll(listeners);
  }
  
  private void throwAction(ActionEvent ae){
    for(ActionListener al : listeners)
      al.actionPerformed(ae);
  }
  
  
  private static final String CAPS_TEXT = "<html><center><strong>" +
      "<font color=\"ff0000\">Caps lock is on</font>" +
      "</strong></center></html>";
  /**
   * Shared by all instances; it stays null until an encrypt-mode panel is built.
   */
  private static List<CString> dictionary = null;
  private final ArrayList<ActionListener> listeners =
      new ArrayList<ActionListener>();
  private AWTEventListener listener;
  private JLabel capsLockLabel;
  
  
  private JPasswordField passField = null;
  private Box strengthBox;
  private JPasswordField verifyField = null;
  private JButton okButton = null;
  private boolean capsStatus;
  private boolean capsDetectionSupported;
  private char passFieldEcho;
}
