/*
 * Shows or hides the native scanner interface, starts a scan, and polls the status once a second
 * until it is idle. It then returns a ScanResult that names a base file in the temp directory
 * together with the page count.
 */
package ep.clients;

import java.util.Properties;

import javax.swing.SwingWorker;

public class ScanTask extends SwingWorker<ScanResult, Void> {
	boolean m_interfaceVisible;
	DebugFrame m_debugFrame;

	public ScanTask(boolean interfaceVisible, DebugFrame debug) {
		m_interfaceVisible = interfaceVisible;
		m_debugFrame = debug;
	}

	@Override
	protected ScanResult doInBackground() throws Exception {
		setProgress(0);
		if (m_interfaceVisible) {
			m_debugFrame.append("interface visible");
			ScannerInterface.showInterface();
		} else {
			m_debugFrame.append("interface NOT visible");
			ScannerInterface.hideInterface();
		}
		ScannerInterface.scanStart();
		m_debugFrame.append("scan start ok");
		// Progress reaches 10 once the scan has started and jumps to 100 when the status returns
		// to idle.
		setProgress(10);
		int scanStatus;
		do {
			Thread.sleep(1000);
			scanStatus = ScannerInterface.getStatus();
			m_debugFrame.append("Status:" + scanStatus);

		} while (scanStatus != ScannerInterface.ERAD_STATUS_IDLE);
		setProgress(100);
		m_debugFrame.append("scan finished");
		int pages = ScannerInterface.getNumOfPages();
		m_debugFrame.append("Number of pages:" + pages);
		Properties sp = System.getProperties();
		String tempdir = sp.getProperty("java.io.tmpdir");
		m_debugFrame.append("tempdir:" + tempdir);
		// The name ends in "_0", matching the base-underscore-number form whose number
		// SaveImagesTask replaces for each page.
		String filename = tempdir + "eRadScanTest_0";
		return new ScanResult(filename, Scanner.EXTENSION_TEMP, pages);
	}

}
