/*
 * Opens the native source dialog, then logs the scanner status once a second until it is idle.
 * Unlike the defaults task, it reads the status before the first sleep.
 */
package ep.clients;

import javax.swing.SwingWorker;

public class ScanSourceTask extends SwingWorker<String, Void> {
	DebugFrame m_debugFrame;
	public ScanSourceTask(DebugFrame debug){
		m_debugFrame = debug;
	}

	@Override
	protected String doInBackground() throws Exception {
		setProgress(0);
		ScannerInterface.sourceDlg();
		int scanStatus;
		do {
			scanStatus = ScannerInterface.getStatus();
			m_debugFrame.append("Status:" + scanStatus);
			Thread.sleep(1000);
		} while (scanStatus != ScannerInterface.ERAD_STATUS_IDLE);
		setProgress(100);
		m_debugFrame.append("scan source finished");
		return null;
	}


}
