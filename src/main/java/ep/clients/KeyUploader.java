/*
 * A browser applet that walks the user through uploading a private key file and then checking that
 * the removable media holding it has been ejected. Its screens are CardLayout cards (BUTTON,
 * PROGRESS, REMOVEBUTTON, RESULT), and one actionPerformed serves both buttons, choosing its
 * branch by m_remove. A started UploadTask reports progress and completion back through
 * propertyChange. When the upload succeeds, the remove card follows; any failure goes through
 * done, which shows RESULT. done then starts a WaitTask whose completion returns to the start
 * button. The last used directory is kept in a small file under java.io.tmpdir.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;


public class KeyUploader extends JApplet
	implements	PropertyChangeListener, ActionListener{

	private static final long serialVersionUID = 7602120570781230664L;
	/**
	 * File under the temp dir that stores the parent directory of the last chosen key file, so the
	 * chooser reopens there.
	 */
	public static final String SAVED_DIR_FILENAME="eRad-KeyUpload-LastDir.txt";
	
	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	CardLayout m_mainPanel;
	boolean m_debug;
	String m_uploadURL, m_redirectURL; 
	UploadTask m_uploadTask;
	String m_tempdir;
	String m_sessionID;
	/**
	 * True from a successful upload until the next button click, so that click is treated as the
	 * eject confirmation.
	 */
	boolean m_remove=false;
	
	//filename chosen in the file dialog
	String m_selectedFileName=null;

	/**
	 * Initialization method that will be called after the applet is loaded
	 * into the browser.
	 */
	public void init() {
		// Only the exact string "true" turns debug on; a missing parameter gives false.
		m_debug="true".equals(this.getParameter("debug"));
		m_uploadURL=this.getParameter("uploadurl");
		m_redirectURL=this.getParameter("redirecturl");
		try {
			// invokeAndWait builds the Swing GUI on the event thread and blocks init until it
			// finishes; a failure is only printed.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} 
		catch (Exception e) { 
			System.err.println("createGUI didn't successfully complete (1):"+Helper.throwable2String(e));
		}
	}

	public void stop(){
		
	}
	
	void createGUI(){
		this.m_sessionID=this.getParameter("sessionid");
		
		m_mainPanel= new CardLayout();
		// CardLayout shows the first card added, so BUTTON is the screen the user sees first.
		this.setLayout(m_mainPanel);

		this.getRootPane().setBorder(new LineBorder(Color.BLACK,1));

		JButton startButton =
			new JButton("Select Private Key File from a removable device");
		startButton.addActionListener(this);
		startButton.setAlignmentX(0.5f);
		this.add(new ButtonPanel(startButton),"BUTTON");

		JButton removeButton = new JButton("Now eject the media with the Private Key File, then press this button");
		removeButton.addActionListener(this);
		removeButton.setAlignmentX(0.5f);
		this.add(new ButtonPanel(removeButton),"REMOVEBUTTON");
		
		this.m_resultPanel=new ResultPanel();
		this.add(m_resultPanel,"RESULT");

		// The frame is always created, because every other method appends to it; the debug flag
		// only controls whether it is shown.
		this.m_debugFrame = new DebugFrame();
		if (this.m_debug){
			m_debugFrame.setVisible(true);
		}
		this.m_debugFrame.append("Initialized, Version: 3");
		
		Properties sp=System.getProperties();
		// May be null, in which case reading and writing the saved directory are both skipped.
		this.m_tempdir=sp.getProperty("java.io.tmpdir");
		this.m_debugFrame.append("tempdir:"+this.m_tempdir);
		
		m_progressPanel=new ProgressPanel(
			"Progress",
			0,
			100
		);
		this.add(m_progressPanel,"PROGRESS");
	}
	
	




	protected File getFile(){
		String curDir=null;
		if (this.m_tempdir!=null){
			// With no temp dir, curDir stays null and JFileChooser opens at its default directory.
			curDir=Helper.readTextFile(this.m_tempdir+"/"+SAVED_DIR_FILENAME);
		}
		final JFileChooser chooser = new JFileChooser(curDir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle("Select File");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileFilter(){
			public String getDescription(){
				return "Private Key";
			}
			public boolean accept(File f) {
				// Directories are accepted so the user can navigate; only files named exactly
				// privateNEW.der are listed.
				return f.isDirectory() || "privateNEW.der".equals(f.getName()); 
			}
		});
		chooser.setApproveButtonText("Open");
		File result=null;
		// showOpenDialog blocks until the dialog closes; cancelling leaves result null.
		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null)) {
			result=chooser.getSelectedFile();
		}
		
		return result;
	}
	
	
	public void propertyChange(PropertyChangeEvent evt) {
		this.m_debugFrame.append("Property Changed: "+evt.getPropertyName());
		
		// Progress values are the Integer 0-100 set by the worker's setProgress.
		if ( "progress" == evt.getPropertyName() ) {
			int progress = (Integer) evt.getNewValue();
			this.m_debugFrame.append("    Progress: "+progress);
			this.m_progressPanel.setProgress(progress);
		}else if("state" == evt.getPropertyName()){
			SwingWorker.StateValue status = (SwingWorker.StateValue) evt.getNewValue();
			// PENDING and STARTED transitions are ignored; only completion is handled.
			if (status != SwingWorker.StateValue.DONE) {
				return;
			}
			
			Object obj=evt.getSource();
			
			try{
				//uploadtask finished
				if (obj instanceof UploadTask){
					this.m_debugFrame.append("Upload Task finished");
					
					// The task is DONE, so get returns at once; a non-null name means success, and
					// an exception from the task falls to the catch and shows "Error".
					String tempFileName=m_uploadTask.get();
					
					if (tempFileName!=null){
						this.m_debugFrame.append("temp file name:"+tempFileName);
						
						//now set remove mode
						this.m_debugFrame.append("remove mode");
						
						this.m_remove=true;
						this.m_mainPanel.show(getContentPane(),"REMOVEBUTTON");
						
					}else{
						done("Error Uploading File");
					}
				}else if(obj instanceof WaitTask){
					// A finished WaitTask, started by done, returns the applet to the start
					// button.
					this.m_mainPanel.show(getContentPane(),"BUTTON");
				}
			}catch(Exception ex){
				this.m_debugFrame.append("EXCEPTION: "+ex.toString());
				done("Error");
			}
		}
	}








	public void actionPerformed(ActionEvent event) {
		// Cleared first, so whatever happens next, the following click takes the start branch
		// again.
		if (m_remove){
			m_remove=false;
			this.m_debugFrame.append("Remove button has been clicked");
			if (m_selectedFileName==null){
				done("Error: No File Selected");
			}else{
				// If the key file's path can still be found, the media is taken as not ejected.
				if (new File(m_selectedFileName).exists()){
					done("Error: removing not done properly");
				}else{
					
					//here just close the applet by redirecting
					try {
						getAppletContext().showDocument(new URL(this.m_redirectURL));
					} catch (MalformedURLException e) {
						// A bad redirect URL is only logged; the remove card stays visible, but
						// the next click starts a new selection.
						this.m_debugFrame.append("Exception:"+e.toString());
					}
					
				}
			}
		}else{
			this.m_debugFrame.append("Start button has been clicked BUUU");
			// The progress card is shown before the chooser opens; a cancel or a missing file
			// replaces it through done.
			this.m_mainPanel.show(getContentPane(),"PROGRESS");
			
			//open Browser for open file
			File file = this.getFile();
	
			if (file == null){
				this.m_debugFrame.append("no file selected!");
				this.done("Selection Cancelled");
				return;
			}else if (!file.exists()){
				this.m_debugFrame.append("File not exists:"+file.getAbsolutePath());
				this.done("File not exists:"+file.getAbsolutePath());
				return;
			}else{
				//needed later to check that the media has been removed
				m_selectedFileName=file.getAbsolutePath();
				this.m_debugFrame.append("selected file:"+m_selectedFileName);
				
				
				this.m_progressPanel.setLabel("Uploading "+m_selectedFileName);
				m_progressPanel.setProgress(0);
				
				
				//upload the file!
				Properties uploadPar=new Properties();
				// This property set and the Cookie header built from the sessionid parameter are
				// handed to UploadTask, together with the name "cFile".
				uploadPar.setProperty("cRename","boci.boc");
				Properties jSessionIdHeader=new Properties();
				jSessionIdHeader.put("Cookie","JSESSIONID="+this.m_sessionID);
				
				this.m_uploadTask = new UploadTask(
					this.m_uploadURL,
					this.m_selectedFileName,
					this.m_debugFrame,
					"cFile",
					uploadPar,
					jSessionIdHeader
				);
				// The listener is added before execute so that no progress or state event is
				// missed.
				m_uploadTask.addPropertyChangeListener(this);
				m_uploadTask.execute();
				
				this.m_debugFrame.append("Upload Task started");
				
				if (this.m_tempdir!=null){
					// The directory is saved as soon as the task starts, whatever the upload
					// result turns out to be.
					Helper.writeTextFile(this.m_tempdir+"/"+SAVED_DIR_FILENAME,file.getParent());
				}
				return;
			}
		}
	}
	
	
	
	void done(String res){
		// Shows the message now; the WaitTask created with 2000 reports DONE later, which switches
		// back to BUTTON.
		this.m_resultPanel.setResult(res,null);
		this.m_mainPanel.show(getContentPane(),"RESULT");

		WaitTask t=new WaitTask(2000);
		t.addPropertyChangeListener(this);
		t.execute();
	}
}
