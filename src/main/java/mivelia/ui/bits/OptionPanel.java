package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * OptionPanel supports modal display of content with a row of buttons along
 * the bottom. Modal blocks until any button is pressed.
 */
public class OptionPanel extends GlassPanel implements ActionListener {
    /**
     * Holds the id of the last pressed button; volatile so the thread returning from showPanel
     * sees the value its handler set.
     */
    protected volatile int result = 0;
    private JLabel message = null;
    private JLabel help = null;
    private JPanel content = null;
    private JPanel buttons = null;
    /**
     * When an option button is pressed, we record its text here.
     * 
     * @see #getSelectedOption()
     */
    private String selectedOption;
    /**
     * If one of {@link #showPanel()} or {@link #showPanel(String)} is used,
     * this may come in handy
     */
    private List<JButton> options;
    
    /**
     * Bit flags, combined with OR to choose the standard buttons given to createButtons.
     */
    public static final int OK = 0x2;
    public static final int CANCEL = 0x4;
    public static final int YES = 0x8;
    public static final int YES_ALL = 0x10;
    public static final int NO = 0x20;
    public static final int NO_ALL = 0x40;
    public static final int ERROR = 0x80;
    public static final String OPT_ENC_CERT = "PKI certificate(s)";
    public static final String OPT_ENC_PASS = "Passphrase";
    public static final String OPT_ENC_BOTH = "Both";
    public static final String OPT_DEC_CKEY = "CAC";
    public static final String OPT_DEC_FKEY = "Private key file";
    public static final String OPT_DEC_PASS = "Passphrase";

    /**
     * Constructor for subclasses.
     */
    protected OptionPanel() {
        setDoubleBuffered(true);
    }//ctr

    /**
     * @param content
     * @param message
     * @param buttons
     */
    public OptionPanel(JComponent content, String message,
            List<JButton> buttons, String helpText) {
        initialize(content, message, buttons, helpText);
    }//ctr

