/*
 * Drives a browser-embedded upload of medical study files, switching one card layout between a
 * start button, a progress bar and a result message. A click opens a file chooser: a single
 * DICOMDIR file is uploaded directly, while any other selection is first compressed by a
 * CompressTask and the resulting temp file is then uploaded to a second URL. Every background task
 * reports back through propertyChange, which chains compress into upload. On a successful upload
 * it calls the page's JavaScript with the server temp file name and the local study folder. Errors
 * and cancellations go through done(), which shows a message and, once a WaitTask finishes,
 * returns to the start button.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

import netscape.javascript.JSObject;

public class FileUploader extends JApplet implements PropertyChangeListener, ActionListener {
    private static final long serialVersionUID = -8336884353653334097L;
    /**
     * Stored in the JVM temp directory; it holds the last folder files were picked from, so the
     * chooser can reopen there next time.
     */
    public static final String SAVED_DIR_FILENAME = "eRad-FileUpload-LastDir.txt";
    
    DebugFrame m_debugFrame;
    ProgressPanel m_progressPanel;
    ResultPanel m_resultPanel;
    ButtonPanel m_buttonPanel;
    /**
     * Despite its name this is the CardLayout itself; cards are switched by name ("BUTTON",
     * "PROGRESS", "RESULT") against the content pane.
     */
    CardLayout  m_mainPanel;
    boolean     m_debug;

    String      m_uploadURL;
    String      m_uploadURLFiles;
    String      m_redirectURL;

    UploadTask  m_uploadTask;
    /**
     * Parent folder of the picked DICOMDIR, or of the first existing picked file; it is handed to
     * JavaScript after upload and to CompressTask as the base folder.
     */
    String      m_studyDir;
    String      m_tempdir;
    
    CompressTask m_compressTask = null;
    
    boolean     m_isDicomdir;
    
    /**
     * Single header carrying the session cookie, shared by the localization load and every
     * UploadTask so server calls run in the page's session.
     */
    private Properties m_jSessionIdHeader = new Properties();
    
    public void init() {
        m_jSessionIdHeader.put("Cookie", "JSESSIONID=" + getParameter("sessionid"));
        m_studyDir = null;
        
        m_debug = "true".equals(getParameter("debug"));
        m_uploadURL = getParameter("uploadurl");
        m_uploadURLFiles = getParameter("uploadurlfiles");
        m_redirectURL = getParameter("redirecturl");
        m_isDicomdir = true;

        try {
            // Swing components must be built on the event thread; invokeAndWait also makes init
            // return only after the GUI exists. A failure is only printed, so fields set in
            // createGUI may then stay null.
            SwingUtilities.invokeAndWait(
                    new Runnable() {
                        public void run() {
                            createGUI();
                        }
                    });
        } catch (Exception e) {
            System.err.println("createGUI didn't successfully complete (1):" + Helper.throwable2String(e));
        }
    }

    //Called when this applet is stopped by a browser.
    public void stop() {
    }

    void createGUI() {
        String server = getParameter("server");
        String sessionid = getParameter("sessionid");
        
        // Must run before any getSimpleMessage call below, since those read the messages loaded
        // here.
        String locres = LocalizedHandler.load(server, sessionid, new String[] {
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT_DICOMDIR_FILE",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_PROGRESS_PANEL",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_INDIVIDUAL_FILES",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_FILES",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_DICOMDIR"
            }, m_jSessionIdHeader);
        
        m_mainPanel = new CardLayout();
        setLayout(m_mainPanel);
        
        getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
        
        JButton startButton = new JButton(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT"));
        startButton.addActionListener(this);
        startButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        // CardLayout shows the first card added, so the button card is what the user sees at
        // start.
        add(new ButtonPanel(startButton), "BUTTON");

        m_resultPanel = new ResultPanel();
        add(m_resultPanel, "RESULT");
        
        m_debugFrame = new DebugFrame();
        if (m_debug)
            m_debugFrame.setVisible(true);
        
        m_debugFrame.append("Initialized, Version: 11");

        Properties sp = System.getProperties();
        // When this property is absent, m_tempdir stays null and both reading and saving the last
        // folder are skipped.
        m_tempdir = sp.getProperty("java.io.tmpdir");
        m_debugFrame.append("tempdir:" + m_tempdir);
 
        m_debugFrame.append("localization result:" + locres);
        
        m_progressPanel = new ProgressPanel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_PROGRESS_PANEL"), 0, 100);
        add(m_progressPanel, "PROGRESS");
    }
    
    /**
     * Returns the chosen files, or null when the dialog is closed or cancelled; the caller treats
     * null and an empty array the same.
     */
    protected File[] getFiles() {
        String curDir = null;
        if (m_tempdir != null) {
            // The last saved folder, if any, becomes the chooser's start directory.
            curDir = Helper.readTextFile(m_tempdir + "/" + SAVED_DIR_FILENAME);
        }
        
        JFileChooser chooser = new JFileChooser(curDir);
        
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT_DICOMDIR_FILE"));
        chooser.setAcceptAllFileFilterUsed(false);
        
        FileFilter dicomdirFilter = new FileFilter() {
            public String getDescription() {
              return "DICOMDIR";
            }
            // Directories are accepted so the user can browse into folders; the name test ignores
            // case, so "dicomdir" also matches.
            public boolean accept(File f) {
                return (f.isDirectory() || "DICOMDIR".equals(f.getName().toUpperCase()));
            } 
        };
        chooser.addChoosableFileFilter(dicomdirFilter);
        chooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
              return LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_INDIVIDUAL_FILES");
            }
            // Accepts everything not named DICOMDIR, directories included, so individual image
            // files can be picked while browsing.
            public boolean accept(File f) {
                return !"DICOMDIR".equals(f.getName().toUpperCase());
            } 
        });
    
        // DICOMDIR filtering is the default view; the individual-files filter must be picked by
        // hand.
        chooser.setFileFilter(dicomdirFilter);
        
        chooser.setApproveButtonText(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN"));
        chooser.setApproveButtonToolTipText(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP"));
        
        File[] result = null;
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null)) {
            result = chooser.getSelectedFiles();
        }
        
        return result;
    }
    
    /**
     * Receives both SwingWorker property kinds; only the final DONE state of a task triggers the
     * next step, chosen by the task's class.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        m_debugFrame.append("Property Changed: " + evt.getPropertyName());

        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);
        } else if ("state" == evt.getPropertyName()) {
            SwingWorker.StateValue status = (SwingWorker.StateValue) evt.getNewValue();
            // Earlier state changes such as STARTED are ignored.
            if (status != SwingWorker.StateValue.DONE)
                return;

            Object obj = evt.getSource();
            
            try {
                if (obj instanceof UploadTask) {
                    // This is called at the end of a file upload
                    m_debugFrame.append("Upload Task finished");

                    // get() rethrows a task failure as an exception, which lands in the catch
                    // below and shows the error message.
                    String tempFileName = m_uploadTask.get();
                    if (tempFileName != null) {
                        
                        m_debugFrame.append("temp file name:" + tempFileName);
                        
                        // when called from javascript, we give back the folder where files are saved.
                        
                        m_studyDir = m_studyDir.replaceAll("\\\\", "/");
                        
                        m_debugFrame.append("study dir:" + m_studyDir);
                        
                        JSObject window = JSObject.getWindow(this);
                        // calling javascript, with both values escaped as string literals
                        window.eval("window.mediaImportUploaded(\"" + escapeJs(tempFileName) + "\", \"" + escapeJs(m_studyDir) + "\")");
                    }
                    else {
                        // A null result from the upload is treated as a failure.
                        done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
                        return;
                    }
                }
                else if (obj instanceof CompressTask) {
                    // this is called at the end of compression
                    m_debugFrame.append("compress task finished");
                    // Second stage of the multi-file path: the local compressed file is uploaded
                    // to m_uploadURLFiles, and its own DONE event then ends in the UploadTask
                    // branch above.
                    String tempFileName = m_compressTask.get();
                    m_debugFrame.append("Local temp file name:" + tempFileName);
                    m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_FILES"));
                    m_progressPanel.setProgress(0);
                   
                    // launch task to upload file to server
                    m_uploadTask = new UploadTask(m_uploadURLFiles, tempFileName, m_debugFrame, "cFile", m_jSessionIdHeader);
                    m_uploadTask.addPropertyChangeListener(this);
                    m_uploadTask.execute();
                    m_debugFrame.append("Upload Task started");
                }
                else if (obj instanceof WaitTask) {
                    // return to the first screen
                    m_mainPanel.show(getContentPane(), "BUTTON");
                }
            } catch (Exception ex) {
                // Covers failures from get(), the JavaScript call and starting the follow-up
                // upload alike.
                m_debugFrame.append("EXCEPTION: " + ex.toString());
                done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
            }
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes are not doubled again;
     * e.g. C:\a"b becomes C:\\a\"b inside a double-quoted JavaScript string.
     */
    private static String escapeJs(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Switches to the progress card before the modal chooser opens, so a cancel can show its
     * message from there.
     */
    public void actionPerformed(ActionEvent event) {
        m_debugFrame.append("Start button has been clicked BUUU");
        m_mainPanel.show(getContentPane(), "PROGRESS");
        
        File[] files = getFiles();

        if (files == null || files.length == 0) {
            m_debugFrame.append("no file selected!");
            done("ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED");
            return;
        }
        
        // Only one existing file named DICOMDIR (any case) takes the direct-upload path; two
        // files, or one DICOMDIR plus images, go through compression.
        if (files.length == 1 && files[0] != null && files[0].exists() && "DICOMDIR".equals(files[0].getName().toUpperCase())) {
            m_isDicomdir = true;
            String fileName = files[0].getAbsolutePath();
            m_debugFrame.append("dicomdir selected:" + fileName);
            m_studyDir = files[0].getParent();
            m_debugFrame.append("selected file:" + fileName);

            m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_DICOMDIR") + " " + fileName);
            m_progressPanel.setProgress(0);
               
            // start the upload task
            m_uploadTask = new UploadTask(m_uploadURL, fileName, m_debugFrame, "cFile", m_jSessionIdHeader);
            m_uploadTask.addPropertyChangeListener(this);
            m_uploadTask.execute();
            m_debugFrame.append("Upload Task started");
        } else {
            m_isDicomdir = false;
            
            String fileNames = "";
            boolean first = true;
            // Builds a newline-separated list of bare file names, skipping missing entries; e.g.
            // picks a.dcm and b.dcm give "a.dcm\nb.dcm". The first existing file fixes m_studyDir,
            // so all names are taken as relative to that one folder.
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null && files[i].exists()) { 
                    if (first) {
                        m_studyDir = files[i].getParent();
                        if (m_tempdir != null) {
                            Helper.writeTextFile(m_tempdir + "/" + SAVED_DIR_FILENAME, m_studyDir);
                        }
                        
                        first = false;
                    }
                    else {
                        fileNames += "\n";
                    }
                    fileNames += files[i].getName();
                }
            }

            m_debugFrame.append("Filenames to upload: " + fileNames);

            // Reached when no picked file exists on disk.
            if (fileNames.equals("")) {
                m_debugFrame.append("no valid file selected!");
                done("ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED");
                return;
            }
            
            m_progressPanel.setLabel("Compressing files");
            m_progressPanel.setProgress(0);
                
            m_debugFrame.append("Compression started");
                
            try {
                // compress the selected files and start the compress task
                m_compressTask = new CompressTask(m_studyDir, m_debugFrame, fileNames);
                m_compressTask.addPropertyChangeListener(this);
                m_compressTask.execute();
            } catch (Exception e) {
                m_debugFrame.append("Exception in compressing:" + Helper.throwable2String(e));
                done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
            }
        }

        // saving directory
        if (m_tempdir != null) {
            // Runs for both paths, including when compression failed to start, so the next chooser
            // opens in the folder just used.
            Helper.writeTextFile(m_tempdir + "/" + SAVED_DIR_FILENAME, m_studyDir);
        }
    }
    
    /**
     * Shows the localized message for the given key on the result card, then starts a WaitTask
     * whose DONE event in propertyChange switches back to the start button.
     */
    void done(String res) {
        m_resultPanel.setResult(LocalizedHandler.getSimpleMessage(res), null);
        m_mainPanel.show(getContentPane(), "RESULT");

        WaitTask wt = new WaitTask(2000);
        wt.addPropertyChangeListener(this);
        wt.execute();
    }
}
