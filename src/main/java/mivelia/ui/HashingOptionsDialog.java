/*
 * Shows a modal, frameless popup where the user picks how hash output strings look: upper or lower
 * case, and an optional one-character byte separator. show() lengthens the shared tooltip dismiss
 * delay, builds the options panel from the stored preferences, and places the dialog beside an
 * anchor component. Each edit is written straight to the ConfigManager preferences as it happens.
 * A preference listener keeps the "current separator" label up to date until the panel stops
 * showing, and is then removed. The Close button refreshes every active FileInfoDialog and puts
 * the tooltip delay back.
 */
package mivelia.ui;

import mivelia.ui.bits.ConstrainedLabel;
import mivelia.ui.bits.GBJPanel;
import mivelia.util.StringUtils;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;

public class HashingOptionsDialog extends JDialog
{
  private static final Color HOD_BG = UIU.Colors.STANDARD_SUB_BG;
  private static final String INST = "<html>" +
    "Display options also affect the text put on the clipboard by the " +
    "\"Copy\" buttons, and the default appearance printed by the " +
    "command-line mode." +
    "<br><br>All choices made here will persist for subsequent sessions.";
  private static final String UPPER_INST = StringUtils.wrapHTML("Any modern " +
    "checksum/hashing output strings are always <b>case-insensitive</b>, and " +
    "should be compared as such.  That is, <i>2BA93D</i> and <i>2ba93d</i> " +
    "are matching hash outputs.  Choose the display option that works best " +
    "for you.##Uppercase is traditional, but lowercase is often easier to read.");
  private static final String UPPER_DESCRIP =
    "<html>Whether to display the output strings in " +
    "<b>ALL&nbsp;CAPITALS</b> or <b>all&nbsp;lowercase</b>.";
  private static final String SEP_INST = StringUtils.wrapHTML("Each byte " +
    "of the output is shown as a pair of hexidecimal characters.  For ease " +
    "of reading, you can choose to insert a separator between bytes.  " +
    "Any separator should be <b>ignored</b> when comparing output strings." +
    "##Common separators are a hyphen (-), a colon (:), or a space " +
    "character.");
  private static final String SEP_DESCRIP = "<html>Separator between " +
    "bytes.&nbsp;&nbsp;Only one character will be used; leave completely " +
    "blank to not use any separator.&nbsp;&nbsp;Press the <b>Enter</b> key " +
    "after typing to confirm the change.";

  /**
   * The dialog is modal, so setVisible(true) at the end blocks until it is hidden; the parent must
   * sit inside a Dialog window or the cast below throws ClassCastException.
   */
  public static void show(Component parent, JComponent anchor)
  {
    // set TTM dismiss to 30 seconds while option dialog shows
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    // The old delay is passed to the dialog so Close can restore it; meanwhile tooltips on the
    // help icons stay up for 30 seconds.
    int origDismissDelay = ttm.getDismissDelay();
    ttm.setDismissDelay(30000);

    // the parent's window is expected to be a Dialog
    Dialog win = (Dialog)UIU.getWindowForComponent(parent);
    HashingOptionsDialog dialog = new HashingOptionsDialog(win, optionsPanel(),
                                                           origDismissDelay);
    // set the location with the Y centered on the anchor
    Point pos = anchor.getLocationOnScreen();
    // The dialog's top-left corner goes at the anchor's left edge and vertical middle; for an
    // anchor at screen y 100 and 30 pixels high, the top lands at y 115.
    pos.y += anchor.getHeight() / 2;
    dialog.setLocation(pos);
    dialog.setVisible(true);
  }

  private static final long serialVersionUID = 3772099251786742180L;

