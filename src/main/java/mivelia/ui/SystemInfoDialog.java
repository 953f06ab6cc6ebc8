/*
 * Shows a modal dialog holding a snapshot of system information rendered as HTML, with buttons to
 * close it or to save the same snapshot as plain text. The snapshot is gathered once, when the
 * dialog is created, so the dialog and any saved file show the same data. dump() is given
 * different heading and value wrappers for each target.
 */
package mivelia.ui;

import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * System Info Dialog
 */
public class SystemInfoDialog
    extends JDialog
    implements ActionListener
{
    /**
     * Gathered once per dialog instance, before the constructor body runs.
     */
    final SysUtils.SI _currentSystemInfo = SysUtils.gatherSystemInfo(true);
    private static final long serialVersionUID = 8157854470042354673L;

    public SystemInfoDialog(Frame owner)
    {
        super(owner, "System Information", true);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(10240);
        final PrintStream stream = new PrintStream(bytes);
        // The four strings wrap each heading and each value; here they give bold headings on their
        // own lines and monospaced values for the HTML pane.
        _currentSystemInfo.dump(stream, "<br/><b>", "</b><br/>", "<tt>", "</tt><br/>");

        JEditorPane sysInfo = new JEditorPane("text/html", bytes.toString());
        // Makes the HTML pane use the component font set below instead of its own default.
        sysInfo.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        sysInfo.setFont(getFont().deriveFont(12.0F));
        sysInfo.setBackground(this.getBackground());
        sysInfo.setEditable(false);
        // Putting the caret at 0 keeps the scroll pane at the top of the text.
        sysInfo.setCaretPosition(0);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(new JScrollPane(sysInfo), BorderLayout.CENTER);

        // One row with as many columns as are added; glue fills the two outer cells of four equal
        // cells, so the buttons sit centred.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 0));

        buttonPanel.add(Box.createHorizontalGlue());

        JButton ok = new JButton("Close");
        ok.setActionCommand("close");
        ok.addActionListener(this);
        buttonPanel.add(ok);

        JButton save = new JButton("Save to File");
        save.setActionCommand("save");
        save.addActionListener(this);
        buttonPanel.add(save);

        buttonPanel.add(Box.createHorizontalGlue());

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel);

        setPreferredSize(new Dimension(800, 400));
        setLocationRelativeTo(this.getParent());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        switch (e.getActionCommand()) {
        case "close":
            this.setVisible(false);
            this.dispose();
            break;
        case "save":
            // Colons become dots so the suggested name suits file systems that forbid ':'; for
            // example "a:b" gives "a.b".
            final String suggestion =
                String.format("%s_SysInfo_%s",
                              "EncryptionWizard",
                              _currentSystemInfo.gathered)
                       .replace(':', '.');
            SafeFileChooser fc = SafeFileChooser.logs();
            fc.setSafeSelectedFile(suggestion);
            int returnVal = fc.showSaveDialog(this);
            // Cancel or a chooser error ends the save without touching any file.
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File saveTo = fc.getSafeSelectedFile();
            try (BufferedOutputStream bos =
                 new BufferedOutputStream(new FileOutputStream(saveTo))) {
                PrintStream ps = new PrintStream(bos);
                // Plain-text wrappers: each heading is written as "== name ==" on its own line and
                // each value is written bare.
                _currentSystemInfo.dump(ps, "\n== ", " ==", "", "");
                JOptionPane.showMessageDialog(this,
                                              "Successfully saved System Info to file.");
            } catch (FileNotFoundException ex) {
                // FileNotFoundException comes from opening the file and must be caught before its
                // superclass IOException. PrintStream records write errors instead of throwing, so
                // the IOException left to catch comes from closing the buffered stream.
                JOptionPane.showMessageDialog(this,
                                              "Unable to save System Info:\n" +
                                              ex.getMessage(),
                                              "File error",
                                              JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                                              "Error while closing the file:\n" +
                                              ex.getMessage(),
                                              "File error",
                                              JOptionPane.ERROR_MESSAGE);
            }
            break;
        }
    }
}
