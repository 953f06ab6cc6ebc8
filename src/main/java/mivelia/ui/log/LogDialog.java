/*
 * Builds a modal message-log dialog from a list model and two layouts returned by
 * Log.fetchLogRecorderInfo. setFieldsIfPossible runs first in the constructor. On success it
 * stores those objects in fields and puts a rendered list in the center; otherwise a label takes
 * that spot. The save handler later reads the same model and file layout, so it is enabled only
 * when the model was set, and it writes every event in list order to a chosen file.
 */
package mivelia.ui.log;

import mivelia.Log;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.wizard.EncryptionWizard;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class LogDialog extends JDialog {

    /**
     * Stays null when the recorder info was unavailable; the Save button's enabled state is
     * derived from it.
     */
    private ListModel<ILoggingEvent> _logListModel;
	private Layout<ILoggingEvent> _guiFormatter, _fileFormatter;


    @SuppressWarnings("unchecked")
    private ListModel<ILoggingEvent> extractModel( Object model ) {
        // The cast is unchecked, so an object that is not a DefaultListModel fails here with
        // ClassCastException, while wrong element types would only surface when events are read.
        return (DefaultListModel<ILoggingEvent>)model;
    }


    private boolean setFieldsIfPossible() {
        // Element 0 must be the list model, element 1 a layout object handed to LogRecordLayout,
        // and element 2 a PatternLayout used for file output.
        Object [] params = Log.fetchLogRecorderInfo();
        // A missing array or model leaves every field null and adds nothing, so the constructor
        // falls back to its label.
        if ( params == null || params[0] == null ) {
            return false;
        }

        _logListModel = extractModel( params[0] );
			_guiFormatter = new LogRecordLayout( params[1] );
			_fileFormatter = (PatternLayout) params[2];

        JList< ILoggingEvent > messageList = new JList< ILoggingEvent >( _logListModel );
			messageList.setCellRenderer( new LogRecordCellRenderer( _guiFormatter ) );
        messageList.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );

        // The constructor sets the BorderLayout before calling this method, which is what gives
        // CENTER its meaning here.
        add( new JScrollPane( messageList ), BorderLayout.CENTER );

        return true;
    }




	public LogDialog( JFrame parent ) {
		super( parent, true );
		setLayout( new BorderLayout() );

        if ( ! setFieldsIfPossible() ) {
            add( new JLabel( "Log window disabled." ), BorderLayout.CENTER );
        }

		JPanel buttonPanel = new JPanel( new FlowLayout() );
			JPanel buts = new JPanel( new GridLayout( 1, 2, 8, 0 ) );
			buttonPanel.add( buts );

			JButton closeButton = new JButton( "Close" );
			closeButton.addActionListener(
				new ActionListener() {
					public void actionPerformed( ActionEvent evt ) {
						setVisible( false );
					}
				}
			);
			buts.add( closeButton );

			/*
			 *	Saves the current contents of the log to a file.  Opens up
			 *	a save dialog with a timestamped default name in which
			 *	':' characters are replaced by a period.
			 */
			JButton saveButton = new JButton( "Save to File" );
			saveButton.addActionListener(
				new ActionListener() {

					public void actionPerformed( ActionEvent evt ){
						SimpleDateFormat format =
							new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );

						/*
						 *	Querying the timestamp at the moment, but maybe I want
						 *	to query it when the program starts instead...
						 */
						String timeStr = format.format( new Date() );
						// A time of 12:30:05 in the timestamp becomes 12.30.05, so the suggested
						// name is EncryptionWizard_ followed by the date, T, that time and the
						// zone offset.
						String s = String.format( "%s_%s",
								"EncryptionWizard",
								timeStr ).replace(':', '.' );

						SafeFileChooser fc = SafeFileChooser.logs();
						fc.setSafeSelectedFile( s );
						// Cancelling or closing the chooser returns without creating or writing
						// any file.
						if ( fc.showSaveDialog( LogDialog.this ) != JFileChooser.APPROVE_OPTION ) {
							return;
						}

						File logFile = fc.getSafeSelectedFile();
						try(
							BufferedWriter bw =
									new BufferedWriter( new FileWriter( logFile ) ) ) {
							int msgCount = _logListModel.getSize();

							// The separator is written only between events, so three events
							// produce two separators and nothing follows the last one.
							for ( int i = 0; i < msgCount; i++ ) {
                                  ILoggingEvent record = _logListModel.getElementAt( i );
									bw.write( _fileFormatter.doLayout( record ) );

								/*
								 *	This is a bit of a hack job, but it uses -- to
								 *	delimit records.
								 */
								if ( i < msgCount - 1 ) {
									bw.write( "--" );
									bw.newLine();
								}
							}
						} catch ( IOException ex ) {
							// The try-with-resources has already closed the writer by this point,
							// and a partly written file may remain on disk.
							EncryptionWizard.logFailure( "Error while saving log to disk", ex );
							JOptionPane.showMessageDialog(
								LogDialog.this,
								"There was an error saving the log.  Check the running log for more details.",
								"Error",
								JOptionPane.ERROR_MESSAGE );
						}
					}
				}
				);
			saveButton.setEnabled( _logListModel != null );
			buts.add( saveButton );

		add( buttonPanel, BorderLayout.SOUTH );

		this.setLocationRelativeTo( this );
		this.setTitle( "Message Log" );
	}

}