  /**
   * Reads the current preferences, wires each control to write back to them, and lays the rows out
   * on a four-column grid whose first column stays empty.
   */
  private static JPanel optionsPanel()
  {
    ConfigManager confMgr = ConfigManager.getPreferences();

    final JCheckBox ucb = new JCheckBox("Uppercase");
    ucb.setSelected(confMgr.get_hash_upper());
    ucb.addActionListener(
      event -> {
        // Each click flips the stored flag instead of reading the box; the box was set from the
        // same flag, so the two change together.
        confMgr.set_hash_upper(!confMgr.get_hash_upper());
    });

    String sepText = confMgr.get_hash_separator();
    if (!sepText.isEmpty()) {
      sepText = sepText.substring(0, 1);
    }
    final JTextField sep_tf = new JTextField(sepText, 2);

    final JLabel sep_desc = new JLabel();

    // Fires only when Enter is pressed in the field; typing alone stores nothing.
    sep_tf.addActionListener(
      event -> {
        String sep = sep_tf.getText();
        if (!sep.isEmpty()) {
          char ch = sep.charAt(0);
          // The ranges are the ASCII digits and the letters A-F and a-f, the characters that make
          // up the hex output, so a separator from them could not be told apart from data. A
          // rejected entry leaves the stored value unchanged while the field keeps the typed text.
          // For example, "-x" stores "-", "b:" is rejected, and empty text stores "", which turns
          // separators off.
          if (  (((ch >= 0x61) && (ch <= 0x66))
               ||((ch >= 0x41) && (ch <= 0x46))
               ||((ch >= 0x30) && (ch <= 0x39)) ))
          {
            return; // failed validation, don't commit to pref, keep old
          } else {
            sep = String.valueOf(ch); // keep only first char (in case a whole
                                      // string is pasted here)
          }
        }
        sep_tf.setText(sep);
        confMgr.set_hash_separator(sep);
      });

    // Set up back-end hooks
    final Object for_removal;
    // The returned handle is kept so the hierarchy listener below can unregister this exact
    // callback.
    for_removal = confMgr.addListener("hash_separator",
                                      "format and display current sep", (String sep) -> {
      String sep_desc_text;
      if (sep.isEmpty())
        sep_desc_text = "&lt;none&gt;";
      else if (sep.equals(" "))
        sep_desc_text = "&lt;space&gt;";
      else
        sep_desc_text = "&nbsp;" + sep + "&nbsp;&nbsp;&nbsp;";
      sep_desc.setText("<html>Current&nbsp;separator&nbsp;is&nbsp;<b>" +
                         sep_desc_text + "</b></html>");
    });

    // Called only after the listener above is registered, so the separator label can receive
    // whatever this broadcasts.
    confMgr.broadcastCurrentRecent();

    final JPanel options = new GBJPanel();
    GBJPanel.Builder layout = ((GBJPanel)options).buildByColumn(
      // I: leading column
      c -> {
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(9, 0, 0, 0);
      },
      // II: checkbox/textfield column
      c -> {
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(10, 5, 0, 0);
      },
      // III: description column
      c -> {
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 10, 0, 10);
      },
      // IV: question mark column
      c -> {
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 0, 0, 10);
        c.weightx = 0.9;
      });

    // Changing gridy on this constraints object selects the row that the following place() calls
    // fill.
    GridBagConstraints c = layout.constraints();
    c.gridy = 0;

    // BEGIN Upper/lowercase

    // "checkbox: choose upper(true) or lower(false) case for display"
    layout.place(1, ucb);

    JComponent qHelp = null;
    JLabel label = new ConstrainedLabel(UPPER_DESCRIP, 300);
    layout.place(2, label);

    qHelp = UIU.iconQuestionHover(UPPER_INST);
    layout.place(3, qHelp);

    c.gridy++;
    // END Upper/lowercase

    // BEGIN Separator

    // for the separator description, we need to manually create a
    // constraint set that makes it start in col 0 and cross 4 columns
    GridBagConstraints enormity = (GridBagConstraints)c.clone();
    // Cloned so that these full-width settings stay out of the constraints used by later place()
    // calls; gridx 0 with gridwidth 4 spans all four columns.
    enormity.gridx = 0;
    enormity.gridwidth = 4;
    enormity.anchor = GridBagConstraints.CENTER;
    enormity.fill = GridBagConstraints.HORIZONTAL;
    enormity.insets = new Insets(20, 20, 0, 10);

    // insert SEP_DESCRIP with that constraint set...
    label = new ConstrainedLabel(SEP_DESCRIP, 450);
    options.add(label, enormity);

    c.gridy++;

    // next, the separator text-field
    layout.place(1, sep_tf);

    label = sep_desc;
    layout.place(2, label);

    qHelp = UIU.iconQuestionHover(SEP_INST);
    layout.place(3, qHelp);

    options.addHierarchyListener(
      new HierarchyListener() {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
          // Hierarchy events also report other kinds of change, so the mask picks out showing
          // changes. Once the panel is no longer showing, the separator callback is removed and
          // preference changes stop reaching this label.
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) ==
              HierarchyEvent.SHOWING_CHANGED)
          {
            if (!options.isShowing()) {
              confMgr.removeListener("hash_separator",
                                     for_removal);
            }
          }
        }
      });

    return options;
  }

  /**
   * Instructions go on top, the options panel in the centre, and a separator with the Close button
   * at the bottom; the root pane's titled line border stands in for a window title bar.
   */
  private HashingOptionsDialog(Dialog parent, JPanel options,
                               final int restore_TTM_dismiss)
  {
    super(parent, true);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setUndecorated(true);
    setOpacity(1.0F); // no transparency
    setBackground(UIU.Colors.USAF_BLUE);

    JPanel contentPane = new JPanel(new BorderLayout());

    Box topBox = Box.createVerticalBox();
    JPanel topPanel = new JPanel();
    topBox.add(topPanel);
    JSeparator topSep = new JSeparator(SwingConstants.HORIZONTAL);
    topSep.setBackground(HOD_BG);
    topBox.add(topSep);

    Box bottomBox = Box.createVerticalBox();
    JPanel bottomPanel = new JPanel();

    JSeparator bottomSep = new JSeparator(SwingConstants.HORIZONTAL);
    bottomSep.setBackground(HOD_BG);
    bottomBox.add(Box.createRigidArea(new Dimension(16, 8)));
    bottomBox.add(bottomSep);
    bottomBox.add(bottomPanel);

    contentPane.add(topBox, BorderLayout.NORTH);
    contentPane.add(options, BorderLayout.CENTER);
    contentPane.add(bottomBox, BorderLayout.SOUTH);

    setMinimumSize(new Dimension(500, 200));
    setContentPane(contentPane);

    TitledBorder b =
      BorderFactory.createTitledBorder(
        BorderFactory.createLineBorder(Color.WHITE, 2, true), "Hash Formatting Options");
    b.setTitleColor(Color.WHITE);
    getRootPane().setBorder(b);

    for (JPanel p : Arrays.asList(topPanel, options, bottomPanel)) {
      p.setOpaque(true);
      p.setBackground(HOD_BG);
    }

    ActionListener close_act = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Refreshing each open FileInfoDialog applies a changed case or separator at once. Hiding
        // the dialog ends the modal wait in show(), and the delay saved there is then restored.
        for (FileInfoDialog fid : FileInfoDialog.getActiveDialogs()) {
          fid.updateTexts();
        }
        HashingOptionsDialog.this.setVisible(false);
        ToolTipManager.sharedInstance().setDismissDelay(restore_TTM_dismiss);
      }
    };

    JLabel label;
    label = new ConstrainedLabel(400);
    label.setText(INST);
    topPanel.add(label);

    final JButton close = new JButton("Close");
    close.addActionListener(close_act);
    bottomPanel.add(close);

    WindowAdapter wa =
      new WindowAdapter() {
        // Only the first focus gain moves focus to Close; later refocusing leaves focus where the
        // user put it.
        private boolean got_focus = false;
        @Override
        public void windowGainedFocus(WindowEvent we)
        {
          if (!got_focus) {
            close.requestFocusInWindow();
            got_focus = true;
          }
        }
      };

    this.addWindowListener(wa);
    // windowGainedFocus reaches the adapter only through this focus-listener registration.
    this.addWindowFocusListener(wa);

    pack();
    setResizable(false);
  }
}
