/*
 * Provides the advanced-options tab that chooses the AES key size used for encryption and
 * archiving. The stored bit count (128, 192 or 256) is converted to an index 0 to 2 with k2i.
 * Radio buttons change that index, and savePrefs converts it back with i2k before storing it.
 * Whether the longer keys can be chosen depends on Hut8.unlimitedKeys(), read once at
 * construction. That same flag also decides which bottom explanation is shown.
 */
package mivelia.ui.wizards;

import mivelia.crypto.Hut8;
import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

      public class AdvOpt_KeyStrength implements AdvOptionsPanel.Option {
         private static final String[] KEYLABELS = new String[] {
            "128-bit keys"
            // Strong Crypto keys
            , "192-bit keys"
            , "256-bit keys"
         };
         private static final String[] INSTRUCTIONS = new String[] {
            // 1:
            "This setting controls the cryptographic key strength"
            + " of the AES algorithm.  This choice is used only for"
            + " encryption and archiving operations."
            ,
            // 2:
            "<font color=green>Unlimited strength policy files are installed for your Java"
            + " Runtime Environment.</font>"
            + "<br>"
            + "Be aware that using keys longer than 128 bits will create files which"
            + " cannot be decrypted by users who are restricted to 128-bit keys, even"
            + " if they have the correct passphrases or certificates."
            ,
            // 3:
            "The policy files for your Java Runtime Environment specify"
            + " &quot;<font color=red>strong but limited</font>&quot;"
            + " cryptography.  Keys are restricted to 128 bits in length."
         };

         private final ConfigManager _prefs;
         /**
          * Index into KEYLABELS. k2i and i2k map it to and from a bit length.
          */
         private int _keyIndex; // 0,1,2
         /**
          * Captured once. The tab does not update if this setting changes after construction.
          */
         private boolean _higherKeysUnlocked;

         AdvOpt_KeyStrength(ConfigManager prefs) {
            _prefs = prefs;
            // k2i throws for any stored length other than 128, 192 or 256, so construction fails
            // on such a value.
            _keyIndex = k2i(_prefs.get_aes());
            _higherKeysUnlocked = Hut8.unlimitedKeys();
         }

         @Override
         public final String tabTitle() {
            return "Key Strength";
         }

         @Override
         public final String tabTooltip() {
            return "Controls the crypto key size";
         }
         
         @Override
         public final void savePrefs() {
            _prefs.set_aes(i2k(_keyIndex));
         }

         /**
          * For example, 192 maps to index 1. Any unlisted length throws a RuntimeException.
          */
         private int k2i(int bits) {
            switch (bits) {
            case  128: return 0;
            case  192: return 1;
            case  256: return 2;
            default: throw new RuntimeException("gibberish key length "+bits);
            }
         }
         /**
          * Inverse of k2i: index 2 gives 256, and any index outside 0 to 2 throws.
          */
         private int i2k(int i) {
            switch (i) {
            case  0: return 128;
            case  1: return 192;
            case  2: return 256;
            default: throw new RuntimeException("gibberish key index "+i);
            }
         }

         private void setKeyIndex(int i) {
            // i2k is called only for its exception, so an invalid index throws before _keyIndex is
            // changed.
            i2k(i); //sanity check
            _keyIndex = i;
         }

         @Override
         public Component makeTab() {
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel p = new GBJPanel();

            addTopLabel(p, INSTRUCTIONS[0], gbc);

            GridBagConstraints gbc2 = (GridBagConstraints)gbc.clone();

            ButtonGroup bg = new ButtonGroup();
            ActionListener choicer = new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  // Each button's action command is its loop index as a string. For example, "2"
                  // becomes 2, which savePrefs stores as 256.
                  int idx = Integer.parseInt(e.getActionCommand());
                  if (idx != _keyIndex) {
                     setKeyIndex(idx); //throws
                  }
               }
            };

            gbc2.gridx = 1;
            gbc2.gridwidth = 1;
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.insets = new Insets(0,0,0,0);

            // gbc2.gridy starts at 0 from the clone and is incremented only for buttons actually
            // added. The 128-bit button therefore lands on row 1 and the 256-bit button on row 2.
            for (int i=0; i<KEYLABELS.length; ++i) {
               // 192-bit keys are not offered
               if (1 == i) {
                  continue;
               }
               JRadioButton b = new JRadioButton(KEYLABELS[i]);
               b.setActionCommand(Integer.toString(i));
               b.addActionListener(choicer);
               if (0 == i) {
                  // 128-bit keys are always available
                  b.setEnabled(true);
               } else {
                  // The 256-bit choice can only be clicked when unlimited-strength keys are
                  // available.
                  b.setEnabled(_higherKeysUnlocked);
               }
               // When the stored index is 1, neither visible button starts selected, and savePrefs
               // keeps 192 until the user picks one.
               b.setSelected(i == _keyIndex);
               bg.add(b);
               gbc2.gridy++;
               p.add(b, gbc2);
            }

            gbc.gridy = 1 + gbc2.gridy;
            // The bottom label goes on row 3. INSTRUCTIONS[1] is used when longer keys are
            // unlocked, and INSTRUCTIONS[2] otherwise.
            addBottomLabel(p, INSTRUCTIONS[_higherKeysUnlocked ? 1 : 2], gbc);

            return p;
         }
      }
