/*
 * Displays HTML help pages with a browser-style Home, Back and Forward toolbar. Two lists act as
 * stacks. Following a jar link or pressing Home pushes the current page onto the back stack and
 * clears the forward stack, while Back and Forward move pages between the two stacks. After each
 * move, every action is enabled or disabled to match: Back and Forward by whether their stack
 * still holds pages, and Home by whether the page reached is the home page.
 */
package mivelia.ui;

import mivelia.ui.bits.WzdHTMLPane;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.GuiMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class HelpDialog extends JDialog
{
  /**
   * addLast and removeLast make the list ends the stack tops; the back stack holds earlier pages,
   * and the forward stack holds pages left by going Back.
   */
  private final LinkedList<URL> _backStack;
  private final LinkedList<URL> _nextStack;
  private final WzdHTMLPane _html;
  private final Action _backAction;
  private final Action _nextAction;
  private final Action _homeAction;
  private final URL _home;

  public HelpDialog(JFrame parent, URL home, URL style)
    throws IOException
  {
    setTitle("Encryption Wizard Help");
    setLayout(new BorderLayout());
    ((JComponent)getContentPane()).setDoubleBuffered(true);
    _home = home;
    _nextStack = new LinkedList<>();
    _backStack = new LinkedList<>();

    ActionManager am = ActionManager.getManager("GuiMode");

    _homeAction = am.register("helpHome", "Home",
                              (ActionManager.Act<GuiMode>) (a, m) -> doGoHome(), 0, null);
    // All three actions start disabled because the dialog opens on the home page with both stacks
    // empty.
    _homeAction.setEnabled(false);
    _homeAction.putValue(Action.SHORT_DESCRIPTION, "Go to Help index");
    _homeAction.putValue(Action.SMALL_ICON, UIU.loadImageIcon("g_home.png"));

    _backAction = am.register("helpBack", "Back",
                              (ActionManager.Act<GuiMode>) (a, m) -> doGoBack(), 0, null);
    _backAction.setEnabled(false);
    _backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
    _backAction.putValue(Action.SMALL_ICON, UIU.loadImageIcon("g_back.png"));

    _nextAction = am.register("helpNext", "Forward",
                              (ActionManager.Act<GuiMode>) (a, m) -> doGoForward(), 0, null);
    _nextAction.setEnabled(false);
    _nextAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
    _nextAction.putValue(Action.SMALL_ICON, UIU.loadImageIcon("g_forward.png"));

    _html = new WzdHTMLPane(); 
    // A null style leaves the pane's default style sheet unchanged.
    if (null != style) {
      _html.accessStyleSheet().importStyleSheet(style);
    }
    _html.setPage(_home);

    JToolBar bar = new JToolBar();
    bar.setRollover(true);
    bar.setFloatable(false);
    bar.add(_homeAction);
    bar.add(_backAction);
    bar.add(_nextAction);
    JPanel barBox = new JPanel(new BorderLayout());
    barBox.setBackground(_html.getBackground());
    barBox.add(bar, BorderLayout.CENTER);
    JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
    sep.setUI(new BasicSeparatorUI());
    barBox.add(sep, BorderLayout.SOUTH);
    add(barBox, BorderLayout.NORTH);

    // Handles clicks on jar links; opening a new page drops the forward history, as in a browser.
    // A load failure is logged and reported by returning false.
    WzdHTMLPane.ProtocolCallback back =
      uri -> {
        try {
          _nextStack.clear();
          _backStack.addLast(_html.getPage());
          _html.setPage(uri.toURL());
          _nextAction.setEnabled(false);
          _backAction.setEnabled(true);
          _homeAction.setEnabled(true);
        } catch (Exception ex) {
          EncryptionWizard.logFailure("Error accessing help page", ex);
          return false;
        }
        return true;
      };
    _html.addClickHandler("jar", back);
    _html.setBorder(BorderFactory.createEmptyBorder());
    setBackground(_html.getBackground());

    JScrollPane scroll = new JScrollPane(_html);
    scroll.setBorder(null);

    add(scroll, BorderLayout.CENTER);
    setPreferredSize(new Dimension(600, 680));
    pack();
    setLocationByPlatform(true);

    // 'q'/'ESC' to close
    JLayeredPane pane = getLayeredPane();
    // WHEN_IN_FOCUSED_WINDOW lets Escape or a plain q close help whichever child has focus;
    // closing only hides, so the same dialog and history can be shown again.
    InputMap im = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAction");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, 0), "closeAction");
    pane.getActionMap().put("closeAction",
                            new AbstractAction("Close")
                              {
                                @Override
                                public void actionPerformed(ActionEvent e)
                                {
                                  HelpDialog.this.setVisible(false);
                                }
                              });
  }

  private void doGoHome()
  {
    // Already at home, so there is nothing to push and the history stays as it is.
    if (_html.getPage().equals(_home)) { return; }
    try {
      URL current = _html.getPage();
      // The page is loaded before the stacks are touched.
      _html.setPage(_home);
      _backStack.addLast(current);
      _nextStack.clear();
      _backAction.setEnabled(true);
      _homeAction.setEnabled(false);
      _nextAction.setEnabled(false);
    } catch (IOException eh) { /* ignored */ }
  }

  private void doGoBack()
  {
    if (_backStack.isEmpty()) { return; }
    // The current page is captured first, so it can go onto the forward stack once the older page
    // loads; with back [A, B] on page C, Back shows B and leaves back [A], forward [C].
    URL current = _html.getPage();
    try {
      _html.setPage(_backStack.removeLast());
      if (_backStack.isEmpty()) { _backAction.setEnabled(false); }
      _nextStack.addLast(current);
      _nextAction.setEnabled(true);
      if (_home.equals(_html.getPage())) {
        _homeAction.setEnabled(false);
      } else {
        _homeAction.setEnabled(true);
      }
    } catch (IOException eh) { /* ignored */ }
  }

  private void doGoForward()
  {
    if (_nextStack.isEmpty()) { return; }
    // Mirrors doGoBack: the forward top becomes the current page, and the page being left goes
    // onto the back stack.
    URL current = _html.getPage();
    try {
      _html.setPage(_nextStack.removeLast());
      if (_nextStack.isEmpty()) { _nextAction.setEnabled(false); }
      _backStack.addLast(current);
      _backAction.setEnabled(true);
      if (_home.equals(_html.getPage())) {
        _homeAction.setEnabled(false);
      } else {
        _homeAction.setEnabled(true);
      }
    } catch (IOException eh) { /* ignored */ }
  }
}
