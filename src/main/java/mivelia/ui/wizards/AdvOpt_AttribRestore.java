/*
 * Provides the advanced-options tab that controls whether expanding an archive restores file
 * attributes. The constructor copies the current setting from the ConfigManager into _restore. The
 * checkbox built by makeTab changes only that copy, and savePrefs writes it back. makeTab lays out
 * a top instruction label, the checkbox one row below it, and a bottom label followed by vertical
 * glue, all in a single GridBag panel.
 */
package mivelia.ui.wizards;

import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

      public class AdvOpt_AttribRestore implements AdvOptionsPanel.Option {
         private static final String CBLABEL =
            "Restore file attributes when expanding archives";
         private static final String[] INSTRUCTIONS = new String[] {
            // 1:
            "This setting controls whether files inside archives are"
            + " restored to their original attribute values.  This"
            + " choice is used only for expansion operations."
            ,
            // 2:
            "File attributes include timestamps and permissions.  For"
            + " example, the last time the file was modified, and whether"
            + " the file was originally marked hidden or read-only.  Whether"
            + " this information <b>can</b> be restored depends on the"
            + " operating system's POSIX support.  Setting this to \"off\""
            + " (unchecking the box) will leave files alone after expansion."
         };

         private final ConfigManager _prefs;
         /**
          * Pending value edited by the checkbox. It must be non-null by the time makeTab runs,
          * because setSelected unboxes it.
          */
         private Boolean _restore;

         AdvOpt_AttribRestore(ConfigManager prefs) {
            _prefs = prefs;
            _restore = _prefs.get_restore_archive_attributes();
         }

         @Override
         public String tabTitle() {
            return "Archive Attributes";
         }

         @Override
         public String tabTooltip() {
            return "Whether to restore file attributes";
         }
         
         @Override
         public void savePrefs() {
            _prefs.set_restore_archive_attributes(_restore);
         }

         @Override
         public Component makeTab() {
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel p = new GBJPanel();

            addTopLabel(p, INSTRUCTIONS[0], gbc);

            // Cloning after addTopLabel starts the checkbox constraints from the label's row 0 and
            // fill settings, and later edits to gbc2 leave gbc untouched.
            GridBagConstraints gbc2 = (GridBagConstraints)gbc.clone();
            gbc2.gridx = 1;
            // gridy goes from 0 to 1, so the checkbox sits on row 1 in column 1, indented past
            // column 0.
            gbc2.gridy++;
            gbc2.insets = new Insets(0,0,0,0);
            gbc2.gridwidth = 1;
            gbc2.fill = GridBagConstraints.NONE;

            JCheckBox cb = new JCheckBox(CBLABEL);
            cb.setSelected(_restore);
            cb.addItemListener(new ItemListener() {
               @Override
               public void itemStateChanged(ItemEvent e) {
                  // Only SELECTED counts as checked, so a DESELECTED event stores false.
                  boolean checked = ItemEvent.SELECTED == e.getStateChange();
                  _restore = checked;
               }
            });
            cb.setEnabled(true);
            p.add(cb, gbc2);

            // The bottom label goes on row 2, directly under the checkbox row, and addBottomLabel
            // then puts its glue on row 3.
            gbc.gridy = 1 + gbc2.gridy;
            addBottomLabel(p, INSTRUCTIONS[1], gbc);

            return p;
         }
      }
