/*
 * Swing panel where the user sets a passphrase length and per-class minimums, sees an entropy
 * rating, generates a passphrase, and copies it to the clipboard with a countdown; with an Add
 * button, it also passes the passphrase on to registered listeners. One static PasswordGenerator
 * is shared by every instance, so settings edited in one panel carry over to the next. The
 * spinners and the dialogs opened from the linked labels write straight into those shared
 * settings, and each such change recomputes the strength note. SecondaryConfigDialog is the modal
 * base for those dialogs: subclasses add rows, display() adds the buttons and blocks, and
 * wasUserClosed() tells the caller whether to keep the choices.
 */
package mivelia.ui.genpassword;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.WzdException;
import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.wizards.PasswordPanel;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;
import mivelia.util.StringUtils;
import mivelia.util.desktop.ClipboardUtil;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

@SuppressWarnings("CopyConstructorMissesField")
public class GenPasswordPanel extends GBJPanel implements ActionListener, ChangeListener, MouseListener {

    private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, GenPasswordPanel.class);

    static final int ICON_CLIPBOARD_SIZE = 28;
    /**
     * Icon drawn behind the countdown number on the copy label.
     */
    private static final Icon ICON_CLIPBOARD = UIU.iiByName("clipboard", ICON_CLIPBOARD_SIZE, "clipboard for countdown");

    static final String CONFIG_DIRECTIONS_LABEL = "Checked characters will be allowed in passphrases:";
    /**
     * Used as both the button text and its action command, so changing the wording also changes
     * what SecondaryConfigDialog.actionPerformed matches.
     */
    static final String CONFIG_RESTORE_LABEL = "Restore Built-In Defaults";
    /**
     * Like the restore label, this is also the action command compared in
     * SecondaryConfigDialog.actionPerformed.
     */
    static final String CONFIG_OK_LABEL = "OK";
    static final String SAVE_DEFAULT_LABEL = "Save Settings";

    /**
     * Chosen when the configured clipboard delay is above zero; COPY_TOOLTIP_EPILOGUE is appended
     * to whichever tooltip is picked.
     */
    static final String COPY_TOOLTIP_ACTIVE = "<html>When a password is copied, the system clipboard<br>" +
                                              "will be automatically <b>overwritten</b> at the end of<br>" +
                                              "the countdown.";
    static final String COPY_TOOLTIP_DISABLED = "<html>Automatic clipboard overwriting is disabled.";
    static final String COPY_TOOLTIP_EPILOGUE = "<br><br>This may be configured in Advanced Options.";

    /**
     * Created lazily by the first init and reused by every later panel, together with its current
     * settings.
     */
    private static PasswordGenerator PASSGEN = null;

    // instance vars
    private final ArrayList<ActionListener> listeners = new ArrayList<>();

    /**
     * Owner for error messages and for the modal character dialogs.
     */
    private Window parentWindow;

    /**
     * Built by createConfigPanel, which init must call before adding it to the panel.
     */
    private JPanel configPanel;

    /**
     * Each spinner maps to exactly one settings setter in stateChanged.
     */
    private JSpinner numChars;
    /**
     * The labels are clickable; mouseClicked compares the event source to these fields to pick a
     * dialog.
     */
    private JLabel numUpperLabel;
    private JLabel numLowerLabel;
    private JLabel numSpecialLabel;
    private JLabel numNumeralsLabel;

    private JSpinner numUpper;
    private JSpinner numLower;
    private JSpinner numSpecial;
    private JSpinner numNumerals;

    /**
     * Read-only; its text is what Copy sends to the clipboard and what getPassword returns.
     */
    private JTextField passwordField;
    /**
     * Holds the clipboard delay in client property "ew-delay". It shows the countdown and is
     * enabled only after a copy that has a positive delay.
     */
    private JLabel copyCountdownLabel;
    private JButton copyButton;
    /**
     * Stays null when the panel is built without an Add button; onClickGenerate checks for this.
     */
    private JButton addButton;
    private JLabel strengthNote;

    /**
     * While false, stateChanged returns at once so that spinner writes do not reach the settings.
     */
    private boolean spinnerStateChangeUseful = false;

    /**
     * If init throws WzdException, an error is shown and the panel is hidden, along with its
     * window when that window is a GenPasswordDialog; the panel may then be only partly built.
     */
    public GenPasswordPanel(final Window parentWindow,
                            final boolean buttonAdd,
                            final SecureRandomSource randomSource) {
        this.parentWindow = parentWindow;
        try {
            init(buttonAdd, randomSource);
        } catch (final WzdException wzdex) {
            JOptionPane.showMessageDialog(parentWindow,
                                          EncryptionWizard.logFailure("Cannot show password generation dialog",
                                                                      wzdex),
                                          "Cannot show password generation dialog",
                                          JOptionPane.ERROR_MESSAGE);
            // hide either me (the panel) or me (the dialog)
            setVisible(false);
            if (parentWindow instanceof GenPasswordDialog) {
                parentWindow.setVisible(false);
            }
        }
    }

    /**
     * The first call loads stored settings and builds the shared generator with randomSource;
     * later calls ignore randomSource and reuse the generator's current settings. The layout rows
     * are: config panel, separator, generate/field/countdown/copy/add, then the strength note.
     */
    private void init(final boolean buttonAdd, final SecureRandomSource randomSource) throws WzdException {
        PassGenSettings settings;
        if (PASSGEN == null) {
            settings = PassGenSettings.getSettings();
            PASSGEN = new PasswordGenerator(settings, randomSource);
        } else {
            settings = PASSGEN.getCurrentSettings();
        }
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // Must run before the spinner values are set below, because it creates the spinners.
        createConfigPanel();
        add(configPanel, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(20, 0, 0, 0);
        final JSeparator js = new JSeparator();
        js.setPreferredSize(new Dimension(400, 2));
        add(js, gbc);

        gbc.gridy++;
        // From here on, each control in this row takes a single column.
        gbc.gridwidth = 1;
        gbc.insets = new Insets(20, 0, 0, 0);
        final JButton generate = new JButton("Generate Passphrase");
        generate.setActionCommand("generate");
        generate.addActionListener(this);
        add(generate, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(20, 10, 0, 0);
        passwordField = new JTextField(20);
        passwordField.setEditable(false); // no typing
        add(passwordField, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(20, 10, 0, 0);
        copyCountdownLabel = new JLabel(null, ICON_CLIPBOARD, JLabel.CENTER);
        copyCountdownLabel.setHorizontalTextPosition(JLabel.CENTER);
        copyCountdownLabel.setVerticalTextPosition(JLabel.CENTER);
        copyCountdownLabel.setUI(new ClipboardLabelUI());
        // A delay of 0 or less means automatic overwriting is off: the label then shows only the
        // icon and the disabled tooltip. For example, a delay of 30 shows "30" with the active
        // tooltip.
        final Integer delay = ConfigManager.getPreferences().get_clipboard_clear_delay();
        // Stored on the label so onClickCopy uses the same delay that was read here.
        copyCountdownLabel.putClientProperty("ew-delay", delay);
        if (delay > 0) {
            copyCountdownLabel.setText(delay.toString());
        }
        Font font = copyCountdownLabel.getFont();
        // Scales the font to 90%, for example 12pt becomes 10.8pt, then makes it bold.
        font = font.deriveFont((float) (font.getSize2D() * 0.9));
        font = UIU.boldface(font);
        copyCountdownLabel.setFont(font);
        copyCountdownLabel.setToolTipText((delay > 0 ? COPY_TOOLTIP_ACTIVE : COPY_TOOLTIP_DISABLED) + COPY_TOOLTIP_EPILOGUE);
        UIU.constrainSizeToPreferred(copyCountdownLabel, SwingConstants.VERTICAL);
        // Stays disabled until a copy starts a countdown.
        copyCountdownLabel.setEnabled(false);
        add(copyCountdownLabel, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(20, 5, 0, 0);
        copyButton = new JButton("Copy");
        // Enabled only after a passphrase has been generated.
        copyButton.setEnabled(false);
        copyButton.setActionCommand("copy");
        copyButton.addActionListener(this);
        add(copyButton, gbc);

        if (buttonAdd) {
            gbc.gridx++;
            gbc.insets = new Insets(20, 10, 0, 0);
            addButton = new JButton("Add");
            addButton.setEnabled(false);
            addButton.setActionCommand("add");
            addButton.addActionListener(this);
            add(addButton, gbc);
        }

        // Back to column 0, spanning the full width, for the strength note.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(15, 0, 0, 0);
        strengthNote = new JLabel("");
        add(strengthNote, gbc);

        // Turns the guard off so that loading the stored values into the spinners does not go back
        // through stateChanged into the settings; it is turned on again once all five values are
        // set.
        spinnerStateChangeUseful = false;
        numChars.setValue(settings.getNumberOfChars());
        numUpper.setValue(settings.getMinimumUpper());
        numLower.setValue(settings.getMinimumLower());
        numSpecial.setValue(settings.getMinimumSpecial());
        numNumerals.setValue(settings.getMinimumNumerals());
        spinnerStateChangeUseful = true;

        // Shows the rating for the loaded settings before the user changes anything.
        getEntropyString();
    }

    /**
     * Lays out a 3-row grid of label/spinner pairs in two column pairs: length beside numerals,
     * lowercase beside specials, uppercase beside the Save button. Length runs from 1 to 100; each
     * minimum runs from 0 to 100.
     */
    private void createConfigPanel() {
        final int CHAR_MIN = 1;
        final int CHAR_MAX = 100;

        final int UPPER_MIN = 0;
        final int LOWER_MIN = 0;
        final int SPECIALS_MIN = 0;
        final int NUMBERS_MIN = 0;

        final int STEP = 1;

        final int INSET_HORIZ_BETWEEN_COLUMNS = 30;
        final int INSET_VERT_BETWEEN_ROWS = 15;

        configPanel = new GBJPanel();
        final GridBagConstraints gbc = new GridBagConstraints();

        // number of characters

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        final JLabel numberCharsLabel = new JLabel("<html><b>Number of Characters</b></html>");
        configPanel.add(numberCharsLabel, gbc);

        gbc.gridx = 1;
        gbc.insets = new Insets(0, 10, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        // Arguments are initial value, minimum, maximum and step; init replaces the initial value
        // with the stored setting.
        numChars = new JSpinner(new SpinnerNumberModel(CHAR_MIN, CHAR_MIN, CHAR_MAX, STEP));
        numChars.addChangeListener(this);
        configPanel.add(numChars, gbc);

        // START MIDDLE COLUMN
        gbc.gridx = 2;
        gbc.insets = new Insets(0, INSET_HORIZ_BETWEEN_COLUMNS, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        // The empty anchor only gives the word a link look; the click itself is handled by the
        // label's mouse listener.
        numNumeralsLabel = new JLabel("<html><b>Min <a href = \"\">Numerals</a></b></html>");
        numNumeralsLabel.addMouseListener(this);
        configPanel.add(numNumeralsLabel, gbc);

        gbc.gridx = 3;
        gbc.insets = new Insets(0, 10, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        // Each minimum may go up to the full length limit, so the minimums together can exceed the
        // length; onClickGenerate rejects that case.
        numNumerals = new JSpinner(new SpinnerNumberModel(NUMBERS_MIN, NUMBERS_MIN, CHAR_MAX, STEP));
        numNumerals.addChangeListener(this);
        configPanel.add(numNumerals, gbc);

        // START SECOND ROW
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, 0, 0, 0);
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        numLowerLabel = new JLabel("<html><b>Min <a href = \"\">Lowercase</a> Letters</b></html>");
        numLowerLabel.addMouseListener(this);
        configPanel.add(numLowerLabel, gbc);

        gbc.gridx = 1;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, 10, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        numLower = new JSpinner(new SpinnerNumberModel(LOWER_MIN, LOWER_MIN, CHAR_MAX, STEP));
        numLower.addChangeListener(this);
        configPanel.add(numLower, gbc);

        // START MIDDLE COLUMN
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, INSET_HORIZ_BETWEEN_COLUMNS, 0, 0);
        numSpecialLabel = new JLabel("<html><b>Min <a href = \"\">Special</a> Characters</b></html>");
        numSpecialLabel.addMouseListener(this);
        configPanel.add(numSpecialLabel, gbc);

        gbc.gridx = 3;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, 10, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        numSpecial = new JSpinner(new SpinnerNumberModel(SPECIALS_MIN, SPECIALS_MIN, CHAR_MAX, STEP));
        numSpecial.addChangeListener(this);
        configPanel.add(numSpecial, gbc);

        // START THIRD ROW
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        numUpperLabel = new JLabel("<html><b>Min <a href = \"\">Uppercase</a> Letters</b></html>");
        numUpperLabel.addMouseListener(this);
        configPanel.add(numUpperLabel, gbc);

        gbc.gridx = 1;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, 10, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        numUpper = new JSpinner(new SpinnerNumberModel(UPPER_MIN, UPPER_MIN, CHAR_MAX, STEP));
        numUpper.addChangeListener(this);
        configPanel.add(numUpper, gbc);

        // SAVE DEFAULT

        gbc.gridx = 2;
        // Spans columns 2 and 3, so the button sits under the specials pair.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(INSET_VERT_BETWEEN_ROWS, INSET_HORIZ_BETWEEN_COLUMNS, 0, 0);
        final JButton save = new JButton(SAVE_DEFAULT_LABEL);
        save.setActionCommand("save");
        save.addActionListener(this);
        configPanel.add(save, gbc);

    } // end createConfigPanel()

    // Updates the strength note from the current generator settings
    private void getEntropyString() {
        final PassGenSettings settings = PASSGEN.getCurrentSettings();
        int entropy = PasswordGenerator.bitsOfEntropy(settings.getNumberOfChars(),
                                                      settings.getMinimumLower() > 0,
                                                      settings.getMinimumUpper() > 0,
                                                      settings.getMinimumSpecial() > 0,
                                                      settings.getMinimumNumerals() > 0,
                                                      settings.getExcludedChars(),
                                                      settings.getLeadingSpecial());
        final StringBuilder esb = new StringBuilder("<html>Password generated would have ");
        // A negative value is shown as 0; the raw value is still what gets compared below, so it
        // rates WEAK.
        esb.append(entropy > 0 ? entropy : 0).append(" bits of entropy, which is").append("&nbsp;<b><font color=");
        if (entropy >= 49) {
            esb.append("\"green\">STRONG");
        } else if (entropy >= 32) {
            esb.append("\"AF7817\">MEDIUM");
        } else {
            esb.append("\"red\">WEAK");
        }
        esb.append("</font></b></html>");
        strengthNote.setText(esb.toString());
    }


    public void addActionListener(final ActionListener listener) {
        listeners.add(listener);
    }


    public void clearActionListeners() {
        // Removing the list's own elements from itself empties it.
        listeners.removeAll(listeners);
    }

    private void throwAction(final ActionEvent ae) {
        // Listeners run in registration order, on the calling thread.
        for (final ActionListener listener : listeners) {
            listener.actionPerformed(ae);
        }
    }

    /**
     * Commands come from the buttons built in init and createConfigPanel; any other command is
     * only logged.
     */
    public void actionPerformed(final ActionEvent ae) {
        final String command = ae.getActionCommand();
        switch (command) {
            case "generate":
                onClickGenerate();
                break;

            case "copy":
                onClickCopy();
                break;

            case "save":
                onClickSave();
                break;

            case "add":
                onClickAdd();
                break;

            default:
                LOGGER.error("Unknown button click:  {}", command);
                break;
        }
    }

    /**
     * Checks run in order: not all minimums zero, some class able to supply the first character,
     * and minimums fitting the length. For example, length 8 with minimums 3+3+2+2 = 10 is
     * rejected before any generation.
     */
    private void onClickGenerate() {
        // confirm min <= limit
        final PassGenSettings settings = PASSGEN.getCurrentSettings();

        final int limit = settings.getNumberOfChars();

        final int lower = settings.getMinimumLower();
        final int upper = settings.getMinimumUpper();
        final int numbers = settings.getMinimumNumerals();
        final int specials = settings.getMinimumSpecial();

        // cannot accept 0 for all
        if (lower == 0 && upper == 0 && specials == 0 && numbers == 0) {
            JOptionPane.showMessageDialog(this,
                                          "You cannot specify 0 for all character sets.");
            return;
        }

        // The all-zero case was already rejected, so only specials have a minimum here; if
        // passphrases may not start with a special, no class is left for the first character.
        if (upper == 0 && lower == 0 && numbers == 0 && settings.getLeadingSpecial() == false) {
            JOptionPane.showMessageDialog(this,
                                          "There are no choices possible for the first character.");
            return;
        }

        // make sure the limit is enough to hold minimums
        final int selSum = lower + upper + specials + numbers;

        if (selSum > limit) {
            JOptionPane.showMessageDialog(this,
                                          "Your chosen passphrase length (" + limit
                                          + ") is insufficient for the total minimum (" + selSum
                                          + ") characters selected.");
            return;
        }

        Pass pass = null;
        try {
            // The finally block restores the normal cursor even if generate throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            pass = PASSGEN.generate();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

        // A null result from generate means no passphrase meeting the criteria was found.
        if (pass == null) {
            JOptionPane.showMessageDialog(this,
                                          "A password satisfying these criteria could not be found within a reasonable time.");
            return;
        }

        passwordField.setText(pass.asString());
        copyButton.setEnabled(true);
        // Without an Add button, the requirements check is not needed.
        if (addButton == null) {
            return;
        }

        // figure out whether we can use the pw
        final PasswordPanel.PasswordRequirementsTest test = PasswordPanel.testPasswordRequirements(pass.asCharArray());
        if (test.result) {
            addButton.setEnabled(true);
            addButton.setToolTipText(null);
        } else {
            addButton.setEnabled(false);
            addButton.setToolTipText("<html>Missing<br/>" + StringUtils.join(test.texts, "<br/>"));
        }
    }

    /**
     * Hands the field text and the stored delay to ClipboardUtil.copySensitive. The first callback
     * writes each count into the label; the second puts the full delay back and disables the
     * label.
     */
    private void onClickCopy() {
        // countdown and copy/replace if needed
        final JLabel label = copyCountdownLabel;
        final Integer delay = (Integer) label.getClientProperty("ew-delay");
        ClipboardUtil.copySensitive(delay,
                                    null,
                                    passwordField.getText(),
                                    count -> label.setText(Integer.toString(count)),
                                    (count) -> {
            label.setText(delay.toString());
            label.setEnabled(false);
        } );
        // With a delay of 0 or less, the label is left disabled and without a number.
        if (delay > 0) {
            label.setText(delay.toString());
            label.setEnabled(true);
        }
    }

    /**
     * Saves the current settings and shows the returned file path, with Constants.EWFULL filling
     * the second placeholder.
     */
    private void onClickSave() {
        // save prefs
        final Path whereto = PASSGEN.getCurrentSettings().saveConfiguration();

        final JLabel holder = new JLabel(String.format(
                "<html>Current parameters have been saved to<br><font color=blue><u>%1$s</u></font><br>" +
                "and will be automatically reused for future passwords generated<br>by <b>%2$s</b>.<br><br>" +
                "To discard these parameters and return to the original values, either delete<br>that file or " +
                "click 'Restore Built-In Defaults' in each options dialog.",
                whereto.toString(),
                Constants.EWFULL));
        // The whole message label, not just the path, opens the saved location when clicked.
        holder.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent ev) {
                DesktopProvider.getInstance().openLocation(whereto);
            }
        });
        JOptionPane.showMessageDialog(this, holder);
    }

    /**
     * 1001 is ActionEvent.ACTION_PERFORMED; listeners can fetch the passphrase through
     * getPassword.
     */
    private void onClickAdd() {
        // notify the listeners that the generated passphrase should be added
        throwAction(new ActionEvent(this, 1001, "generate passphrase"));
    }


    /**
     * Writes the changed spinner's value directly into the shared generator settings, so the next
     * Generate uses it without saving.
     */
    public void stateChanged(final ChangeEvent changeEvent) {
        // ignore changes made while loading the settings into the spinners
        if (!spinnerStateChangeUseful) {
            return;
        }

        final JSpinner spinner = (JSpinner) changeEvent.getSource();
        // The values are Integers because every spinner model was built from int arguments.
        final int value = (Integer) spinner.getValue();
        final PassGenSettings settings = PASSGEN.getCurrentSettings();

        if (spinner.equals(numChars)) {
            settings.setNumberOfChars(value);
        } else if (spinner.equals(numUpper)) {
            settings.setMinimumUpper(value);
        } else if (spinner.equals(numLower)) {
            settings.setMinimumLower(value);
        } else if (spinner.equals(numSpecial)) {
            settings.setMinimumSpecial(value);
        } else if (spinner.equals(numNumerals)) {
            settings.setMinimumNumerals(value);
        }
        getEntropyString();
    }

    /**
     * Each linked label opens a modal dialog, seeded with whether certain characters are currently
     * allowed. Choices are written back as exclusion changes only when the user clicked OK. The
     * strength note is recomputed after any click on a watched label, even if the dialog was
     * cancelled.
     */
    public void mouseClicked(final MouseEvent mouseEvent) {
        final Object source = mouseEvent.getSource();
        final PassGenSettings settings = PASSGEN.getCurrentSettings();

        if (source.equals(numLowerLabel)) {
            final LowercaseDialog diag =
                    new LowercaseDialog(parentWindow,
                                        !settings.isCharExcluded('o'),
                                        !settings.isCharExcluded('l'));
            // Blocks here until the modal dialog is hidden.
            diag.display();
            // collect, result
            if (diag.wasUserClosed()) {
                // remember the user's choices
                if (diag.isOUsed()) {
                    settings.removeExcluded('o');
                } else {
                    settings.addExcluded('o');
                }
                if (diag.isLUsed()) {
                    settings.removeExcluded('l');
                } else {
                    settings.addExcluded('l');
                }
            }
        } else if (source.equals(numUpperLabel)) {
            final UppercaseDialog diag =
                    new UppercaseDialog(parentWindow,
                                        !settings.isCharExcluded('I'),
                                        !settings.isCharExcluded('O'),
                                        !settings.isCharExcluded('Q'));
            diag.display();
            if (diag.wasUserClosed()) {
                // remember the user's choices
                if (diag.isIUsed()) {
                    settings.removeExcluded('I');
                } else {
                    settings.addExcluded('I');
                }
                if (diag.isOUsed()) {
                    settings.removeExcluded('O');
                } else {
                    settings.addExcluded('O');
                }
                if (diag.isQUsed()) {
                    settings.removeExcluded('Q');
                } else {
                    settings.addExcluded('Q');
                }
            }
        } else if (source.equals(numSpecialLabel)) {
            final SpecialsDialog diag =
                    new SpecialsDialog(parentWindow,
                                       settings.getExcludedChars(),
                                       settings.getLeadingSpecial());
            diag.display();
            if (diag.wasUserClosed()) {
                // remember the user's choices
                settings.setLeadingSpecial(diag.mayStartWithSpecial());
                if (diag.userMadeChanges()) {
                    // the dialog shows only the specials, so the other exclusions are kept
                    final Collection<Character> excluded = new HashSet<>(settings.getExcludedChars());
                    excluded.removeAll(Arrays.asList(PasswordGenerator.ALL_SPECIALS));
                    excluded.addAll(diag.getExclusionChoices());
                    settings.setExcludedChars(excluded);
                }
            }
        } else if (source.equals(numNumeralsLabel)) {
            final NumberDialog diag =
                    new NumberDialog(parentWindow,
                                     !settings.isCharExcluded('0'),
                                     !settings.isCharExcluded('1'),
                                     !settings.isCharExcluded('6'));
            diag.display();
            if (diag.wasUserClosed()) {
                // remember the user's choices
                if (diag.is0Used()) {
                    settings.removeExcluded('0');
                } else {
                    settings.addExcluded('0');
                }
                if (diag.is1Used()) {
                    settings.removeExcluded('1');
                } else {
                    settings.addExcluded('1');
                }
                if (diag.is6Used()) {
                    settings.removeExcluded('6');
                } else {
                    settings.addExcluded('6');
                }
            }
        }
        getEntropyString();
    }

    public void mousePressed(final MouseEvent mouseEvent) {}

    public void mouseReleased(final MouseEvent mouseEvent) {}

    public void mouseEntered(final MouseEvent mouseEvent) {}

    public void mouseExited(final MouseEvent mouseEvent) {}


    /**
     * Returns the field text as a new char array; if nothing has been generated, this is an empty
     * array.
     */
    public char[] getPassword() {
        return passwordField.getText() != null ? passwordField.getText().toCharArray() : null;
    }


    /**
     * Application-modal base for the character-choice dialogs. The constructor adds the
     * instruction line at row 0; subclasses add their own rows; display() then appends the button
     * row, packs and shows the dialog.
     */
    static abstract class SecondaryConfigDialog extends JDialog implements ActionListener {

        // instance vars
        protected boolean userChanged = false;
        protected GridBagLayout grid = new GridBagLayout();
        /**
         * A single constraints object, changed in turn by the constructor, by subclasses and by
         * finishButtons.
         */
        protected GridBagConstraints constraints = new GridBagConstraints();
        protected JPanel mainPanel = new JPanel(grid);

        protected SecondaryConfigDialog(final Window parent, final String title) {
            super(parent, title, ModalityType.APPLICATION_MODAL);

            mainPanel.setBorder(
                    BorderFactory.createEmptyBorder(10, 10, 10, 10));

            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            final JLabel instructs = new JLabel(CONFIG_DIRECTIONS_LABEL);
            grid.setConstraints(instructs, constraints);
            mainPanel.add(instructs);
        }

        /**
         * Glue on both sides centres the Restore and OK buttons.
         */
        protected void finishButtons() {
            // OK, restore
            final Box box = Box.createHorizontalBox();
            final JButton restore = new JButton(CONFIG_RESTORE_LABEL);
            restore.setActionCommand(CONFIG_RESTORE_LABEL);
            restore.addActionListener(this);
            box.add(Box.createHorizontalGlue());
            box.add(restore);
            box.add(Box.createHorizontalStrut(10));
            final JButton ok = new JButton(CONFIG_OK_LABEL);
            ok.setActionCommand(CONFIG_OK_LABEL);
            ok.addActionListener(this);
            box.add(ok);
            box.add(Box.createHorizontalGlue());

            constraints.gridx = 0;
            // RELATIVE places the button box below the last row added.
            constraints.gridy = GridBagConstraints.RELATIVE;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.insets = new Insets(10, 0, 0, 0);
            grid.setConstraints(box, constraints);
            mainPanel.add(box);

            add(mainPanel);

            // do focus/default stuff
            addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(final WindowEvent windowEvent) {
                    ok.requestFocusInWindow();
                }
            });

            setLocationRelativeTo(getParent());
        } // end finishButtons()

        /**
         * Restore calls the subclass's restoreDefaults and repaints. OK records acceptance and
         * hides the dialog, which lets display() return; closing the window any other way leaves
         * userChanged false.
         */
        public void actionPerformed(final ActionEvent actionEvent) {
            final String cmd = actionEvent.getActionCommand();

            if (cmd.equals(CONFIG_RESTORE_LABEL)) {
                restoreDefaults();
                repaint();
            } else if (cmd.equals(CONFIG_OK_LABEL)) {
                // continue
                userChanged = true;
                setVisible(false);
            }
        }

        /**
         * Returns this so calls can be chained; it returns only after the modal dialog is hidden.
         */
        public SecondaryConfigDialog display() {
            finishButtons();
            pack();
            setVisible(true);
            return this;
        }

        /**
         * Subclasses reset their controls to the built-in choices.
         */
        protected abstract void restoreDefaults();

        /**
         * True only after OK; Restore by itself does not set it.
         */
        public boolean wasUserClosed() {
            return userChanged;
        }

    } // end static class SecondaryConfigDialog

} // end class GenPasswordPanel