    /**
     * 
     * When you choose to use this constructor, you should probably not call
     * {@link #showPanel(String)}
     * 
     * 
     * A "generic" constructor that puts Strings in the center (in one
     * column) and makes them buttons.
     * 
     * For buttons we 1) utilize JButton and 2) locate in "message" row.
     * 
     * @param labels
     * @param message
     * @param buttonFlags
     * @param helpText
     * @see #showPanel()
     * @see #showPanel(String)
     */
    public OptionPanel(final List<String> labels, String message, int buttonFlags, String helpText) {
        // One row per label with 16 px between rows; an empty list gives zero rows, which
        // GridLayout accepts only because columns is 1.
        JPanel contentPanel = new JPanel(new GridLayout(labels.size(), 1, 0, 16));
        contentPanel.setOpaque(false);
        options = new LinkedList<JButton>();
        for (String option : labels) {
            final JButton b = new JButton(option);
            options.add(b);
            
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Option buttons all report OK; which one was pressed is found through
                    // getSelectedOption().
                    OptionPanel.this.setResult(OK);
                    selectedOption = b.getText();
                    // Hiding the panel ends the modal loop and lets showPanel return.
                    OptionPanel.this.setVisible(false);
                }//
            });//
            contentPanel.add(b);
        }//for
        // Standard buttons from the flags go in the bottom row, apart from the option buttons in
        // the center.
        List<JButton> bl = createButtons(buttonFlags);
        initialize(contentPanel, message, bl, helpText);
    }//ctr

    /**
     * See the note at the above constructor. Using this constructor may be
     * better for use with {@link #showPanel(String)}.
     * 
     * @param labels
     * @param message
     * @param buttonFlags
     * @see #OptionPanel(List, String, int, String)
     * @see #showPanel()
     * @see #showPanel(String)
     */
    public OptionPanel(List<String> labels, String message, int buttonFlags) {
        this(labels, message, buttonFlags, null);
    }//ctr

    /**
     * Will provide the specified buttons on the panel.
     * 
     * @see #initialize(JComponent, String, List, String)
     */
    public OptionPanel(JComponent content, String message, List<JButton> buttons) {
        initialize(content, message, buttons, null);
    }//ctr

    /**
     * Will provide any of the standard buttons indicated.
     */
    public OptionPanel(JComponent content, String message, int buttonFlags,
            String helpText) {
        this.initialize(content, message, createButtons(buttonFlags), helpText);
    }//ctr

    /**
     * Will provide any of the standard buttons indicated (w/o helptext).
     */
    public OptionPanel(JComponent content, String message, int buttonFlags) {
        this.initialize(content, message, createButtons(buttonFlags), null);
    }//ctr

    /**
     * Any of the above should call this to perform the shared logic.
     * 
     * @param message
     * @param content
     * @param buttons
     * @param helpText
     */
    protected void initialize(JComponent content, String message,
            List<JButton> buttons, String helpText) {
        setDoubleBuffered(true);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        //
        Box mainpanel = Box.createVerticalBox();
        add(mainpanel, BorderLayout.CENTER);
        //
        JPanel up_part = new JPanel(new BorderLayout());
        up_part.setOpaque(false);
        mainpanel.add(up_part);
        up_part.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        //
        this.message = new JLabel("", JLabel.CENTER);
        this.message.setAlignmentX(0.5f);
        //
        // bump up font scale
        Font messageFont = this.message.getFont();
        this.message.setFont(messageFont.deriveFont(messageFont
                .getSize2D() * 1.25f));
        //
        up_part.add(this.message, BorderLayout.SOUTH);
        //
        Box center_part = Box.createHorizontalBox();
        center_part.add(Box.createHorizontalGlue());
        mainpanel.add(center_part);
        //
        this.content = new JPanel(new GridLayout(1, 0));
        this.content.setOpaque(false);
        this.content.setBorder(BorderFactory.createEmptyBorder(32, 16, 32, 16));
        // placeholder, replaced by setContent()
        this.content.add(Box.createRigidArea(new Dimension(0, 0)));
        center_part.add(this.content);
        //
        center_part.add(Box.createHorizontalGlue());
        //
        JPanel low_part = new JPanel(new BorderLayout());
        low_part.setOpaque(false);
        mainpanel.add(low_part);
        //
        Box help_panel = Box.createHorizontalBox();
        help_panel.add(Box.createRigidArea(new Dimension(16, 0)));
        this.help = new JLabel("", JLabel.CENTER);
        this.help.setAlignmentX(0f);
        help_panel.add(this.help);
        help_panel.add(Box.createRigidArea(new Dimension(16, 0)));
        low_part.add(help_panel, BorderLayout.NORTH);
        low_part.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        //
        this.buttons = new JPanel(new GridLayout(1, 0, 8/* hgap */, 0));
        this.buttons.setOpaque(false);
        Box low_part_area = Box.createHorizontalBox();
        low_part_area.add(Box.createHorizontalGlue());
        low_part_area.add(this.buttons);
        low_part_area.add(Box.createHorizontalGlue());
        add(low_part_area, BorderLayout.SOUTH);
        //
        // Last minute
        this.setMessage(message);
        this.setContent(content);
        this.setButtons(buttons);
        this.setHelpText(helpText);
        //
    }//initialize

    /**
     * Make buttons from the given flags. Override to build custom
     * buttons. These will ultimately wind up in {@link #buttons}.
     * 
     * @param buttonFlags
     * @see #getButton(int)
     */
    protected List<JButton> createButtons(int buttonFlags) {
        List<JButton> myList = new LinkedList<JButton>();
        //
        // In the order defined
        if ((buttonFlags & CANCEL) != 0) {
            JButton b = new IdButton("Cancel", CANCEL);
            b.addActionListener(this);
            myList.add(b);
        }
        //
        if ((buttonFlags & OK) != 0) {
            JButton b = new IdButton("Ok", OK);
            b.addActionListener(this);
            myList.add(b);
        }
        //
        if ((buttonFlags & YES) != 0) {
            JButton b = new IdButton("Yes", YES);
            b.addActionListener(this);
            myList.add(b);
        }
        //
        if ((buttonFlags & YES_ALL) != 0) {
            JButton b = new IdButton("Yes to all", YES_ALL);
            b.addActionListener(this);
            myList.add(b);
        }
        //
        if ((buttonFlags & NO) != 0) {
            JButton b = new IdButton("No", NO);
            b.addActionListener(this);
            myList.add(b);
        }
        //
        if ((buttonFlags & NO_ALL) != 0) {
            JButton b = new IdButton("No to all", NO_ALL);
            b.addActionListener(this);
            myList.add(b);
        }
        //
        return myList;
    }//createButtons

    protected synchronized void setResult(int resultFlag) {
        result = resultFlag;
    }
    
    /**
     * Text of the option button that was pressed, if the panel was created
     * with a list of option labels.
     * 
     * @return See desc.
     */
    public String getSelectedOption() {
        return selectedOption;
    }//getSelectedOption

    /**
     * Set the message to be displayed along the top. Default is ""
     * 
     * @param message
     *            An html-formatted message.
     */
    public void setMessage(String message) {
        if (message == null)
            this.message.setVisible(false);
        else {
            // The text is wrapped as HTML, so markup in the message is rendered and not shown as
            // written.
            this.message.setText("<html><center>" + message + "</center></html>");
            this.message.setVisible(true);
        }//
    }//setMessage

    /**
     * Set the message along the bottom.
     * 
     * @param helptext
     *            An html-formatted message.
     */
    public void setHelpText(String helptext) {
        if (helptext == null)
            this.help.setVisible(false);
        else {
            this.help.setText("<html>" + helptext + "</html>");
            this.help.setVisible(true);
        }//
    }//setHelpText

    /**
     * Set the "center content-area" to JComponent provided.
     * 
     * @param content
     */
    public void setContent(JComponent content) {
        // remove old
        this.content.removeAll();
        //
        if (content == null)
            this.content.setVisible(false);
        else {
            this.content.add(content);
            UIU.constrainMaxHeight(this.content);
            this.content.setVisible(true);
        }//
    }//setContent

    /**
     * @param button
     * @param index
     *            The index for the button.
     */
    protected void addButton(JButton button, int index) {
        buttons.add(button, index);
        UIU.constrainSizeToPreferred(buttons, 2);
    }//addButton

    /**
     * 
     * @see #addButton(JButton, int)
     */
    protected void addButton(JButton button) {
        // Index -1 appends at the end.
        this.addButton(button, -1);
    }//addButton

    /**
     * Removes button from {@link #buttons} panel.
     */
    protected void removeButton(JButton button) {
        buttons.remove(button);
        UIU.constrainSizeToPreferred(buttons, 2);
    }//removeButton

    /**
     * 
     * @return True if button is found in {@link #buttons}
     * @param button
     */
    protected boolean isButtonInstalled(JButton button) {
        return this.buttons.isAncestorOf(button);
    }//isButtonInstalled

    /**
     * Set the buttons along the bottom.
     * 
     * @param buttonList
     */
    public void setButtons(List<JButton> buttonList) {
        this.buttons.removeAll();
        if (buttonList == null)
            this.buttons.setVisible(false);
        else {
            for (Iterator<JButton> iBtn = buttonList.iterator(); iBtn
                    .hasNext();) {
                JButton button = iBtn.next();
                this.buttons.add(button);
            }//for
            UIU.constrainSizeToPreferred(this.buttons,
                    2);
            this.buttons.setVisible(true);
        }//
    }//setButtons

    /**
     * Records the id of the pressed button as the result and hides the panel.
     * 
     * @param ae
     *            The event
     */
    public void actionPerformed(ActionEvent ae) {
        // Option buttons have their own listener, so only standard IdButtons set a result here.
        if (!(ae.getSource() instanceof IdButton))
            return;
        setResult( ((IdButton)ae.getSource()).getId() );
        hidePanel();
    }//actionPerformed

    public void hidePanel() {
        // stopModal runs first, so a waiting thread is woken even if setVisible is overridden.
        stopModal();
        setVisible(false);
    }

    /**
     * Do the same as {@link #showPanel()}, setting focus to "focusMe" when
     * the
     * "dialog is up".
     * 
     * @see #showPanel()
     * @param focusMe
     * @return See {@link #showPanel()}.
     */
    protected int showPanel(Component focusMe) {
        // Shown before focus is requested, since a component that is not showing cannot take
        // focus.
        setVisible(true);
        focusMe.requestFocusInWindow();
        startModal();

        // startModal returns only once the panel is hidden, so result now holds the pressed
        // button's id.
        return result;
    }//showPanel

    /**
     * Use this in place of {@link #showPanel()} if you created instance with
     * a
     * list of Strings for buttons.
     * 
     * @return Selected option.
     * @see #OptionPanel(List, String, int)
     * @see #showPanel()
     */
    public int showPanel(String optionSelect) {
        // options is null unless the label-list constructor was used, so this throws
        // NullPointerException for other panels.
        for (Iterator<JButton> iter = options.iterator(); iter.hasNext();) {
            JButton b = iter.next();
            if (b.getText().equals(optionSelect))
                return showPanel(b);
        }//for
        // If no label matches, the panel is shown without moving focus.
        return showPanel();
    }//showPanel
    
    /**
     * Shown panel will be modal until {@link #hidePanel()}, e.g. when button
     * pressed, is called.
     * 
     * @return Any of choice options
     */
    public int showPanel() {
        setVisible(true);
        startModal();
        return result;
    }//showPanel

    protected IdButton getButton(int id) {
        for (Component compo : buttons.getComponents()) {
            if (compo instanceof IdButton) {
                IdButton button = (IdButton) compo;
                if (button.getId() == id)
                    return button;
            }
        }//for
        
        return null;
    }//getButton
    
    public boolean isButtonEnabled(int id) {
        // getButton returns null for an id with no button, so this throws where enable and disable
        // do nothing.
        return this.getButton(id).isEnabled();
    }//
    
    public void enableButton(int id) {
        IdButton b = this.getButton(id);
        if (b != null)
            b.setEnabled(true);
    }//
    
    public void disableButton(int id) {
        IdButton b = this.getButton(id);
        if (b != null)
            b.setEnabled(false);
    }//
    
    class IdButton extends GlassButton {

        /**
         * -1 matches none of the flag values.
         */
        private int id = -1;
        
        public IdButton(String label, int id) {
            super(label);
            this.id = id;
        }//ctr
        
        public int getId() {
            return id;
        }//
        
    }//class
    
}//OptionPanel
