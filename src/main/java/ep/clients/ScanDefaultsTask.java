/*
 * Opens the native defaults dialog, then checks the scanner status once a second and logs it until
 * the status returns to idle, setting progress to 100 at that point.
 */
package ep.clients;

import javax.swing.SwingWorker;

public class ScanDefaultsTask extends SwingWorker<String, Void> {
	DebugFrame m_debugFrame;
	public ScanDefaultsTask(DebugFrame debug){
		m_debugFrame = debug;
	}

	@Override
	protected String doInBackground() throws Exception {
		setProgress(0);
		ScannerInterface.defaultsDlg();
		int scanStatus ;
		do{
			// Sleeps before the first status read, so the dialog gets a second before the status
			// is checked.
			Thread.sleep(1000);
			scanStatus = ScannerInterface.getStatus();
			m_debugFrame.append("Status:" + scanStatus);
			
		}while(scanStatus != ScannerInterface.ERAD_STATUS_IDLE);
		setProgress(100);
		m_debugFrame.append("scan defaults finished");
		return null;
	}



}
