/*
 * Provides the advanced-options tab that chooses which hash algorithms are enabled by default. A
 * PickList holds the known algorithms on the left, sorted, and the enabled algorithms on the
 * right, in their stored order. makeTab fills it from the comma-separated hash-defaults
 * preference. savePrefs joins the right-hand rows back into that form. A static initializer fills
 * placeholders in the shared instruction text once per class load. _plist is created only in
 * makeTab, so makeTab must run before savePrefs.
 */
package mivelia.ui.wizards;

import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.ui.HashingOptionsDialog;
import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.PickList;
import mivelia.wizard.ActionManager;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

      public class AdvOpt_MessageDigests implements AdvOptionsPanel.Option {
         private static final String[] INSTRUCTIONS = new String[] {
            // 1:
            "Choosing \"@GETINFO@\" from the main display, or using the MS-Windows"
            + " \"Send&nbsp;To\" entry for hashes, will use the algorithms in the <b>Enabled</b>"
            + " column."
            ,
            // 2:
            "The choice of <b>enabled</b> algorithms may be overridden via command-line options;"
            + " see '-Hhelp/--hash=help' for details."
            ,
            // 3:
            "Any algorithms <font color=\"#@GRAY@\">in faded gray</font>"
            + " are unavailable in the currently executing Java Runtime Environment.  You can"
            + " still <b>enable</b> them, but doing so without also making provision to"
            + " supply their implementation will merely cause errors when you"
            + " try to use them."
            ,
            // 4
            "Hash strings may be formatted in various display styles for human consumption."
            + "  These display choices may be changed here, or via command-line options,"
            + " or on the hash display windows themselves."
         };

         // gear icon for the display options button
         private static final Icon ICON_GEAR = UIU.iiByName("gear", 12, "gear cogwheel");

         private final ConfigManager _prefs;
         /**
          * Stays null until makeTab builds it, and savePrefs reads it.
          */
         private PickList _plist;

         static {
            // Looks up the display name of the GuiMode "info" action so the instructions name the
            // menu entry the user actually sees.
            String getInfo = (String)ActionManager.getManager("GuiMode")
                               .getAction("info").getValue(Action.NAME);

            // The static array is edited in place, so the substitution happens once when the class
            // is loaded.
            INSTRUCTIONS[0] = INSTRUCTIONS[0].replace("@GETINFO@", getInfo);

            // The look-and-feel color for inactive text is turned into a hex string for the font
            // tag. This matches the gray the renderer shows for disabled cells.
            final String grayHex = UIU.Colors.hex(
               UIManager.getDefaults().getColor("TextField.inactiveForeground", Locale.ENGLISH));
            INSTRUCTIONS[2] = INSTRUCTIONS[2].replace("@GRAY@", grayHex);
         }

         AdvOpt_MessageDigests(ConfigManager prefs) {
            _prefs = prefs;
         }

         @Override
         public String tabTitle() {
            return "File Hashes";
         }

         @Override
         public String tabTooltip() {
            return "Which hash algorithms to display";
         }
         
         @Override
         public void savePrefs() {
            StringBuilder sb = new StringBuilder(50);
            // Rows are read from the right-hand model in its order, which is the order they were
            // added or rearranged in the PickList.
            JTable t = _plist.right();
            DefaultTableModel m = (DefaultTableModel)t.getModel();
            int n = t.getRowCount();
            for (int i=0; i<n; ++i) {
               // Column 0 holds the MessageDigestAlgorithm itself, and its algorithm name is
               // written out. For example, two rows named A and B produce "A,B".
               sb.append(((MessageDigestAlgorithm)((Vector<?>)m.getDataVector().get(i)).get(0)).algorithm);
               // A comma is added only between entries, so no comma trails the last name.
               if (i<n-1) {
                  sb.append(',');
               }
            }
            _prefs.set_hash_defaults(sb.toString());
         }

         @Override
         public Component makeTab() {
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel p = new GBJPanel();

            // remove existing label (to change margins)
            JLabel lbl = addTopLabel(p, INSTRUCTIONS[0], gbc);
            // addTopLabel's insets are replaced by re-adding the label with a 7-pixel bottom
            // margin instead of 10.
            p.remove(lbl);
            gbc.insets = new Insets(3,5,7,5);
            p.add(lbl, gbc);

            /*
             * Shows the algorithm name, grayed out when the algorithm
             *  is unavailable
             */
            DefaultTableCellRenderer r = new DefaultTableCellRenderer() {
               @Override
               public Component getTableCellRendererComponent(
                  JTable tbl, Object val, boolean isSelected, boolean hasFocus, int zRow, int zColumn) {
                  // The superclass sets the selection colors and the default toString text. The
                  // text is then replaced with the algorithm name, and the cell is disabled, so it
                  // draws grayed, when the algorithm is unavailable here.
                  Component comp = super.getTableCellRendererComponent(tbl, val, isSelected, hasFocus, zRow, zColumn);
                  if (val instanceof MessageDigestAlgorithm) {
                     MessageDigestAlgorithm mda = (MessageDigestAlgorithm)val;
                     setText(mda.algorithm);
                     setEnabled(mda.available);
                  }
                  return comp;
               }
            };

            // A one-column model that declares MessageDigestAlgorithm as its column class, so the
            // renderer registered for that class applies to its cells.
            class MDATableModel extends DefaultTableModel {
               public MDATableModel() {
                  super(0, 1);
               }
               @Override
               public Class<?> getColumnClass(int columnIndex) {
                  if (0==columnIndex)
                     return MessageDigestAlgorithm.class;
                  return super.getColumnClass(columnIndex);
               }
            };
            MDATableModel leftModel = new MDATableModel();
            MDATableModel rightModel = new MDATableModel();

            // left-side: sorted
            TableRowSorter<MDATableModel> srt = new TableRowSorter<>(leftModel);
            // MessageDigestAlgorithm is an enum, so compareTo sorts the left list in the enum's
            // declaration order rather than alphabetically.
            srt.setComparator(0, new Comparator<MessageDigestAlgorithm>() {
               @Override
               public int compare(MessageDigestAlgorithm o1, MessageDigestAlgorithm o2) {
                  return o1.compareTo(o2);
               }
            });
            // basis for getSortedRows() and the UI
            srt.setSortKeys(Arrays.asList(new RowSorter.SortKey[] { new RowSorter.SortKey(0, SortOrder.ASCENDING) }));

            _plist = new PickList("<b>Known Algorithms</b>", leftModel, 0, Integer.MAX_VALUE
                                 , "<b>Enabled Algorithms</b>", rightModel, 1, Integer.MAX_VALUE);
            // Only the left table gets the sorter. The right table stays in insertion order, which
            // becomes the saved order.
            _plist.left().setDefaultRenderer(MessageDigestAlgorithm.class, r);
            _plist.left().setRowSorter(srt);
            _plist.right().setDefaultRenderer(MessageDigestAlgorithm.class, r);

            EnumSet<MessageDigestAlgorithm> enabledSet = EnumSet.noneOf(MessageDigestAlgorithm.class);
            // Names are split on commas and resolved by algsByNames. Null results are skipped.
            // enabledSet remembers which algorithms were placed on the right.
            LinkedList<String> alglist = new LinkedList<>(Arrays.asList(_prefs.get_hash_defaults().split(",")));
            for (MessageDigestAlgorithm mda : MessageDigestAlgorithm.algsByNames(alglist)) {
               if (null == mda) {
                  continue;
               }
               enabledSet.add(mda);
               _plist.addThing(mda, true);
            }

            // Algorithms not already enabled go on the left only when their advertise flag is set.
            // Unadvertised ones that are not enabled are not listed at all.
            for (MessageDigestAlgorithm mda : MessageDigestAlgorithm.values()) {
               if (!enabledSet.contains(mda)) {
                  if (mda.advertise) {
                     _plist.addThing(mda, false);
                  }
               }
            }

            gbc.gridy++;
            // The pick list takes part of the extra vertical space, so it grows when the tab
            // grows.
            gbc.weighty = 0.5;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(0,0,0,0);
            p.add(_plist, gbc);

            // two lines
            gbc.gridy++;
            gbc.weighty = 0;
            // The two explanation lines span only three columns.
            gbc.gridwidth = 3;
            gbc.insets = new Insets(6,5,0,5);
            p.add(UIU.newHTMLLabel(INSTRUCTIONS[1]), gbc);

            gbc.gridy++;
            // gap between lines a bit wider
            gbc.insets = new Insets(6,5,5,5);
            p.add(UIU.newHTMLLabel(INSTRUCTIONS[2]), gbc);

            gbc.gridy++;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // The separator spans the full row, inset 20 pixels at each side.
            gbc.insets = new Insets(0,20,0,20);
            p.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);

            // display options button with its explanation
            JPanel b_panel = new GBJPanel();
            GridBagConstraints b_con = new GridBagConstraints();
            JButton disp_opts = new JButton(ICON_GEAR);
            // The gear button opens the hash display options, positioned relative to this panel
            // and button.
            disp_opts.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  HashingOptionsDialog.show(p, disp_opts);
               }
            });

            b_con.gridx = 0;
            b_con.gridy = 0;
            b_panel.add(disp_opts, b_con);

            b_con.gridx++;
            // Inside the small panel the explanation label takes all extra width, so the button
            // stays at its natural size.
            b_con.weightx = 1.0;
            b_con.gridwidth = 2;
            b_con.fill = GridBagConstraints.HORIZONTAL;
            b_con.insets = new Insets(5,5,5,5);
            b_panel.add(UIU.newHTMLLabel(INSTRUCTIONS[3]), b_con);

            gbc.gridy++;
            gbc.weightx = 1.0;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(5,0,5,0);
            // This is the last row, and no bottom glue is added after it.
            p.add(b_panel, gbc);

            return p;
         }
      }
