/*
 * A SwingWorker that shows a file chooser in its background method and returns the chosen files as
 * its result; all chooser settings come from constructor arguments stored in fields.
 */
package ep.clients;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

public class FileSelectorTask extends SwingWorker<File[], Void> {
	/* Fields */
	int m_mode;
	String 			m_proposedName;
	String        	m_dialogTitle;
	String          m_approveButtonText;
	String          m_approveButtonToolTip;
	boolean         m_isMultipleEnabled;
	FileFilter      m_fileFilter;
	/**
	 * Path of a text file whose contents give the chooser's starting directory; null leaves the
	 * chooser's default.
	 */
	String          m_saveDirFile;
	boolean         m_isAllFilesFilterEnabled;
	/* Constructor */
	FileSelectorTask(
			int mode,
			String proposedName,
			String dialogTitle,
			String approveButtonText,
			String approveButtonToolTip,
			boolean isMultipleEnabled,
			FileFilter fileFilter,
			String saveDirFile,
			boolean isAllFilesFilterEnabled) {
		m_mode = mode;
		m_proposedName = proposedName;
		m_dialogTitle = dialogTitle;
		m_approveButtonText = approveButtonText;
		m_approveButtonToolTip = approveButtonToolTip;
		m_isMultipleEnabled = isMultipleEnabled;
		m_fileFilter = fileFilter;
		m_saveDirFile = saveDirFile;
		m_isAllFilesFilterEnabled = isAllFilesFilterEnabled;
	}
	
	/* Methods */
	@Override
	protected File[] doInBackground() throws Exception {
		String curDir = null;
		if (m_saveDirFile != null) {
			curDir = Helper.readTextFile(m_saveDirFile);
		}
		JFileChooser chooser = new JFileChooser(curDir);
		// Always a save-type dialog, whatever kind of entry is being picked.
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(m_mode);
		chooser.setMultiSelectionEnabled(m_isMultipleEnabled);
		chooser.setAcceptAllFileFilterUsed(m_isAllFilesFilterEnabled);
		if (m_dialogTitle != null) {
			chooser.setDialogTitle(m_dialogTitle);
		}
		if (m_proposedName != null) {
			chooser.setSelectedFile(new File(m_proposedName));
		}
		if (m_approveButtonText != null) {
			chooser.setApproveButtonText(m_approveButtonText);
		}
		if (m_approveButtonToolTip != null) {
			chooser.setApproveButtonToolTipText(m_approveButtonToolTip);
		}
		if (m_fileFilter != null) {
			chooser.setFileFilter(m_fileFilter);
		}
		File[] result = null;
		int dialogRes;
		// Without custom approve text the standard save dialog is shown; otherwise showDialog with
		// null text keeps the text set above.
		if (m_approveButtonText == null) {
			dialogRes = chooser.showSaveDialog(null);
		} else {
			dialogRes = chooser.showDialog(null, null);
		}
		// Cancelling or closing the dialog leaves result null; a single selection is wrapped in a
		// one-element array so callers handle both cases alike.
		if (JFileChooser.APPROVE_OPTION == dialogRes) {
			if (m_isMultipleEnabled) {
				result = chooser.getSelectedFiles();
			} else {
				result = new File[] {chooser.getSelectedFile()};
			}
		}
		return result;
	}
}
