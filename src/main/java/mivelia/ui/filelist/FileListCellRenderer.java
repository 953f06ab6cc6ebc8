/*
 * Renders the cells of a file list. Each cell value is turned into an EWFile: used as is, looked
 * up by Path, or looked up by converting its string to a Path first. The label then gets the
 * file's HTML text, an optional tooltip for the current display style, and a colour for unselected
 * encrypted files or directories. The constructor passes the HTML formats to a static EWFile
 * method, so they are not tied to one renderer instance.
 */
package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.ui.UIU;
import mivelia.ui.bits.FileDisplayStyle;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import org.slf4j.Logger;

public class FileListCellRenderer extends DefaultListCellRenderer {

    private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "GUI Utilities");

    private final Color _encryptedColor, _directoryColor;
    private final Function<Path, EWFile>  _lookup_path;
    private final Function<String, EWFile> _lookup_string;
    private boolean _showTooltip = false;
    private FileDisplayStyle _nameStyle;

    /**
     * Sets up the lookups, colors and the HTML rendering formats for each display style.
     */
    public FileListCellRenderer(Function<Path, EWFile>  lookup,
            Color fontColor, Color encryptedColor, Color directoryColor) {
        super.setOpaque(true);
        _lookup_path = lookup;
        // Strings reach the same path lookup through Paths.get; a malformed string throws there
        // and is caught during rendering.
        _lookup_string = lookup.compose((String str) -> {return Paths.get(str);});
        _nameStyle = FileDisplayStyle.RELATIVE_PATH;
        _encryptedColor = encryptedColor;
        _directoryColor = directoryColor;
        {
            // The array is indexed by enum ordinal. FULL_PATH wraps argument %1$s in the font
            // colour before %2$s, while RELATIVE_PATH and NAME render only %2$s.
            final String[] formats = new String[FileDisplayStyle.values().length];
            formats[FileDisplayStyle.FULL_PATH.ordinal()] = "<html><font color=\"" + UIU.Colors.hex(fontColor) + "\">%1$s</font>%2$s</html>";
            formats[FileDisplayStyle.RELATIVE_PATH.ordinal()]   = "<html>%2$s</html>";
            formats[FileDisplayStyle.NAME.ordinal()] = "<html>%2$s</html>";
            EWFile.initRenderingFormats(formats);
        }
    }

    public void setNameStyle(FileDisplayStyle fds) {
        // A null style is rejected here, so renderVisual is never called with null.
        _nameStyle = Objects.requireNonNull(fds, "null name display style given to file renderer");
    }
    public FileDisplayStyle getNameStyle() {
        return _nameStyle;
    }
    public void setTooltipVisible(boolean visible) {
        _showTooltip = visible;
    }
    public boolean isTooltipVisible() {
        return _showTooltip;
    }

    @Override // assumes the rendered component is a JLabel
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The cast works because DefaultListCellRenderer returns itself, a JLabel.
        final JLabel renderedLabel = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        final EWFile lookupResult;
        if(value instanceof EWFile)
            lookupResult = (EWFile)value;
        else {
            EWFile temp;
            // A null cell value throws NullPointerException here, before any lookup is tried.
            final String valueString = value.toString();
            try {
                if(value instanceof Path)
                    temp = _lookup_path.apply((Path)value);
                else
                    temp = _lookup_string.apply(valueString);
            } catch(Throwable t) {
                // Any lookup failure becomes null, so painting continues instead of the exception
                // escaping the renderer.
                temp = null;
                LOGGER.error("list cell renderer lookup error", t);
            }
            // Logged with a stack trace for every non-EWFile value, even when the lookup succeeds,
            // to show which caller supplied it.
            final String msg = String.format("please report this:  list cell renderer given non-file '%s' which mapped to %s", valueString, String.valueOf(temp));
            final Exception trace = new Exception("nothing thrown, for backtrace only");
            trace.fillInStackTrace();
            LOGGER.error(msg, trace);
            lookupResult = temp;
        }

        if(lookupResult == null) {
            LOGGER.error("Failed to find an EWFile for index {}, given only value <<{}>>.", index, String.valueOf(value));
            // The label keeps the plain text and colours set by the superclass call.
            return renderedLabel;
        }

        // A selected cell stays opaque on a transparent list, so its selection background still
        // shows.
        renderedLabel.setOpaque(isSelected || list.isOpaque());

        final EWFile.VisualRepresentation half_half_sandwich = lookupResult.renderVisual(_nameStyle);

        // set the tooltip and the fuller name out
        renderedLabel.setToolTipText(_showTooltip ?
                half_half_sandwich.getTooltip() : null);
        renderedLabel.setText(half_half_sandwich.getHTML());

        // Selected cells keep the superclass's selection foreground. Encryption takes precedence,
        // so an encrypted directory gets the encrypted colour.
        if(!isSelected) {
            final Color c;
            if(lookupResult.isEncrypted())
                c = _encryptedColor;
            else if(lookupResult.isDir())
                c = _directoryColor;
            else
                c = null;

            // set if not default
            if(c != null)
                renderedLabel.setForeground(c);
        }
        
        return renderedLabel;
    }

    private static final long serialVersionUID = 1L;

}
