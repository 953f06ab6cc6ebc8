/*
 * Builds the tabbed advanced-options panel and forwards saving to its Option tabs. getPanel
 * creates the key-strength, attribute-restore, clipboard and message-digest options, each bound to
 * the same ConfigManager. The constructor asks each option for its tab once, in that order. Each
 * option keeps its edits in its own fields until saveAllPrefs calls savePrefs on every option in
 * the same order. The Option interface also supplies two layout helpers that the tabs use to place
 * their top and bottom instruction text.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

   public class AdvOptionsPanel extends JPanel {

      /**
       * This interface provides a flexible binding for configuration items.
       */
      public static interface Option {
         /**
          * A null icon gives a tab with no icon.
          */
         default Icon tabIcon() {
            return null;
         }

         String tabTitle();
         String tabTooltip();
         Component makeTab();

         void savePrefs();

         /**
          * Resets g to row 0, column 0, spanning three columns with BOTH fill, and returns the
          * label so callers can adjust it. Callers clone g after this call to lay out the rows
          * that follow.
          */
         default JLabel addTopLabel(Container panel, String instructions, GridBagConstraints g) {
            g.gridx = 0;
            g.gridy = 0;
            g.weightx = 1.0;
            g.gridwidth = 3;
            g.fill=GridBagConstraints.BOTH;
            g.insets = new Insets(3,5,10,5);

            JLabel lbl = UIU.newHTMLLabel(instructions);
            // slightly larger font
            lbl.setFont(lbl.getFont().deriveFont(lbl.getFont().getSize() + 2f));
            panel.add(lbl, g);

            return lbl;
         }
         /**
          * Uses the caller's gridy and keeps the width, fill and weightx already in g. It then
          * adds vertical glue on the next row with weighty 0.6, which pushes the tab's content
          * upward. On return, g is left on that glue row.
          */
         default JLabel addBottomLabel(Container panel, String instructions, GridBagConstraints g) {
            g.gridx = 0;
            g.insets = new Insets(15,5,3,5);

            JLabel lbl = UIU.newHTMLLabel(instructions);
            panel.add(lbl, g);

            // glue
            g.gridy++;
            g.weighty = 0.6;
            panel.add(Box.createVerticalGlue(), g);

            return lbl;
         }
      }

      public static AdvOptionsPanel getPanel(ConfigManager mc) {
         return new AdvOptionsPanel(mc, Arrays.asList(
            new AdvOpt_KeyStrength(mc), new AdvOpt_AttribRestore(mc), new AdvOpt_Clipboard(mc)
            , new AdvOpt_MessageDigests(mc)
         ));
      }

      private Collection<Option> _opts;

      private AdvOptionsPanel(ConfigManager mc, Collection<Option> opts) {
         super(new BorderLayout(0,3));
         // The copy fixes the order, so tabs appear and saves run in the same sequence.
         _opts = new ArrayList<>(opts);

         // With scroll layout, many tabs stay on one row and scroll instead of wrapping.
         JTabbedPane tp = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

         // Sets a 480 by 350 preferred size for the tab area.
         tp.setPreferredSize(new Dimension(480,350));

         for (Option op : _opts) {
            tp.addTab(op.tabTitle(), op.tabIcon(), op.makeTab(), op.tabTooltip());
         }

         add(tp);
      }

      /**
       * Nothing is written to the ConfigManager until this is called. Closing the panel without it
       * leaves the preferences unchanged.
       */
      public void saveAllPrefs() {
         for (Option op : _opts) {
            op.savePrefs();
         }
      }

      private static final long serialVersionUID = 2576095553040137414L;
   }
