package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

import netscape.javascript.JSObject;

/**
 *
 * class StudyUploader - the applet loaded by the browser to compress and upload a study
 *
 */
public class StudyUploader extends JApplet implements PropertyChangeListener, ActionListener 
{
	/**
	 * Only the progress or error card is ever shown; the result card is reached only on failure.
	 */
	private static final long serialVersionUID = 558557289190196466L;

	// top-level containers used by the applet

	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	CardLayout m_mainPanel;

	// variables initialized in init()

	boolean m_debug;
	String m_uploadURL, m_redirectURL, m_studyDir, m_context, m_fileNames, m_studyuids, m_targethub;

	// tasks
	CompressTask m_compressTask = null;
	UploadTask m_uploadTask = null;

	// session cookie header sent with the requests
	private Properties m_jSessionIdHeader = new Properties();

	// applet init and stop methods

	public void init() 
	{
		m_studyDir = getParameter("studydir");
		m_studyuids = null;

		// Sent on every request, including the localization load, so the server sees the browser's
		// session.
		m_jSessionIdHeader.put("Cookie", "JSESSIONID=" + getParameter("sessionid"));


		// Get necessary parameters that were passed to the applet.
		String debugStr = getParameter("debug");
		m_debug = (debugStr != null && "true".equals(debugStr) ? true : false); 
		m_uploadURL = getParameter("uploadurl");
		m_redirectURL = getParameter("redirecturl");
		m_context = getParameter("context");
		m_fileNames = getParameter("filenames");
		// The file list is newline-separated once decoded, since DICOMDIR is joined onto it with
		// '\n' below.
		m_fileNames = Helper.URLDecode(m_fileNames);
		if (getParameter("studyuids") != null)
		{
			m_studyuids = getParameter("studyuids");
			m_studyuids = Helper.URLDecode(m_studyuids);
		}
		m_targethub = getParameter("targethub");
		try
		{
			// The UI must be built on the event dispatch thread; init() runs on another thread and
			// waits here until setup is done.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					compressAndUpload();
				}
			});
		}
		catch (Exception e)
		{
			System.err.println("compressAndUpload didn't successfully complete");
			System.err.println(Helper.throwable2String(e));
		}
	}

	public void stop()
	{
	}

	void compressAndUpload() 
	{
		// localization
		String server = getParameter("server");
		String sessionid = getParameter("sessionid");
		String[] keys = { "ARCHIVE_DICOMDIR_IMPORT_APPLET_COMPRESSING",
				"ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING",
				"ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR" };
		// Must run before any getSimpleMessage call, including the later uploading and error
		// labels.
		String locres = LocalizedHandler.load(server, sessionid, keys, m_jSessionIdHeader);

		// set up the panels that make up this applet's UI
		m_mainPanel = new CardLayout();
		// CardLayout shows the first card added, so PROGRESS is visible until an error switches to
		// RESULT.
		setLayout(m_mainPanel);
		getRootPane().setBorder(new LineBorder(Color.BLACK, 1));

		// first create a progress panel that is used for the compression and uploading
		String initialMessage = LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_COMPRESSING");
		m_progressPanel = new ProgressPanel(initialMessage, 0, 100);
		add(m_progressPanel, "PROGRESS");

		// now create a result panel to display the final result
		m_resultPanel = new ResultPanel();
		add(m_resultPanel, "RESULT");

		// create the debug frame
		m_debugFrame = new DebugFrame();
		if (m_debug)
			m_debugFrame.setVisible(true);

		// start up the compress task
		// first log a few things
		m_debugFrame.append("Initialized");
		m_debugFrame.append("Localize result:" + locres);
		m_debugFrame.append("Study dir:" + m_studyDir);
		m_debugFrame.append("context:" + m_context);
		m_debugFrame.append("Compression started");

		String dicomDirFile = "DICOMDIR";
		// E.g. "a.dcm\nb.dcm" becomes "DICOMDIR\na.dcm\nb.dcm", so DICOMDIR is always compressed
		// first.
		String filenames = dicomDirFile + '\n' + m_fileNames;

		try
		{
			m_compressTask = new CompressTask(m_studyDir, m_debugFrame, filenames);
			m_compressTask.addPropertyChangeListener(this);
			// execute() returns at once; failures inside the task only surface from get() in
			// propertyChange.
			m_compressTask.execute();
		}
		catch (Exception e)
		{
			m_debugFrame.append("Exception in compressing:" + Helper.throwable2String(e));
		}

	}

	// Invoked when a task's progress or state property changes.
	public void propertyChange(PropertyChangeEvent evt) 
	{

		m_debugFrame.append("Property Changed: " + evt.getPropertyName());

		if ("progress" == evt.getPropertyName()) 
		{
			int progress = ((Integer) evt.getNewValue()).intValue();

			m_debugFrame.append("    Progress: " + progress);

			m_progressPanel.setProgress(progress);
		} 
		else if ("state" == evt.getPropertyName()) 
		{
			SwingWorker.StateValue status = (SwingWorker.StateValue) evt.getNewValue();
			// STARTED is ignored; only completion starts the next step.
			if (status != SwingWorker.StateValue.DONE)
				return;

			Object obj = evt.getSource();
			String tempFileName;
			try
			{

				// if this is the CompressTask, then start up the UploadTask
				if (obj instanceof CompressTask)
				{

					m_debugFrame.append("compress task finished");
					// The task is done, so get() does not block; a failure inside it is rethrown
					// here and ends on the error card.
					tempFileName = m_compressTask.get();
					m_debugFrame.append("Local temp file name:" + tempFileName);

					// parameters to pass to the servlet
					ArrayList<String> paramNames = new ArrayList<String>();
					ArrayList<String> paramValues = new ArrayList<String>();

					if ((m_targethub != null) && (!"".equals(m_targethub)))
					{
						paramNames.add("cTargetHUB");
						paramValues.add(m_targethub);
					}

					if (m_studyuids != null)
					{

						m_debugFrame.append("StudyUIDS" + m_studyuids);

						// E.g. "1.2;3.4" gives two "cGr" params; empty pieces between ';' are
						// skipped.
						StringTokenizer st = new StringTokenizer(m_studyuids,";");

						while (st.hasMoreTokens())
						{

							String value = st.nextToken();
							paramNames.add("cGr");
							paramValues.add(value);

						}

					}

					// construct the UploadTask
					m_uploadTask = new UploadTask(m_uploadURL, tempFileName, m_debugFrame, 
							"cFile",
							paramNames,
							paramValues, m_jSessionIdHeader);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();
					m_debugFrame.append("Upload Task started");

					// Change the label on the progress panel to the uploading message.
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING"));
				}

				// if this is the UploadTask, then navigate back to the worklist
				else if (obj instanceof UploadTask)
				{
					m_debugFrame.append("upload task finished");
					// Null when the upload failed or the reply lacked the "FILE:" prefix; the
					// worklist is opened either way.
					tempFileName = m_uploadTask.get();
					if (tempFileName != null)
						m_debugFrame.append("temp file name:" + tempFileName);

					else
					{
						m_debugFrame.append("tempFileName is null after uploading!");
						System.err.println("tempFileName is null after uploading!");
					}

					JSObject window = JSObject.getWindow(this);
					window.eval("window.navigate(\"list:worklist\")");   	
				}
			}
			catch (Exception ex)
			{
				m_debugFrame.append("EXCEPTION: " + ex.toString());
				m_resultPanel.setResult(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR"), null);
				m_mainPanel.show(getContentPane(), "RESULT");
			}


		}
	}

	public void actionPerformed(ActionEvent evt)
	{

	}

}
