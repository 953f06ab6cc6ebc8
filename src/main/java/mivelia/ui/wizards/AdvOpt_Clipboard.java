/*
 * Provides the advanced-options tab that sets how many seconds pass before a copied password is
 * overwritten on the clipboard. The constructor reads the stored delay into _clearDelay. A spinner
 * edits that copy, and savePrefs writes it back to the ConfigManager. makeTab places a top label,
 * a row holding the spinner and a descriptive label side by side, and a bottom label with glue.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

      public class AdvOpt_Clipboard implements AdvOptionsPanel.Option {
         private static final String SPINLABEL =
            "Delay after copying a password before overwriting";
         private static final String[] INSTRUCTIONS = new String[] {
            // 1:
            "When a password is copied to the system clipboard, it"
            + " will be automatically overwritten after a delay."
            ,
            // 2:
            "Delay is in seconds.  Set to zero to disable overwriting."
            + "  This only affects passwords copied from Keychains or"
            + " from the <i>Generate Passwords</i> tool, not unrelated"
            + " password software elsewhere on your computer."
            + "<br>"+"<br>"
            + "If you have software that maintains a &quot;clipboard"
            + " history&quot; then copied passwords will remain in that"
            + " history."
         };

         private final ConfigManager _prefs;
         /**
          * Pending delay in seconds, kept as an Integer because it is handed straight to the
          * spinner model.
          */
         private Integer _clearDelay;

         AdvOpt_Clipboard(ConfigManager prefs) {
            _prefs = prefs;
            _clearDelay = _prefs.get_clipboard_clear_delay();
         }

         @Override
         public String tabTitle() {
            return "Clipboard Auto-Clear";
         }

         @Override
         public String tabTooltip() {
            return "Automatically clearing the clipboard";
         }
         
         @Override
         public void savePrefs() {
            _prefs.set_clipboard_clear_delay(_clearDelay);
         }

         @Override
         public Component makeTab() {
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel p = new GBJPanel();

            addTopLabel(p, INSTRUCTIONS[0], gbc);

            GridBagConstraints gbc2 = (GridBagConstraints)gbc.clone();
            gbc2.gridx = 1;
            gbc2.gridy++;

            gbc2.anchor = GridBagConstraints.LINE_START;
            // The 50-pixel left inset indents the spinner under the top label text.
            gbc2.insets = new Insets(10,50,10,0);
            gbc2.gridwidth = 1;
            gbc2.fill = GridBagConstraints.NONE;
            // The spinner gets weightx 0.1 and its label 0.8, so most of any spare width goes to
            // the label.
            gbc2.weightx = 0.1;

            // The range is 0 to 60 in steps of 1. SpinnerNumberModel throws
            // IllegalArgumentException if the stored delay is null or lies outside that range, so
            // the stored value must already fit.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(_clearDelay, Integer.valueOf(0), Integer.valueOf(60), Integer.valueOf(1)));
            spinner.addChangeListener(new ChangeListener() {
               @Override
               public void stateChanged(ChangeEvent e) {
                  JSpinner s = (JSpinner)e.getSource();
                  // The value is an Integer because the model was built from Integer values. Each
                  // change updates the field immediately, but nothing is persisted until
                  // savePrefs.
                  _clearDelay = (Integer)s.getValue();
               }
            });
            p.add(spinner, gbc2);

            // The label goes in column 2 of the same row and spans the rest of the row.
            gbc2.gridx++;
            gbc2.anchor = GridBagConstraints.LINE_START;
            gbc2.insets = new Insets(10,10,10,0);
            gbc2.gridwidth = GridBagConstraints.REMAINDER;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.weightx = 0.8;

            JLabel rhs = UIU.newHTMLLabel(SPINLABEL);
            p.add(rhs, gbc2);

            // The bottom text goes on row 2, under the spinner row.
            gbc.gridy = 1 + gbc2.gridy;
            addBottomLabel(p, INSTRUCTIONS[1], gbc);

            return p;
         }
      }
