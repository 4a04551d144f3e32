/*
 * Runs an applet that either drives a native scanner library (or, in test mode, starts by loading
 * images without scanning) or, in upload-only mode, lets the user pick local files, and sends the
 * resulting pages to a servlet together with document-type and image properties. init copies the
 * applet parameters into fields, then initGUIAndDownloadDLL runs on the event thread, builds a
 * layout that depends on the mode and starts the first background task. Each background step is a
 * SwingWorker whose DONE state reaches propertyChange, which picks the next step by the task's
 * class: library download, scanning, loading pages into the editor or uploading them, then
 * redirecting. The editor keeps m_images and m_origImages as parallel arrays indexed by
 * m_actImageNum, and the mouse, item and action handlers switch between crop, zoom, pan and
 * thumbnail-drag modes through boolean flags. All uploads share m_uploadParams, so each upload
 * call rewrites the keys that depend on the current document type.
 */
package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.TransposeDescriptor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Registers itself as the listener for its own buttons, radio buttons, thumbnails and image panel
 * (it passes this to ButtonsPanel, ThumbnailsPanel, ImagePanel and Helper.addRadioButtons) and for
 * the state and progress events of each background task it starts.
 */
public class Scanner extends JApplet implements PropertyChangeListener, ActionListener, MouseListener, MouseMotionListener, ItemListener

{

    private static final long serialVersionUID = -8313955890823292441L;

    /**
     * m_scanmode holds one of these values. Only normal and test build the full editing GUI; fast,
     * source and defaults get a single progress card. Fast uploads scanned pages straight away,
     * normal loads them into the editor, source and defaults run their matching native task, and
     * test loads images without downloading the library.
     */
    public static final String MODE_FAST		= "fast";
    public static final String MODE_NORMAL		= "normal";
    public static final String MODE_SOURCE	= "source";
    public static final String MODE_DEFAULTS	= "defaults";
    public static final String MODE_TEST		= "test";

    /**
     * Used as the export file type handed to the native scanner interface, as the extension passed
     * to SaveImagesTask, and as the suffix appended to m_scannedFileName when a scanned page is
     * uploaded, so these three uses must agree.
     */
    public static final String EXTENSION_TEMP = "JPG";
    /**
     * Joins the absolute paths shown in m_fileField after a selection, and splits the field text
     * back into paths when Done is pressed, so a path containing this character would be split in
     * two.
     */
    public static final String FILENAME_SEPARATOR = ";";

    /**
     * Prefix of the downloaded library's temporary file; the same prefix is used to delete
     * matching files left in the temp directory before each new download.
     */
    public static final String		DLL_TEMPFILE_PREFIX	= "temp_AcmeScanDLL_twain";
    public static final String		LOCATION_FILE_NAME	= "AcmeScanLocation.txt";
    /**
     * calcImageSize divides the available height by this value: a 700-pixel-high area gives an
     * image box 494 pixels wide.
     */
    public static final float		ASPECT_RATIO			= (float)Math.sqrt(2.d);
    public static final int			MINLEFTSIZE 			= 350;
    public static final int			MINIMAGEWIDTH 			= 200;
    /**
     * Scale change per screen pixel of vertical drag in zoom mode: a 100-pixel drag upward gives a
     * factor of 1 + 100 × 0.005 = 1.5, the same drag downward gives 1 / 1.5, about 0.667.
     */
    public static final float		ZOOMFACTOR 				= 0.005f;

    /**
     * These strings serve both as values of m_imageMode and as the action commands of the
     * image-format radio buttons, which are created with an empty prefix so actionPerformed can
     * compare the commands directly.
     */
    private static final String 	IMAGEMODE_JPG 				= "JPG";
    private static final String 	IMAGEMODE_PDF 				= "PDF";

    /**
     * Prefixes for the document-type and scanner-settings radio groups; actionPerformed recognizes
     * these groups with startsWith and strips the prefix to recover the document type name or the
     * show/hide label.
     */
    private static final String		DOCUMENT_TYPES 			= "DOCUMENT_TYPES_";
    private static final String		SETTINGS 					= "SETTINGS_";

    /**
     * Static because the static zoomImageToSize logs to it; it is created in initGUIAndDownloadDLL
     * in every mode and only made visible when the debug parameter is true, so later logging calls
     * find it.
     */
    public static DebugFrame		m_debugFrame			= null;
     
    /**
     * In the fast, source and defaults modes this is the only card of the CardLayout; in the full
     * GUI it sits in the bottom row, and in upload-only mode it stays hidden until showProblem or
     * Done makes it visible.
     */
    ProgressPanel 					m_progressPanel;
    /**
     * Layout of the applet itself in the reduced modes, not a panel; it stays null in normal, test
     * and upload-only modes.
     */
    CardLayout 						m_mainPanel;
    GridBagLayout 					m_gridbagLayout;
    
    /**
     * Debug information will be displayed on the screen when this param is set to true.
     */
    boolean							m_debug;


    /**
     * Url that points to the location of the scanner driver DLL (used when downloading)
     */
    String							m_dllurl;
 
    /**
     * If TWAIN interface dialog box should be visible. Also this setting controls the hide/show settings radio in the GUI.
     */
    boolean							m_interfaceVisible;
    
    /**
     * If upload redirect is enabled (the target HUB can only be set then).
     */
    boolean 							m_redirectEnabled = false;

    
    /**
     * DLL download task is stored here.
     */
    DownloadTask					m_downloadTask = null;

    /**
     * The downloaded temporary DLL file.
     */
    File							m_tempFile;

    /**
     * The thread for scanning is stored here.
     */
    ScanTask						m_scanTask = null;

    /**
     * The upload parameters to be sent to the servlet when uploading.
     */
    Properties					m_uploadParams = new Properties();

    
    /**
     * The upload task
     */
    UploadTask					m_uploadTask = null;
    
    /**
     * URL to be called to upload the image.
     */
    String							m_uploadURL;
    
    /**
     * URL to be called to upload when the document type is an image.
     */
    String							m_imageUploadURL;
    
    /**
     * URL to where the client should be redirected after successful upload
     */
    String							m_redirURL;
    
    /**
     * URL to where the client should be redirected after cancelling the scanning
     */
    String							m_closeURL;
 
    /**
     * URL to read the document types from.
     */
    String							m_docTypeURL;

    /**
     * URL to read the demographics from.
     */
    String							m_demogURL;
    
    /**
     * The scanned image is stored temporarily to this filename.
     */
    String							m_scannedFileName;
    
    /**
     * The scanned image file extension
     */
    String							m_scannedFileExt;
    
    /**
     * The number of pages stored here from a scan session.
     */
    int								m_numPages;
    
    /**
     * The actual page that is uploaded (used for multiple pages)
     */
    int								m_actPageNum;
    
    /**
     * If client should really be redirected after uploading (the server also wants)
     */
    boolean							m_redirAtEnd;

    /**
     * Scan defaults task stored here
     */
    ScanDefaultsTask			m_scanDefaultsTask = null;

    /**
     * Scan sources task stored here
     */
    ScanSourceTask			m_scanSourceTask = null;

    /**
     * The load images task stored here.
     */
    LoadImagesTask				m_loadImagesTask = null;
    
    /**
     * The save images task stored here
     */
    SaveImagesTask				m_saveImagesTask = null;
    
    /**
     * The mode the scanner works (fast / normal / scan defaults / scan source / test)
     */
    String							m_scanmode = MODE_FAST;
    
    /**
     * The list of modalities to be filled in the select element.
     */
    String[]						m_modalities = null;

    /**
     * The list of possible HUBs to be filled in the select element.
     */
    String[]						m_hubs = null;
    
    
    // The panels
    JPanel							m_demographicsPanel;
    /**
     * Tool buttons row: of type TYPE_TOP in the full GUI, TYPE_TOP_UPLOAD inside the file row in
     * upload-only mode, and null in the reduced modes, which is why the zero-page scan branch
     * checks it before use.
     */
    ButtonsPanel					m_buttonsPanel;
    /**
     * Done and Cancel have their own panels in the bottom row so each can be enabled or disabled
     * on its own while tasks run.
     */
    ButtonsPanel					m_buttonsDonePanel;
    ButtonsPanel					m_buttonsCancelPanel;
    /**
     * Shows one thumbnail per entry of m_images at the same index; changes to m_images are
     * mirrored into it through changeImage, initImages, deleteImage or deleteAllImages.
     */
    ThumbnailsPanel				m_thumbnailsPanel;
    ThumbnailsScrollPane		m_thumbnailsScrollPane;
    /**
     * Recreated by createImagePanel after the last image is deleted or after Save, because the old
     * panel is removed from the content pane at those points.
     */
    ImagePanel						m_imagePanel;
    /**
     * Holds the document type, image format and scanner settings groups side by side, and in
     * upload-only mode also the inline property panel for image document types.
     */
    JPanel							m_valuesPanel;
    JPanel							m_modePanel;
    JPanel							m_doctypePanel;
    JPanel							m_scannerSettingsPanel;
    JPanel							m_bottomPanel;

    /**
     * The images stored here for manipulation.
     */
    PlanarImage[] 				m_images = null;
    
    /**
     * The images loaded into this array for easy reset
     */
    PlanarImage[] 				m_origImages = null;
    
    /**
     * The uncropped image stored here
     */
    PlanarImage					m_uncroppedImage = null;
    
    /**
     * The page number (index) of the uncropped image
     */
    int								m_uncroppedIndex = -1;
    
    /**
     * The actually selected image number
     */
    int								m_actImageNum = -1;
    
    /**
     * X size of large image on screen. Changes when applet is resized. 
     * Height / width is the aspect ratio (sqrt(2)), i.e. A4/A3.
     */
    int								m_imageXSize = 1;
    
    /**
     * Y size of large image on screen. Changes when applet is resized. 
     * Height / width is the aspect ratio (sqrt(2)), i.e. A4/A3.
     */
    int								m_imageYSize = 1;
    
    /**
     * JPG or PDF
     */
    public String					m_imageMode = IMAGEMODE_JPG;
    
    /**
     * If crop mode is switched on
     */
    boolean							m_cropMode = false;

    
    /**
     * If zoom mode is switched on
     */
    boolean							m_zoomMode = false;

    /**
     * If move/pan mode is switched on
     */
    boolean							m_panMode = false;    
    
    /**
     * Cropping rectangle coordinates
     */
    Rectangle						m_cropRect = null;

    /**
     * Applet width, also initialized in resize
     */
    int								m_appletWidth = 1;
    
    /**
     * Applet height, also initialized in resize
     */
    int								m_appletHeight = 1;

    
    /**
     * Where from the Y level user clicked for zoom
     */
    int								m_zoomClickedY = 0;
    
    /**
     * The picked X source coordinate when Zoom started
     */
    float								m_zoomStartX = 0.f;
    
    /**
     * The picked Y source coordinate when Zoom started
     */
    float								m_zoomStartY = 0.f;

    /**
     * The source image of zooming stored here
     */
    RenderedImage					m_zoomSourceImage = null;
 
    /**
     * The source image of panning stored here.
     */
    RenderedImage					m_panSourceImage = null;
 
    /**
     * Actual document type 0..x (selected by radioButton)
     */
    int								m_docType = 0;
    
    /**
     * One entry per Doctype block read from doctypeURL, in the order received; m_docType indexes
     * it, and it stays null when the data holds no Doctype line.
     */
    DoctypeData[]					m_doctypeData = null;
    
    /**
     * Name of the document type to preselect; when no entry has this name, the first entry (index
     * 0) is selected.
     */
    String							m_doctypeDefaultName = null;
    
    boolean 							m_editableProperty = false;
    
    /**
     * If buttons should be disabled.
     */
    boolean							m_noButtons = true;
    
    /**
     * If dragging is in progress. Used only for ordering the images.
     */
    boolean							m_dragMode = false;
    
    /**
     * The last drag index that is used when we drag the thumbnails
     */
    int								m_lastDragIndex = -1;

    /**
     * The X of pan start (when dragging is in progress)
     */
    int								m_panX = 0;
    
    /**
     * The Y of pan start (when dragging is in progress)
     */    
    int								m_panY = 0;
    
    /**
     * If Save Images is pressed instead of Done (then we come back to the scan interface after uploading)
     */
    boolean							m_savePressed = false;

    /**
     * if file name is needed
     */
    boolean							m_isNameNeeded = false;
    
    /**
     * if image save button is needed
     */
    boolean							m_isSaveButton = false;
    
    /**
     * url to check if filename already exists
     */
    String							m_checkExistURL = null;
   
    /**
     * If problem at uploading, we will not redirect
     */
    boolean							m_uploadProblem = false;
    
    
    /**
     * Main panel for the contents, placed into the content pane next to the image panel.
     */
    JPanel							m_bigMainPanel = new JPanel();
    
    /**
     * Initialization of GUI part is ready if true (needed for multi-threaded initialization)
     */
    boolean							m_GUIInited = false;

    /**
     * Temporary directory to put the downloaded DLL (java.io.tmpdir).
     */
    String m_tempdir = null;
    
    /**
     * If this document is image or not.
     */
    boolean							m_isImage = false;
    
    /**
     * The modality that should be uploaded actually when image type is used.
     */
    String 							m_modality = null;

    /**
     * The study date that should be uploaded actually when image type is used.
     */
    String 							m_studyDate = null;
   
    /**
     * The study time that should be uploaded actually when image type is used.
     */
    String 							m_studyTime = null;
    
    /**
     * The target HUB name sent to the servlet with the uploaded image.
     */
    String							m_hub = null;

    /**
     * Scheduled study date that comes from the server
     */ 
    String							m_scheduledDate = "";

    /**
     * Scheduled study time that comes from the server
     */
    String							m_scheduledTime = "";
    
    /**
     * If newly scanned images are disabled for this system.
     */
    boolean							m_imagesDisabled = false;

    /**
     * True if the upload belongs to a PACS order.
     */
    boolean							m_isPACSOrder = false;
    
    /**
     * The object type (order, PACSorder, ...) as URL parameter
     */
    String							m_objType = "";
    
    /**
     * The base series UID coming from the parameter
     */
    String							m_seriesUID = "";
    
    /**
     * Starts at 0 and is incremented before each upload round in the same applet call.
     */
    int								m_seriesUIDpost;

    /**
     * The JPG compression as in HTML, i.e. 1..100 with 100 as the best. Default is 75.
     */
    int								m_compression = 75;

    /**
     * If only the upload features is needed (no scanning and no images, the user must select files).
     */
    boolean							m_uploadOnly = false;
    
    /**
     * The file selector task stored here
     */
    FileSelectorTask			m_fileSelectorTask;

    /**
     * The files to be uploaded (selection)
     */
    File[]							m_filesToUpload = null;
    
    /**
     * The actual number of file to be uploaded in the multiple selection case.
     */
    int								m_actFileNum = 0;
    
    /* ============================== UPLOAD ONLY GUI ========================================= */

    JPanel							m_filePanel;
    
    /**
     * Holds the selected paths joined by FILENAME_SEPARATOR; it is editable, and Done reparses its
     * text rather than reusing the selection, so typed or removed paths take effect.
     */
    JTextField						m_fileField;
    
    /**
     * A message for a file that was missing or could not be converted when Done was pressed; it is
     * shown only after the remaining files have been uploaded, and cleared once shown.
     */
    String							m_delayedProblem = null;
    
    /**
     * Inline editor of modality, HUB and study date, present only in upload-only mode when the
     * selected image document type has an editable field; in the full GUI the same values come
     * from PropertyDialog.
     */
    PropertyPanel m_propertyPanel = null;
    
    /**
     * A Cookie header carrying the session id; it is passed to every server read and to each
     * UploadTask so the requests belong to the browser's session.
     */
    Properties m_jSessionIdHeader = new Properties();
 
    /**
     * the only init method
     */
    public void init() {

    	// Built first, because the localization, document type and demographics reads as well as
    	// every upload pass this header.
    	m_jSessionIdHeader.put("Cookie", "JSESSIONID=" + getParameter("sessionid"));
    	m_dllurl = getParameter("dllurl");
		// Boolean parameters are true only for the exact string "true" (or "yes" for nameNeeded,
		// saveButton and cUploadRedirect); a missing parameter or any other spelling yields false.
		m_debug = "true".equals(getParameter("debug"));
		m_interfaceVisible = "true".equals(getParameter("ScanInterfaceVisible"));
		m_uploadURL = getParameter("UploadURL");
		m_redirURL = getParameter("redirURL");
		m_closeURL = getParameter("closeURL");
		m_actPageNum = 0;
		m_redirAtEnd = "true".equals(getParameter("redirectAtEnd"));
		// Without a scanmode parameter the field keeps its initializer, fast mode.
		if (getParameter("scanmode") != null) {
			m_scanmode = getParameter("scanmode");
		}
    	
		// The lists arrive URL-encoded with one entry per line; they are only passed on to the
		// DoctypeData objects built when the document types are parsed.
		if (getParameter("ModalityList") != null) {
    		m_modalities = Helper.URLDecode(getParameter("ModalityList")).split("\n");
		}

		if (getParameter("HUBList") != null) {
    		m_hubs = Helper.URLDecode(getParameter("HUBList")).split("\n");
		}

		m_docTypeURL = getParameter("doctypeURL");
		m_demogURL = getParameter("demogURL");
		m_checkExistURL = getParameter("checkexistURL");
    	m_imageUploadURL = getParameter("ImageUploadURL");

    	// Missing schedule values become empty strings because they are passed on to the property
    	// panel and dialog and may be returned as the study date or time.
    	m_scheduledDate = getParameter("cScheduledDate");
    	if (m_scheduledDate == null) {
    		m_scheduledDate = "";
    	}
    	m_scheduledTime = getParameter("cScheduledTime");
    	if (m_scheduledTime == null) {
    		m_scheduledTime = "";
    	}
    	
    	// This only selects the initial format radio button and the first cPDF value; in the full
    	// GUI the user can switch format later.
    	if ("true".equals(getParameter("cPDF"))) {
    		m_imageMode = Scanner.IMAGEMODE_PDF;
    	}
    	
    	m_isNameNeeded = "yes".equals(getParameter("nameNeeded"));
    	m_isSaveButton = "yes".equals(getParameter("saveButton"));
    	
   	
    	m_imagesDisabled = "true".equals(getParameter("cImagesDisabled"));
    	m_doctypeDefaultName = getParameter("cDoctypeDefault");
    	m_isPACSOrder = "true".equals(getParameter("PACSorder"));
    	
    	// Redirect must be enabled here, together with an order or PACSorder object type, for the
    	// target HUB to be editable or sent.
    	m_redirectEnabled = "yes".equals(getParameter("cUploadRedirect"));    	

    	// May be null when the parameter is absent; the comparisons below are written as
    	// constant.equals(m_objType), so null simply matches no type.
    	m_objType = getParameter("cObjType");
    	// When this is null, no cSeriesUID parameter is added to uploads.
    	m_seriesUID = getParameter("cSeriesUID");
    	m_seriesUIDpost = 0;

    	m_uploadOnly = "true".equals(getParameter("cUploadOnly"));
    	
    	// The JPG compression
    	String comp = getParameter("jpgcompression");
    	
        // A value that does not parse as an integer leaves the default of 75 in place.
        if (comp != null) {
	        try {
	            m_compression = Integer.parseInt(comp); 
	        } catch (Exception ex) {
	        	// Do nothing, simply we have 75
	        }
        }

        // invokeAndWait makes init return only after the GUI exists and the first task has been
        // started; an exception escaping initGUIAndDownloadDLL is only printed and init still
        // returns normally.
        try {

        	// The GUI init (including localization, which needs the session id) runs in the event dispatcher thread.
        	SwingUtilities.invokeAndWait(new Runnable() {
	            public void run() {
	            	initGUIAndDownloadDLL();
	            }
	        });
        } catch (Exception e) {
        	// Only a warning in stderr, continue if possible
        	System.err.println("initGUIAndDownloadDLL didn't successfully complete:" + Helper.throwable2String(e));
        }
        
    }

    
    /**
     * Inner init to be run in event dispatcher thread. Launches the first download.
     */
    void initGUIAndDownloadDLL() {
    	// The server address and session id are used only by the localization load below; the
    	// texts requested here are later read through LocalizedHandler.getSimpleMessage.
    	String server = getParameter("server");
    	String sessionid = getParameter("sessionid");

    	/* ================================= LOCALIZE ======================================== */
    	String locres = LocalizedHandler.load(
    			server, sessionid, 
    			new String[] {
    					"SCANNER_APPLET_FILE",
    					"SCANNER_APPLET_TOOLTIP_SUBMIT",
    					"SCANNER_APPLET_TOOLTIP_CANCEL",
    					"SCANNER_APPLET_TOOLTIP_UPLOAD",

    					"SCANNER_APPLET_TOOLTIP_FLIPX",
    					"SCANNER_APPLET_TOOLTIP_FLIPY",
    					"SCANNER_APPLET_TOOLTIP_ROTATE90",
    					"SCANNER_APPLET_TOOLTIP_ROTATE270",
    					"SCANNER_APPLET_TOOLTIP_INVERT",
    					"SCANNER_APPLET_TOOLTIP_CROP",
    					"SCANNER_APPLET_TOOLTIP_UNCROP",
    					"SCANNER_APPLET_TOOLTIP_RESET", 
    					"SCANNER_APPLET_TOOLTIP_DELETE", 
    					"SCANNER_APPLET_TOOLTIP_SCAN", 
    					"SCANNER_APPLET_TOOLTIP_SAVE",
    					"SCANNER_APPLET_TOOLTIP_PROPERTY",
    					"SCANNER_APPLET_TOOLS",
    					"SCANNER_APPLET_UPLOADING_FILE",
    					"SCANNER_APPLET_THUMBNAILS",
    					"SCANNER_APPLET_DEMOGRAPHICS",
    					"SCANNER_APPLET_SETTINGS",
    					"SCANNER_APPLET_DOCUMENT_TYPE",
    					"SCANNER_APPLET_TOOLTIP_DOCUMENT_TYPE",
    					"SCANNER_APPLET_IMAGE_FORMAT",
    					"SCANNER_APPLET_TOOLTIP_JPG",
    					"SCANNER_APPLET_TOOLTIP_PDF",
    					"SCANNER_APPLET_SETTINGS",
    					"SCANNER_APPLET_SHOW",
    					"SCANNER_APPLET_HIDE",
    					"SCANNER_APPLET_TOOLTIP_SHOW",
    					"SCANNER_APPLET_TOOLTIP_HIDE",
    					"SCANNER_APPLET_SELETING_FILES",
    					"SCANNER_APPLET_DOWNLOAD_DLL",
    					"SCANNER_APPLET_STATUS",
    					"SCANNER_APPLET_LOADING_IMAGES",
    					"SCANNER_APPLET_SCANNING",    					
    					"SCANNER_APPLET_NO_SAVING",
    					"SCANNER_APPLET_NO_FILE_NO_SAVE",
    					"SCANNER_APPLET_COMPRESSING",
    					"SCANNER_APPLET_SET_DEFAULTS",
    					"SCANNER_APPLET_SET_SOURCE",
    					"SCANNER_APPLET_UPLOADING",
    					"SCANNER_APPLET_UPLOADING_PAGE",
    					"SCANNER_APPLET_READY",
    					"SCANNER_APPLET_NO_SELECT",
    					"SCANNER_APPLET_FILE_NULL",
    					"SCANNER_APPLET_FILE_NOT_EXIST",
    					"SCANNER_APPLET_NO_SCANNER",
    					"SCANNER_APPLET_NO_IMAGE",
    					"SCANNER_APPLET_NOT_SAVED",
    					"SCANNER_APPLET_NO_IMAGE_NO_UPLOAD",
    					"SCANNER_APPLET_PROPERTY_SYNTAX", 
    					"SCANNER_APPLET_NO_FILE_TO_UPLOAD", 
    					"SCANNER_APPLET_IMAGE", 
    					"SCANNER_APPLET_JPG_OR_PDF",
    					"SCANNER_APPLET_SELECT_FILES",
    					"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN",
    					"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP",
    					"SCANNER_APPLET_BROWSE",
    	    			"SCANNER_APPLET_STUDYDATE_EMPTY",
    	    			"SCANNER_APPLET_STUDYDATE_CURRENT",
    	    			"SCANNER_APPLET_STUDYDATE_SCHEDULED",
    	    			"SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER",
    	    			"SCANNER_APPLET_CANNOT_CONVERT"
    			}, m_jSessionIdHeader
    	);    	


    	/* =================================== DEBUG INIT ===================================== */
    	m_debugFrame = new DebugFrame();
    	// The frame is created in every mode, so later logging calls find it; the debug parameter
    	// only controls whether it is shown.
    	if (m_debug) {
    		m_debugFrame.setVisible(true);    	
    	}

    	m_debugFrame.append("VERSION: 10");
    	// The default charset is logged next to the hex dumps of file names written during upload,
    	// so the two can be compared.
    	String charset = "" + Charset.defaultCharset();
    	m_debugFrame.append("CHARSET: '" + charset + "'");
    	
    	m_debugFrame.append("MODE:" + m_scanmode);
    	if (m_uploadOnly) {
    		m_debugFrame.append("UPLOAD ONLY");
    	}
    	m_debugFrame.append("Localize result:" + locres);
    	m_debugFrame.append("redirect enabled:" + m_redirectEnabled);
    	m_debugFrame.append("Scheduled date:" + m_scheduledDate + " time:" + m_scheduledTime);
    	if (m_doctypeDefaultName != null)
    		m_debugFrame.append("Default doctype:" + m_doctypeDefaultName);

    	// The temp directory hosts the downloaded library, converted JPG files and the
    	// last-used-folder file; when the property is missing, old libraries are not deleted and
    	// the last folder is not remembered.
    	Properties sp = System.getProperties();
    	m_tempdir = sp.getProperty("java.io.tmpdir");
    	
    	m_debugFrame.append("tempdir:" + m_tempdir);

    	m_debugFrame.append("COMP:" + m_compression);
    	
    	/* ==================================================================================== */
    	/* ============================== NEW GUI HANDLING ==================================== */
    	/* ==================================================================================== */
				
    	m_appletWidth = getSize().width;
    	// The applet size at this moment fixes the widths of the upload-only widgets below; later
    	// size changes reach resize instead.
    	m_appletHeight = getSize().height;
    	
    	m_debugFrame.append("applet width:" + m_appletWidth + " height:" + m_appletHeight);

    	try {

        	// Only normal and test modes get the full layout; fast, source and defaults only need
        	// to show progress while the library and native tasks run.
        	if (!Scanner.MODE_NORMAL.equals(m_scanmode) && !Scanner.MODE_TEST.equals(m_scanmode)) {

        		// Modes without the full GUI only show a progress panel in a card layout
        		m_mainPanel = new CardLayout();
        		setLayout(m_mainPanel);
        		m_progressPanel = new ProgressPanel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DOWNLOAD_DLL"), 0, 100);
        		add(m_progressPanel, "PROGRESS");
        		getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
        	} else {
        		
        		// Starts empty so that, without doctypeURL, the parsing loop finds no types and
        		// m_doctypeData stays null.
        		String documentTypeData = "";
        		if (m_docTypeURL != null) {
        			m_debugFrame.append("document types url:" + m_docTypeURL);
        			documentTypeData = Helper.readFromURL(new URL(m_docTypeURL), m_jSessionIdHeader);
        			m_debugFrame.append("document type data read:" + documentTypeData);
        		}
         
        		// The content pane is a box panel; all the stuff is inside m_bigMainPanel.
        		BoxLayout outerLayout = new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS);	        		
        		// A horizontal box: m_bigMainPanel is added first and createImagePanel later
        		// appends the image panel, so the controls sit on the left and the large image on
        		// the right.
        		getContentPane().setLayout(outerLayout);

        		m_gridbagLayout = new GridBagLayout();
        		GridBagConstraints constraints = new GridBagConstraints();

        		setFont(new Font("Helvetica", Font.PLAIN, 14));

        		m_bigMainPanel.setLayout(m_gridbagLayout);
        		m_bigMainPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        		getContentPane().add(m_bigMainPanel);

        		constraints.fill = GridBagConstraints.BOTH;

        		// Each section below takes the next grid row, so the rows appear in the order the
        		// sections run; weighty decides how extra height is shared, with demographics at
        		// 1.0 taking the largest part.
        		int gridy = 0;

        		if (m_uploadOnly) {

        			/* ============================== UPLOAD ONLY GUI ================================== */

        			constraints.gridy = gridy++;
        			constraints.weightx = 1.0;
        			constraints.weighty = 0.0;

        			// Upload-only first row: the editable path field and the upload buttons, with
        			// the row height fixed at 50 by setting minimum, preferred and maximum to the
        			// same size.
        			m_filePanel = new JPanel();
        			m_filePanel.setLayout(new BoxLayout(m_filePanel, BoxLayout.LINE_AXIS));
        			m_filePanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE")));

        			m_gridbagLayout.setConstraints(m_filePanel, constraints);

        			m_fileField = new JTextField(20);
        			m_fileField.setEditable(true);
        			m_fileField.setMaximumSize(new Dimension(m_appletWidth - 80, 50));

        			m_filePanel.add(m_fileField);
        			
        			m_filePanel.setMaximumSize(new Dimension(m_appletWidth, 50));
        			m_filePanel.setPreferredSize(m_filePanel.getMaximumSize());
        			m_filePanel.setMinimumSize(m_filePanel.getMaximumSize());
        			
        			// In upload-only mode the top buttons panel lives inside the file row; it is
        			// still m_buttonsPanel, so code that enables the property button works in both
        			// layouts.
        			m_buttonsPanel = new ButtonsPanel(this, this, false, ButtonsPanel.TYPE_TOP_UPLOAD);
        			m_filePanel.add(m_buttonsPanel);
        			
        			m_bigMainPanel.add(m_filePanel);
        		}

        		/* ======================================================================== */

        		if (!m_uploadOnly) {
	        		constraints.gridy = gridy++;
	            	constraints.weightx = 1.0;
	            	constraints.weighty = 0.06;
	            	
	            	// The save button is added only when the saveButton parameter is yes; Save
	            	// uploads and returns to scanning, while Done uploads and leaves.
	            	m_buttonsPanel = new ButtonsPanel(this, this, m_isSaveButton, ButtonsPanel.TYPE_TOP);
	            	m_gridbagLayout.setConstraints(m_buttonsPanel, constraints);
	            	m_bigMainPanel.add(m_buttonsPanel);
        		}
            	
            	/* ======================================================================== */
            	
        		if (!m_uploadOnly) {
	            	constraints.gridy = gridy++;
	            	constraints.weighty = 0.1;
	        		m_thumbnailsPanel = new ThumbnailsPanel(this, this);
	        	
	        		m_thumbnailsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_THUMBNAILS")));

	        		// The thumbnails panel is wrapped in a scroll pane, and it is the scroll pane
	        		// that takes the grid row.
	        		m_thumbnailsScrollPane = new ThumbnailsScrollPane(m_thumbnailsPanel);
	        		m_gridbagLayout.setConstraints(m_thumbnailsScrollPane, constraints);
	        		
	        		m_bigMainPanel.add(m_thumbnailsScrollPane);
        		}
            	
            	/* ======================================================================== */

        		if (!m_uploadOnly) {
	        		constraints.gridy = gridy++;
	            	constraints.weighty = 1.0;

	        		m_demographicsPanel = new JPanel();
	        		m_demographicsPanel.setLayout(new BoxLayout(m_demographicsPanel, BoxLayout.PAGE_AXIS));	        		
	        		m_demographicsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DEMOGRAPHICS")));
	        		m_gridbagLayout.setConstraints(m_demographicsPanel, constraints);
	        		m_bigMainPanel.add(m_demographicsPanel);

	        		// The demographics are shown as label/value text panels.
	            	if (m_demogURL != null) {
	            		m_debugFrame.append("Demog URL:" + m_demogURL);
	            		
	            		// A null response only logs an error and leaves the demographics panel
	            		// empty.
	            		String demog = Helper.readFromURL(new URL(m_demogURL), m_jSessionIdHeader);
	            		if (demog == null) {
	            			m_debugFrame.append("ERROR: demographics read is null!");
	            		} else {
	            			String token;

	            			// The response is read line by line: a line beginning with #Labels: or
	            			// #Values: contributes its tab-separated fields to the label or value
	            			// list, and other lines are ignored. For example, #Labels:A\tB and
	            			// #Values:1\t2 produce the rows A:/1 and B:/2; several label lines
	            			// simply append.
	            			StringTokenizer st = new StringTokenizer(demog, "\n");
	            			List<String> labelVec = new ArrayList<String>();
	            			List<String> valueVec = new ArrayList<String>();	
	            			while (st.hasMoreTokens()) {
	            				String line = st.nextToken();
	            				if (!"".equals(line)) {
	            					if (line.startsWith("#Labels:")) {
	            						String labels = line.substring("#Labels:".length());
	            						IMStringTokenizer words = new IMStringTokenizer(labels, '\t');
	            						while (words.hasMoreTokens()) {
	            							token = words.nextToken();
	            							labelVec.add(token);
	            						}
	            					} else if (line.startsWith("#Values:")) {
	            						String values = line.substring("#Values:".length());
	            						IMStringTokenizer words = new IMStringTokenizer(values, '\t');
	            						while (words.hasMoreTokens()) {
	            							token = words.nextToken();
	            							valueVec.add(token);
	            						}
	            					}
	            				}
	            			}       
	            			
	            			if (labelVec != null & valueVec != null) {

	            				// Labels and values pair by index up to the shorter list; a pair
	            				// with an empty label is skipped while its value is still
	            				// consumed, so later pairs keep their positions.
	            				for (int i = 0; i < labelVec.size() && i < valueVec.size(); i++) {
	            					if (!"".equals(labelVec.get(i))) {
	            						DemographicsTextPanel tp = new DemographicsTextPanel(labelVec.get(i) + ":", valueVec.get(i));
	            						m_demographicsPanel.add(tp);
	            					}
	            				}	            				
	            			}
	            		}	            		
	            	}
        		}

            	/* ======================================================================== */

            	constraints.gridy = gridy++;
            	// The settings row gets weight 0.4; in upload-only mode it is a horizontal box so
            	// the property panel can follow the document type list, otherwise a one-row grid
            	// gives each group equal width.
            	constraints.weighty = 0.4;

            	m_valuesPanel = new JPanel();
            	
            	if (m_uploadOnly) {
            		m_valuesPanel.setLayout(new BoxLayout(m_valuesPanel, BoxLayout.LINE_AXIS));            		
            	} else {
            		m_valuesPanel.setLayout(new GridLayout(1, 0, 5, 0));
            	}            	
            	
            	m_valuesPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SETTINGS")));
            	m_gridbagLayout.setConstraints(m_valuesPanel, constraints);
            	m_bigMainPanel.add(m_valuesPanel);
            	
            	/* ======================================================================== */
            	m_doctypePanel = new JPanel();
            	m_doctypePanel.setLayout(new GridLayout(0, 1, 5, 0));
            	m_doctypePanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DOCUMENT_TYPE")));

            	List<DoctypeData> list = new ArrayList<DoctypeData>();
            	DoctypeData actData = null;
            	            	            	
            	// Decomposing the document type data received from the servlet
            	StringTokenizer st = new StringTokenizer(documentTypeData, "\n");
            	while (st.hasMoreTokens()) {
            		String line = st.nextToken();
            		String trimmed = line.trim();
            		if (!"".equals(trimmed)) {
            			if (trimmed.startsWith("Doctype=")) {
            				// The previous record is stored only when a new one starts; the last
            				// record is added after the loop.
            				if (actData != null) {
            					list.add(actData);
            				}
            				String name = trimmed.substring("Doctype=".length());
            				actData = new DoctypeData(name, m_modalities, m_hubs);
            			} else if (trimmed.startsWith("Category=")) {
            				if (actData != null) {
            					String behavior = trimmed.substring("Category=".length());
            					actData.setBehavior(behavior);
            				}
            			} else if (trimmed.startsWith("ModalityEdit=")) {
            				if (actData != null) {
            					String value = trimmed.substring("ModalityEdit=".length());
            					actData.setModalityEditable(value);
            					// Any of the three Edit keys set to yes marks the type as having
            					// an editable field, which enables the property button and the
            					// inline panel.
            					if ("yes".equals(value)) {
            						actData.setAnyEditable(true);
            					}
            				}
            			} else if (trimmed.startsWith("ModalityDefault=")) {
            				if (actData != null) {
            					String value = trimmed.substring("ModalityDefault=".length());
            					actData.setModalityDefault(value);
            				}
            			} else if (trimmed.startsWith("StudyDateEdit=")) {
            				if (actData != null) {
            					String value = trimmed.substring("StudyDateEdit=".length());
            					actData.setStudyDateEditable(value);
            					if ("yes".equals(value)) {
            						actData.setAnyEditable(true);
            					}
            				}
            			} else if (trimmed.startsWith("StudyDateDefault=")) {
            				if (actData != null) {
            					String value = trimmed.substring("StudyDateDefault=".length());
            					actData.setStudyDateDefault(value);
            				}
            			} else if (trimmed.startsWith("TargetHUBEdit=")) {
            				if (actData != null) {
            					String value = trimmed.substring("TargetHUBEdit=".length());

            					// The HUB is forced to read-only unless redirect is enabled and
            					// the object is an order or PACSorder, the same condition under
            					// which startUploadTask sends cTargetHUB.
            					if (!m_redirectEnabled || (!"PACSorder".equals(m_objType) && !"order".equals(m_objType))) {
            						// If redirect is not requested (or is not for an order object) the user
            						// cannot set the HUB, it would have no effect
            						value = "no";
            					}

            					actData.setHubEditable(value);
            					if ("yes".equals(value)) {
            						actData.setAnyEditable(true);
            					}
            				}
            			} else if (trimmed.startsWith("TargetHUBDefault=")) {
            				if (actData != null) {
            					String value = trimmed.substring("TargetHUBDefault=".length());
            					actData.setHubDefault(value);
            				}	                	
            			}
            		}
            	}
            	if (actData != null)
            		list.add(actData);
            	
            	// With at least one document type, index 0 is selected unless an entry's name
            	// equals the default name; when several entries share that name, the last one
            	// wins.
            	if (!list.isEmpty()) {
                	m_docType = 0;
                	m_doctypeData = list.toArray(new DoctypeData[0]);
                	
                	// create list of tool-tips, this will show the document type name on the tooltip
                	String[] tooltips = new String[m_doctypeData.length];
                	
                	// create list of names for easier display
                	String[] names = new String[m_doctypeData.length];
                	
                	// create list of enabled booleans that depends on disabling images
	            	boolean[] enabled = new boolean[m_doctypeData.length];

                	
                	for (int i = 0; i < m_doctypeData.length; i++) {
                		names[i] = m_doctypeData[i].getName();                		                		
                		if (m_doctypeDefaultName != null && m_doctypeDefaultName.equals(names[i])) {                        	
                			m_docType = i;
                		}
                		// The tooltip text is the localized prefix followed by the type's name.
                		tooltips[i] = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_DOCUMENT_TYPE") +  " " + m_doctypeData[i].getName();

                		// An Image type is greyed out when cImagesDisabled is true; other
                		// behaviours stay enabled.
                		enabled[i] = !"Image".equals(m_doctypeData[i].getBehavior()) || !m_imagesDisabled;
                	}
                	// Radio commands are built with the DOCUMENT_TYPES prefix, and the button
                	// whose name equals the selected type is preselected.
                	Helper.addRadioButtons(m_doctypePanel, this, names, DOCUMENT_TYPES, tooltips, m_doctypeData[m_docType].getName(), enabled);
            	}
            	
            	m_valuesPanel.add(m_doctypePanel);

            	// When the preselected type has Image behaviour its defaults are loaded now; this
            	// needs m_buttonsPanel, which exists at this point in both layouts.
            	if (m_doctypeData != null && "Image".equals(m_doctypeData[m_docType].getBehavior())) {
            		m_isImage = true;
            		initializeImageData(); 		            		
            	}

            	if (m_uploadOnly) {
            		m_doctypePanel.setMinimumSize(new Dimension(160,140));
            		m_doctypePanel.setPreferredSize(m_doctypePanel.getMinimumSize());
            		m_doctypePanel.validate();

            		// Only image types with an editable field get the inline property panel; the
            		// last argument tells the panel whether the object is an order or PACS order.
            		if (m_isImage && m_doctypeData[m_docType].isAnyEditable()) {
        				 
            			m_propertyPanel = new PropertyPanel(
                				m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, 
                				"order".equals(m_objType) || "PACSorder".equals(m_objType)
                		);
                		m_valuesPanel.add(m_propertyPanel);
                	}
            	}

            	if (!m_uploadOnly) {
	            	m_modePanel = new JPanel();
	            	m_modePanel.setLayout(new GridLayout(0, 1, 5, 0));
	            	m_modePanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_IMAGE_FORMAT")));

	            	// The image-format group uses an empty prefix, so its action commands are
	            	// exactly JPG and PDF.
	            	Helper.addRadioButtons(
	        				m_modePanel, this, 
	        				new String[] { IMAGEMODE_JPG, IMAGEMODE_PDF },
	        				"",
	        				new String[] {
	        					LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_JPG"), 
	        					LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_PDF")
	        				}, 
	        				m_imageMode, null);
	            
	            	m_valuesPanel.add(m_modePanel);

	
	            	/* ======================================================================== */
	            	
	            	m_scannerSettingsPanel = new JPanel();
	            	m_scannerSettingsPanel.setLayout(new GridLayout(0, 1, 5, 0));
	            	m_scannerSettingsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SETTINGS")));
	
	            	// The show/hide options use their localized labels as names, so
	            	// actionPerformed decides visibility by comparing the command suffix with the
	            	// localized Show text.
	            	Helper.addRadioButtons(
	        				m_scannerSettingsPanel, this, 
	        				new String[] {LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW"), LocalizedHandler.getSimpleMessage("SCANNER_APPLET_HIDE")},
	        				SETTINGS,
	        				new String[] {
	        					LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SHOW"), 
	        					LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_HIDE")
	        				}, 
	        				m_interfaceVisible ? 
	        						LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW") : LocalizedHandler.getSimpleMessage("SCANNER_APPLET_HIDE"), 
	        				null);
	            
	            	m_valuesPanel.add(m_scannerSettingsPanel);
	            	
	            	/* ======================================================================== */
        		}
            	
            	
            	
            	// The bottom row has weight 0, so it keeps its preferred height while the rows
            	// above stretch.
            	constraints.weighty = 0.0;
            	constraints.gridy = gridy++;
            	m_bottomPanel = new JPanel();
            	if (m_uploadOnly) {
            		m_bottomPanel.setLayout(new BoxLayout(m_bottomPanel, BoxLayout.LINE_AXIS));            		
            	} else {
            		m_bottomPanel.setLayout(new GridLayout(1, 0, 10, 0));
            	}
            	m_gridbagLayout.setConstraints(m_bottomPanel, constraints);
            	m_bigMainPanel.add(m_bottomPanel);
            	
            	m_buttonsDonePanel = new ButtonsPanel(this, this, false, ButtonsPanel.TYPE_DONE);
        		
            	
            	if (m_uploadOnly) {
        			m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        		}
        		m_bottomPanel.add(m_buttonsDonePanel);
        		// Upload-only mode has no loading phase, so Done is enabled at once.
        		if (m_uploadOnly) {
        			m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
        			m_buttonsDonePanel.setMinimumSize(new Dimension(100, 33));
        			m_buttonsDonePanel.setPreferredSize(new Dimension(100, 33));
        			m_buttonsDonePanel.setMaximumSize(new Dimension(100, 33));
        			
        			m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        		}

        		/* ======================================================================== */

        		m_buttonsCancelPanel = new ButtonsPanel(this, this, false, ButtonsPanel.TYPE_CANCEL);

        		m_bottomPanel.add(m_buttonsCancelPanel);
        		if (m_uploadOnly) {
        			m_buttonsCancelPanel.setMinimumSize(new Dimension(100, 33));
        			m_buttonsCancelPanel.setPreferredSize(new Dimension(100, 33));
        			m_buttonsCancelPanel.setMaximumSize(new Dimension(100, 33));
        			
        			m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));                        	
        		}


        		// The first status text matches the first task started below: file selection in
        		// upload-only mode, library download otherwise.
        		String label = m_uploadOnly ? LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SELETING_FILES") :  
        			LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DOWNLOAD_DLL");

        		m_progressPanel = new ProgressPanel(label, 0, 100);
        		m_progressPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_STATUS")));
            			m_bottomPanel.add(m_progressPanel);
            			// In upload-only mode the status panel starts hidden; showProblem and Done
            			// make it visible.
            			if (m_uploadOnly) {
            				m_progressPanel.setMaximumSize(new Dimension(m_appletWidth - 210, 55));
            				m_progressPanel.setVisible(false);
            			}            		            	

        		// The image panel and the width split exist only in the full editor;
        		// calcBigMainPanel reads the image panel's width, so it must follow
        		// createImagePanel.
        		if (!m_uploadOnly) {
        			createImagePanel();            		
        			calcBigMainPanel();
        		}
        	}
        	                		
        	/* ====================================================================================== */
        	/* ====================================================================================== */
        	
   		} catch (Throwable th) {
    		// Anything thrown while building the layout is only logged; the applet carries on with
    		// whatever parts were created.
    		m_debugFrame.append("Exception in initializing:" + Helper.throwable2String(th));
    	}

   		// Set even after a failure above; resize does nothing of its own until this flag is true.
   		m_GUIInited = true;

   		// Uploading parameters to be got from the applet
   		String[] uploadParamNames = new String[] {"mytype", "id", "myname", 
   				"savename", "cAdmin", "cStudyIUID", "cPDF", "PACSorder", "isUID", "cObjType", "cUploadOnly", "cProposedStudyUID"};
   		
   		// Copies the listed applet parameters into the upload parameters, skipping missing or
   		// empty ones; mytype and myname are renamed to type and name on the way. cPDF, cObjType
   		// and savename may later be overwritten per upload.
   		for (int i = 0; i < uploadParamNames.length; i++) {
   			String paramName = uploadParamNames[i];
   			String val = getParameter(paramName);
   			if (val != null && val.length() > 0) {
   				if ("mytype".equals(paramName)) {
   					paramName = "type";
   				}
   				if ("myname".equals(paramName)) {
   					paramName = "name";
   				}
   				m_uploadParams.setProperty(paramName, val);
   				m_debugFrame.append("upload param:" + paramName + " value:" + val);
   			}	            	
   		}
   		
   		try {
   			// The first background task depends on the mode: upload-only opens the file chooser,
   			// test mode loads images without any native library, and the other modes download the
   			// scanner library; propertyChange continues from each task's completion.
   			if (m_uploadOnly) {
   				
   				/* ==============================================================
   				 * Upload only
   				 * ============================================================
   				 */

   				startSelectingFiles();
   			} else if (Scanner.MODE_TEST.equals(m_scanmode)) {

   				/* ==============================================================
   				 * Test
   				 * ============================================================
   				 */

   				startLoadingImages();
   			} else {
   				
   				/* ==============================================================
   				 * DLL download
   				 * ============================================================
   				 */

   				// Old DLLs may be left in the temp directory, delete them.
   				if (m_tempdir != null) {
   					m_debugFrame.append("deleting old dlls from tempdir:" + m_tempdir);
   					// Temporary library files from earlier sessions are removed by name prefix
   					// before the new download creates another one.
   					Helper.deleteFiles(m_tempdir, DLL_TEMPFILE_PREFIX);
   				}

   				m_debugFrame.append("DLL url:" + m_dllurl);

   				String bitVersion = System.getProperty("sun.arch.data.model");
   				m_debugFrame.append("BITS:" + bitVersion);
   				
   				// On a 64-bit JVM the library URL gets an x64 suffix before .dll, for example
   				// scan.dll becomes scanx64.dll; String.replace changes every occurrence of .dll in
   				// the URL.
   				if ("64".equals(bitVersion)) {
   					// URL contains FILENAME.dll, will be FILENAMEx64.dll
   					m_dllurl = m_dllurl.replace(".dll", "x64.dll");
   					m_debugFrame.append("DLL url changed:" + m_dllurl);
   				}

   				m_debugFrame.append("DLL download started");				
   				// The task's completion arrives as a DONE state event in propertyChange, which
   				// loads the library and starts the mode's native task.
   				m_downloadTask = new DownloadTask(m_dllurl, null, DLL_TEMPFILE_PREFIX);
   				m_downloadTask.addPropertyChangeListener(this);
   				m_downloadTask.execute();    			
   			}

   		} catch (Exception ex) {
    		m_debugFrame.append("Exception in downloading:" + Helper.throwable2String(ex));
    	}


    }
    
    
    /**
     * Starts the file selection of the upload only mode. Used either from browse or from init.
     */
    public void startSelectingFiles() {

    	// Directories are accepted so the user can navigate; files pass when their upper-cased
    	// extension is JPG, PDF, TIF, TIFF, BMP or PNG. The four formats besides JPG and PDF are
    	// converted to JPG when Done is pressed.
    	FileFilter imageFilter = new FileFilter() {

    		public String getDescription() {
    			return LocalizedHandler.getSimpleMessage("SCANNER_APPLET_JPG_OR_PDF");
    		}

    		public boolean accept(File f) {
    			if (f.isDirectory()) {
    				return true;
    			}

    			String ext = Helper.getExtensionFromFileName(f.getName().toUpperCase());

    			return "JPG".equals(ext) || "PDF".equals(ext) || "TIF".equals(ext) || "TIFF".equals(ext)
    					|| "BMP".equals(ext) || "PNG".equals(ext);
    		}
    	};

    	// The chooser is given a file in the temp directory that stores the last used folder;
    	// propertyChange writes the first selected file's folder back to the same path.
    	String saveFile = null;
    	if (m_tempdir != null) {
    		saveFile = m_tempdir + "/" + "Acme-FileUpload-LastDir.txt";
    	}

    	m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY,
    			null, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SELECT_FILES"), 
    			LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN"), 
    			LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP"),
    			true, imageFilter, saveFile, false);

    	// The selected files arrive in propertyChange, which fills m_fileField; nothing is
    	// uploaded until Done.
    	m_fileSelectorTask.addPropertyChangeListener(this);
    	m_fileSelectorTask.execute();
    }
    
    /**
     * Only in GUI version (where we have a scanner interface).
     */
    public void calcBigMainPanel() {
    	// The controls get the applet width left over by the image panel, for example 1000 − 420 =
    	// 580; maximum, preferred and current size are all set so the horizontal box layout keeps
    	// that width.
    	int mainWidth = m_appletWidth - m_imagePanel.getCompWidth();

    	m_bigMainPanel.setMaximumSize(new Dimension(mainWidth, m_appletHeight));
    	m_bigMainPanel.setPreferredSize(new Dimension(mainWidth, m_appletHeight));
    	m_bigMainPanel.setSize(new Dimension(mainWidth, m_appletHeight));

    	m_bigMainPanel.revalidate();    	
    }

    /**
     * zooms the imageOrig to the size of the m_imagePanel.
     * @param imageOrig The original image
     * @return The new, zoomed image
     * @throws Exception
     */
    public PlanarImage zoomImageToPanel(PlanarImage imageOrig) throws Exception {
        // Fits the image into the on-screen image box last computed by calcImageSize.
        return zoomImageToSize(imageOrig, m_imageXSize, m_imageYSize);
    }

    /**
     * Scales uniformly by the smaller of the width and height ratios, so the result fits inside x
     * by y with its aspect ratio kept. A 2480 × 3508 page into 494 × 700 gives ratios 0.1992 and
     * 0.1995, so 0.1992 is used and the result is about 494 × 699. The two zero parameters are the
     * translation; a source of zero width or height throws an Exception.
     */
    public static PlanarImage zoomImageToSize(PlanarImage imageOrig, int x, int y) throws Exception {
  
    	int origx = imageOrig.getWidth();
    	int origy = imageOrig.getHeight();

    	if (origx != 0 && origy != 0) {
	        
	        Interpolation interp	= Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
	
	        ParameterBlock params = new ParameterBlock();
	        params.addSource(imageOrig);
	
	        float xfact = (float)x / (float)origx;
	        float yfact = (float)y / (float)origy;
	        
	        m_debugFrame.append("scale x:" + xfact + " y:" + yfact);
	        
	        float fact = Math.min(xfact, yfact);
	        
	        params.add(fact);
	        params.add(fact);
	        params.add(0.f);
	        params.add(0.f);
	        params.add(interp);
	        return JAI.create("scale", params);
    	} else {
    		throw new Exception("original x or y size is 0!");
    	}
    }
    
    /**
     * Clones an existing image by converting it to JPEG and then write back into a PlanarImage
     * @param orig The original image
     * @return The cloned image
     */
    public PlanarImage cloneImage(RenderedImage orig) {

        // Encodes the image to JPEG at quality 1.0 in memory and decodes it again, so the result
        // is a new image read from bytes instead of a chain of JAI operations on the source.
        // Decoding starts at the origin, so the original minimum X and Y are restored with a
        // translate.
        float xt = orig.getMinX();
        float yt = orig.getMinY();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The image is encoded as JPEG with 100% quality
        JPEGEncodeParam jep = new JPEGEncodeParam();
        jep.setQuality(1.f);
        JAI.create("encode", orig, out, "JPEG", jep);

        SeekableStream s = SeekableStream.wrapInputStream(new ByteArrayInputStream(out.toByteArray()), true);
        PlanarImage copy = JAI.create("stream", s);
        ParameterBlock params = new ParameterBlock();
        params.addSource(copy);
        params.add(xt);
        params.add(yt);
        return JAI.create("translate", params);
    }
    

    /**
     * Initializes the image panel. Used at initialization and also at resetting after saving or deleting the last image.
     */
    public void createImagePanel() {
		// The panel is appended to the content pane after m_bigMainPanel, so callers that recreate
		// it remove the old panel first; validate lays out the new child.
		m_imagePanel = new ImagePanel(this, this, m_appletWidth, m_appletHeight);

		getContentPane().add(m_imagePanel);

		validate();
    }
    
    /**
     * Starts loading the scanned (or test) images.
     */
    public void startLoadingImages() {
		// m_noButtons blocks the mouse and crop-toggle handlers until the load finishes;
		// propertyChange clears it and re-enables the buttons when the LoadImagesTask completes.
		// The task gets the test flag plus the file name, extension and page count saved by the
		// last scan.
		m_noButtons = true;
				
		m_buttonsPanel.enableImageButtons(false);
		m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);

		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_LOADING_IMAGES"));
		m_loadImagesTask = new LoadImagesTask(m_debugFrame, Scanner.MODE_TEST.equals(m_scanmode), m_scannedFileName, m_scannedFileExt, m_numPages);
		m_loadImagesTask.addPropertyChangeListener(this);
		m_loadImagesTask.execute();            	
    }

    /* ================================================== */
    
    private void startUploadTask() {
		// The parameter set is shared by all uploads, so the image-only keys are removed first;
		// otherwise a document uploaded after an image would still carry the earlier modality,
		// date or HUB.
		try {
			// a document that is no image goes to UploadURL, without the image properties of an earlier upload
			String uploadURL = m_uploadURL;
			for (String imageParam : new String[] {"cIsImage", "cModality", "cStudyDate", "cStudyTime", "cTargetHUB"}) {
				m_uploadParams.remove(imageParam);
			}
			if (IMAGEMODE_PDF.equals(m_imageMode)) {
				m_uploadParams.setProperty("cPDF", "true");
			} else {
				m_uploadParams.setProperty("cPDF", "false");
			}

			// The series UID gets the round counter as a suffix: base 1.2.3 in the second round
			// becomes 1.2.3.2. Callers raise the counter once per round, so all pages or files of
			// one round share the value.
			if (m_seriesUID != null) {
				m_uploadParams.setProperty("cSeriesUID", m_seriesUID + "." + m_seriesUIDpost); 
			}
			
			if (m_doctypeData != null) {
				m_uploadParams.setProperty("cDocType", m_doctypeData[m_docType].getName());
			}
			
			// Images are uploaded with another servlet, together with the image properties

			if (m_isImage && !"test".equals(m_objType)) {
				uploadURL = m_imageUploadURL;

				m_uploadParams.setProperty("cIsImage", "true");
				if (m_modality != null) {
					m_uploadParams.setProperty("cModality", m_modality);
				}
				if (m_studyDate != null) {
					m_uploadParams.setProperty("cStudyDate", m_studyDate);
				}
				if (m_studyTime != null) {
					m_uploadParams.setProperty("cStudyTime", m_studyTime);
				}
				
				// The HUB is sent under the same condition that left it editable during document
				// type parsing.
				if (m_hub != null && m_redirectEnabled && ("PACSorder".equals(m_objType) || "order".equals(m_objType))) {
					m_uploadParams.setProperty("cTargetHUB", m_hub);
				}				
				
			}

			// Cleared at the start of each upload call; propertyChange sets it when the finished
			// task returns null.
			m_uploadProblem = false;

			if (m_uploadOnly) {

				// Each check shows its message without a wait, so upload-only mode stays open for
				// the user to correct the selection.
				if (m_filesToUpload == null) {
		    		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_SELECT"), 0);        					
        		} else if (m_filesToUpload[m_actFileNum] == null) {
					showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE_NULL") + " (" + m_actFileNum + ')', 0);
        		} else if (!m_filesToUpload[m_actFileNum].exists()) {
        			showProblem(
        					LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE_NOT_EXIST") + m_filesToUpload[m_actFileNum].getAbsolutePath(), 
        					0
        			);
				} else {
				
					// Done and Cancel stay disabled while a file uploads; propertyChange
					// re-enables them only when a problem ends the round, and a round without
					// problems goes on to the redirect.
					m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);
					m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, false);
					
					// The first file shows no number and later files show their one-based
					// position, so index 2 displays as 3.
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING_FILE") + ' ' + 
							(m_actFileNum == 0 ? "" : "" + (m_actFileNum + 1))
					);
					
					m_debugFrame.append("starting upload task file:" + m_filesToUpload[m_actFileNum].getAbsolutePath());

					String savename = m_filesToUpload[m_actFileNum].getName();
					String fullname = m_filesToUpload[m_actFileNum].getAbsolutePath();

					// The names are logged in hex for checking the character encoding
					m_debugFrame.append("file names:");
					m_debugFrame.append(Helper.debugHex(savename));
					m_debugFrame.append(Helper.debugHex(fullname));
					// savename is set to each file's own name, replacing any value from the applet
					// parameters or an earlier file.
					m_uploadParams.setProperty("savename", savename);
					
					// The file is sent as the form field userfile together with all current upload
					// parameters and the session cookie.
					m_uploadTask = new UploadTask(uploadURL, fullname, 
							m_debugFrame, "userfile", m_uploadParams, m_jSessionIdHeader);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();			
				}
				
			} else {

				// Scanned mode uploads the page file named m_scannedFileName plus .JPG; for pages
				// after the first, propertyChange rewrites the name's numeric suffix before
				// calling this again.
				m_debugFrame.append("starting upload task file:" + m_scannedFileName + '.' + IMAGEMODE_JPG);
				m_uploadTask = new UploadTask(uploadURL, m_scannedFileName + '.' + EXTENSION_TEMP, 
						m_debugFrame, "userfile", m_uploadParams, m_jSessionIdHeader);
				m_uploadTask.addPropertyChangeListener(this);
				m_uploadTask.execute();
			}            	

		} catch (Exception ex) {
    		m_debugFrame.append("Exception in uploading:" + Helper.throwable2String(ex));
    	}    	
    }

    
    /**
     * Releases the native scanner interface set up after the download; it is called before leaving
     * the page in the scanning modes, never in upload-only mode where the library is not loaded.
     */
    private void endOfScanning() {
		ScannerInterface.globalRelease();
		m_debugFrame.append("global release ok");
    }

    /**
     * Ends scanning (if not upload only) and redirects to the close URL.
     */
    private void cancelScanning() throws MalformedURLException {
		// Upload-only mode never loads the native library, so there is nothing to release.
		if (!m_uploadOnly) {
			endOfScanning();
		}
		// For an image in a PACS order the flag is appended with an ampersand to the close URL as
		// given.
		if (m_isPACSOrder && m_isImage) {
			m_closeURL += "&cIsImage=yes";
		}
		m_debugFrame.append("redirecting to close (abnormal):" + m_closeURL);
		getAppletContext().showDocument(new URL(m_closeURL));
    }
    
    /**
     * Starts the scan task
     *
     */
    private void startScanning() {

		// The scan runs in a ScanTask; its ScanResult gives the saved file name, extension and
		// page count to propertyChange.
		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SCANNING"));
		try {
			m_scanTask = new ScanTask(m_interfaceVisible, m_debugFrame);
			m_scanTask.addPropertyChangeListener(this);
			m_scanTask.execute();
		} catch (Exception ex) {
    		m_debugFrame.append("Exception in scanning:" + Helper.throwable2String(ex));
    	}    	
    }
        
    /**
     * shows the message to the user on the progress bar
     * @param problem The message
     * @param waitmsec If positive, a wait task is started with this time
     */
    public void showProblem(String problem, int waitmsec) {
		// The message is shown in red and the status panel made visible, which matters in
		// upload-only mode where it starts hidden. A positive wait starts a WaitTask whose
		// completion closes the applet in fast and upload-only modes, so a 4000 ms problem in fast
		// mode leaves the page after four seconds.
		m_progressPanel.setLabel(problem, Color.RED);
		m_progressPanel.setVisible(true);
		m_debugFrame.append(problem);
		if (waitmsec > 0) {
			WaitTask wt = new WaitTask(waitmsec);
			wt.addPropertyChangeListener(this);
			wt.execute();
		}
    }
    
    /**
     * Replaces the actual image with a clone of the new image
     * @param newImage The new image that should be the actual image after cloning
     * @throws Exception 
     */
    public void changeActualImage(PlanarImage newImage) throws Exception {
        // Cloning is the default, so the stored image is a decoded copy rather than a JAI
        // operation chain on the previous image.
        changeActualImage(newImage, true);
    }

    /**
     * Replaces the actual image with the new image
     * @param newImage The new image (for the selected number) instead of the old one
     * @param clone If this new image should be cloned not simply referenced.
     * @throws Exception
     */
    public void changeActualImage(PlanarImage newImage, boolean clone) throws Exception {
        // Only m_images changes; m_origImages keeps the loaded page so Reset can restore it. The
        // panel shows the page fitted to the image box, and the thumbnail at the same index is
        // replaced and marked selected.
        if (clone) {
            m_images[m_actImageNum] = cloneImage(newImage);
        } else {
            m_images[m_actImageNum] = newImage;
        }
        m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
        m_thumbnailsPanel.changeImage(m_images[m_actImageNum], m_actImageNum, true);
    }
    
    /**
     * Changes (displays) the indicated image.
     * @param num The new image selection to be displayed. 0...x
     * @throws Exception
     */
    public void changeActualImageSelection(int num) throws Exception {
        // Updates the current index and the large view only; callers that change the selection
        // highlight in the thumbnails do so themselves.
        m_actImageNum = num;
        m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
    }
    
    /**
     * Forgets the uncropped image and disables the uncrop button.
     */
    public void endUncrop() {
    	// Only one crop can be undone at a time; this drops the stored page and disables Uncrop,
    	// and does nothing when no crop is stored.
    	if (m_uncroppedImage != null) {
    		m_uncroppedImage = null;
    		m_uncroppedIndex = -1;
    		m_buttonsPanel.enableButton(ButtonsPanel.NAME_UNCROP, false);
    	}
    }
    
    /**
     * Only leaves pan mode and restores the cursor; the moved view stays on screen until the next
     * setImage.
     */
    public void endPan() {
    	m_panMode = false;
    	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * Changes the order of images
     * @param from 0..x. This is the selected image number
     * @param to 0..x. This is the position where it should be moved
     */
    public void changeOrder(int from, int to) throws Exception {
		// Moves one page from index from to index to and shifts the pages in between by one,
		// keeping m_images, m_origImages and the thumbnails aligned. For example, moving index 1
		// to 3 in A,B,C,D,E gives A,C,D,B,E.
		PlanarImage fromImage = m_images[from];
		PlanarImage origFromImage = m_origImages[from];
		
    	// The stored uncropped index follows its page: the moved page takes the new index, and a
    	// page between the two positions shifts by one toward the old position; in the example
    	// above an uncropped C at index 2 becomes index 1.
    	int step = to > from ? 1 : -1;		
    	if (m_uncroppedIndex == from) {
    		// the moved image is the uncropped one
    		m_uncroppedIndex = to;
    	} else if (step > 0 && m_uncroppedIndex > from && m_uncroppedIndex <= to) {
    		// the uncropped image shifts to the left
    		m_uncroppedIndex--;
    	} else if (step < 0 && m_uncroppedIndex < from && m_uncroppedIndex >= to) {
			// the uncropped image shifts to the right
    		m_uncroppedIndex++;
    	}
		// Each slot takes its neighbour in the direction of travel; the parameter from is reused
		// as the cursor, which is why the moved page was saved first. Shifted thumbnails are
		// redrawn unselected and the moved one selected.
		for (; from != to; from += step) {
			m_images[from] = m_images[from + step];
			m_origImages[from] = m_origImages[from + step];
			m_thumbnailsPanel.changeImage(m_images[from], from, false);
		}
		
    	m_images[to] = fromImage;
    	m_origImages[to] = origFromImage;
        m_thumbnailsPanel.changeImage(m_images[to], to, true);
		// The moved page stays the current selection.
		m_actImageNum = to;
    }
    
    /**
     * Set image cursor defined by the name of an image file and the x, y offset.
     * @param imageName Name of an image file located in /ep/images directory.
     * @param xoffs Horizontal offset in this image for cursor XY point. 
     * @param yoffs Vertical offset in this image for cursor XY point.
     * @throws IOException
     */
    public void setImageCursor(String imageName, int xoffs, int yoffs) throws IOException {
	
		Toolkit toolkit = Toolkit.getDefaultToolkit();
    	// Cursor images are read from the classpath under /ep/images; a missing resource or an
    	// image that cannot be decoded is only logged and leaves the current cursor.
    	URL imgURL = getClass().getResource("/ep/images/" + imageName);
    	if (imgURL == null) {
    		m_debugFrame.append("Created image URL for cursor is NULL!!! - name:" + imageName);
    		return;
    	}

    	Image cursorImage = ImageIO.read(imgURL);
    	// If image null, custom cursor will not be set at all.

    	if (cursorImage == null) {
    		m_debugFrame.append("Created image cursor is NULL!!! - name:" + imageName);
    		return;
    	}

		// The hot spot is the pixel of the cursor image that marks the pointer position, for
		// example 8,8 for the zoom cursor.
		Point hotSpot = new Point(xoffs,yoffs);
		Cursor cursor = toolkit.createCustomCursor(cursorImage, hotSpot, imageName);
		setCursor(cursor);
    }

    /**
     * Simple helper.
     * @param event The MouseEvent we must examine.
     * @return If both MB1 and MB3 are pressed during that action.
     */
    public boolean leftAndRightMouseIsOn(MouseEvent event) {
    	// True only when both the left and right button bits are set in the extended modifiers;
    	// other buttons being down does not matter, and the left button alone gives false.
    	return (event.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) == (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK); 
    }
    
    private boolean checkIfExists(String name) {

    	try {
    		// The name is UTF-8 encoded and appended with an ampersand to the check URL. Only a
    		// response that starts with YES after trimming counts as existing; a null response,
    		// any other text or an I/O error counts as absent, so saving goes ahead.
    		String url = m_checkExistURL + "&savename=" + URLEncoder.encode(name, "UTF-8");
    		
			String resp = Helper.readFromURL(new URL(url), m_jSessionIdHeader);
			m_debugFrame.append("exist resp:[" + resp + ']');
			if (resp == null || !resp.trim().startsWith("YES")) {
				return false;
			}
		} catch (IOException e) {
			m_debugFrame.append("ERROR: incorrect check exist URL:" + m_checkExistURL);
			return false;
		}
		return true;    	
    }
    
    /**
     * This is the start of saving, we ask for a filename if it is needed. Then check if exists.
     * If not or not needed, start saving.
     */
    private void startSaving() {
    	// The name is asked for only when the nameNeeded parameter is yes and the document type is
    	// not an image; image uploads keep savename from the parameters or an earlier save.
    	if (m_isNameNeeded && !m_isImage) {
    		m_debugFrame.append("Name is needed!");
    		FilenameDialog dialog = new FilenameDialog(false, null);    		
    		dialog.pack();
    		dialog.setLocationRelativeTo(this);
    		dialog.setVisible(true);
    		// m_success is read as soon as setVisible returns; a cancelled dialog stops saving
    		// with a status message.
    		if (!dialog.m_success) {
    			m_debugFrame.append("No filename, no saving!");
    			m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_FILE_NO_SAVE"));
    			return;
    		}
    		
            String name = dialog.getFilename();
    		boolean exists = true;
    		// ask again until the name doesn't exist, is to be overwritten or the user gives up
    		while (exists) {
    			// Each pass appends the extension for the current format, keeps the bare name for
    			// the re-ask dialog, and checks the name on the server. Overwrite ends the loop, a
    			// new name is checked again, and cancelling leaves exists true. For example,
    			// report becomes report.pdf; if that exists and the user types report2,
    			// report2.pdf is checked next.
    			String nameNoExt = name;
    			if (IMAGEMODE_PDF.equals(m_imageMode)) {
    				name = name + ".pdf";
    			} else if (IMAGEMODE_JPG.equals(m_imageMode)) {
    	            name = name + ".jpg";
    			}
    			
    			m_debugFrame.append("savename:" + name);
        		// savename is set before each check, so the value left for the upload is the last
        		// name checked.
        		m_uploadParams.setProperty("savename", name);

        		exists = checkIfExists(name);
        		m_debugFrame.append("exists result:" + (exists ? "YES" : "NO"));

        		if (exists) {

        			// The dialog shows the name without the extension
        			FilenameDialog dialogExist = new FilenameDialog(true, nameNoExt);

        			dialogExist.pack();
        			dialogExist.setLocationRelativeTo(this);
        			dialogExist.m_saveAsPanel.requestFocusInWindow();
        			dialogExist.m_filenameField.requestFocusInWindow();
        			dialogExist.setVisible(true);

        			if (!dialogExist.m_success) {
        				break;
        			}
        			if (dialogExist.m_overwrite) {
        				exists = false;
        			} else {
        				name = dialogExist.getFilename();
        			}
        		}
    		}    			

    		// Still true only when the user cancelled the exists dialog; nothing is saved then.
    		if (exists) {
    			m_debugFrame.append("No saving");
    			m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_SAVING"));
    			return;
    		}
    	}
    	
    	// The page count comes from the edited images, not the scan, so deleted pages are not
    	// uploaded; it also bounds the per-page upload loop in propertyChange.
    	m_numPages = m_images.length;

		m_buttonsPanel.enableImageButtons(false);
		m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, false);
		m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);

		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_COMPRESSING"));

		// The pages are written as JPG files under m_scannedFileName with the configured
		// compression; the page count returned by the task decides in propertyChange whether the
		// upload starts.
		m_saveImagesTask = new SaveImagesTask(m_debugFrame, m_scannedFileName, EXTENSION_TEMP, m_images, m_compression);
		m_saveImagesTask.addPropertyChangeListener(this);
		m_saveImagesTask.execute();

    }

    /**
     * Calculates the main image size depending on current image panel size
     */
    public void calcImageSize() {
		// The image box is the panel's inner height, and its width is that height divided by √2: a
		// 720-pixel panel with 10-pixel top and bottom insets gives 700 high by 494 wide.
		m_imageYSize = m_imagePanel.getHeight() - m_imagePanel.getInsets().top - m_imagePanel.getInsets().bottom;
		m_imageXSize = (int) (m_imageYSize / ASPECT_RATIO);
		m_debugFrame.append("calculated image X:" + m_imageXSize + " y:" + m_imageYSize);
    }


    public String getStudyDateValue(String text, String scheduledDate) {
    
    	m_debugFrame.append("getStudyDateValue, text:'" + text + '\'');
    	
    	// Maps a default keyword to an actual value: the current keyword yields today's date from
    	// Helper.calcDayStr, the scheduled keyword returns the server's scheduled date, and
    	// anything else, including null, yields an empty string.
    	if (PropertyHandler.STUDYDATE_CURRENT_ORIGINAL.equals(text)) {
    		m_debugFrame.append("= current");
			return Helper.calcDayStr(new GregorianCalendar());
    	} else if (PropertyHandler.STUDYDATE_SCHEDULED_COMMON.equals(text)) {
    		m_debugFrame.append("= scheduled");
    		return scheduledDate;
		}
    	m_debugFrame.append("= no match");
		return "";
    }

    public String getStudyTimeValue(String text, String scheduledTime) {

    	// Uses the same date keyword as getStudyDateValue, so the time follows the date choice:
    	// current time, scheduled time or an empty string.
    	if (PropertyHandler.STUDYDATE_CURRENT_ORIGINAL.equals(text)) {
			return Helper.calcTimeStr(new GregorianCalendar());
    	} else if (PropertyHandler.STUDYDATE_SCHEDULED_COMMON.equals(text)) {
    		return scheduledTime;
		}
		return "";
    }
    
    /**
     * Launch the property dialog where the modality, target HUB and
     * the study date can be selected.
     *
     */
    public void editProperties() {
    	
		// The dialog is built from the current document type's settings and the schedule; the last
		// argument tells it whether the object is an order or PACS order.
		PropertyDialog dialog = new PropertyDialog(
				m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, 
				"order".equals(m_objType) || "PACSorder".equals(m_objType)
		);
		
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		
		// Only fields marked yes as editable are copied back; the others keep the defaults set by
		// initializeImageData, and a cancelled dialog changes nothing.
		if (dialog.isOK()) {

			if ("yes".equals(m_doctypeData[m_docType].getModalityEditable())) {
				m_modality = dialog.getModality();
				m_debugFrame.append("Modality read:" + m_modality);
			}
			
			if ("yes".equals(m_doctypeData[m_docType].getHubEditable())) {
				m_hub = dialog.getHub();
				m_debugFrame.append("HUB read:" + m_hub);
			}
			
			if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable())) {
				m_studyDate = dialog.getStudyDate();
				m_debugFrame.append("Study date read:" + m_studyDate);
				
				m_studyTime = dialog.getStudyTime();
				m_debugFrame.append("Study time read:" + m_studyTime);
			}
			
		}
    }
    
    
    public void propertyChange(PropertyChangeEvent evt) {

    	m_debugFrame.append("Property Changed: " + evt.getPropertyName());
        // Progress events only move the progress bar; state events carrying DONE drive the
        // workflow.
        if ("progress" == evt.getPropertyName()) {
        	
            int progress = (Integer) evt.getNewValue();
            
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);

        } else if ("state" == evt.getPropertyName()) {
        	
            SwingWorker.StateValue status = (SwingWorker.StateValue) evt.getNewValue();

            // Started and pending states are ignored; only a finished task leads to a next step.
            if (status != SwingWorker.StateValue.DONE) {
            	
            	// Only the finished tasks are handled
                return;
            }

        	// See which task was done.
            
            Object obj = evt.getSource();

			// An exception from any get call, such as a task that failed, becomes a red status
			// message without a wait, so the applet stays on the page.
			try {

				if (obj instanceof DownloadTask) {
					m_debugFrame.append("download task finished");
					// The result is a temp file, load it as a library.    			

					m_tempFile = m_downloadTask.get();
					m_debugFrame.append("temp file name:" + m_tempFile.getAbsolutePath());
					
					// The downloaded file is loaded as a native library here, and the code calls
					// ScannerInterface only after this load.
					System.load(m_tempFile.getAbsolutePath());
					
					m_debugFrame.append("dll loaded");

					// Now we can access the native methods

					ScannerInterface.globalInit();

					m_debugFrame.append("global init ok");
					// A zero result means no usable driver; the four-second message then closes
					// the applet in fast mode through the WaitTask.
					if (ScannerInterface.isDriverValid() == 0) {
						m_debugFrame.append("driver not valid!!!");
						showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_SCANNER"), 4000);
					} else {
						try {
							// A failure here is only logged; the mode's native task still starts.
							ScannerInterface.setExportFileType(EXTENSION_TEMP, m_compression);

							m_debugFrame.append("Export File type set, type:" + EXTENSION_TEMP + " comp:" + m_compression);
						} catch (Exception ex) {
							m_debugFrame.append("Exception in setExportFileType:" + Helper.throwable2String(ex));
						}
						// Defaults and source modes run their own native task and redirect when it
						// ends; fast and normal modes go straight to scanning.
						if (Scanner.MODE_DEFAULTS.equals(m_scanmode)) {
							m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SET_DEFAULTS"));
							
							try {
								m_scanDefaultsTask = new ScanDefaultsTask(m_debugFrame);
								m_scanDefaultsTask.addPropertyChangeListener(this);
								m_scanDefaultsTask.execute();
							} catch (Exception ex) {
								m_debugFrame.append("Exception in scan defaults:" + Helper.throwable2String(ex));
							}
						} else if (Scanner.MODE_SOURCE.equals(m_scanmode)) {
							m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SET_SOURCE"));
							
							try {
								m_scanSourceTask = new ScanSourceTask(m_debugFrame);
								m_scanSourceTask.addPropertyChangeListener(this);
								m_scanSourceTask.execute();
							} catch (Exception ex) {
								m_debugFrame.append("Exception in scan source:" + Helper.throwable2String(ex));
							}

						} else {
							startScanning();
						}
					}
					
				} else if (obj instanceof ScanTask) {

        			// The result of ScanTask is a ScanResult object       	

					m_debugFrame.append("scan task finished");

					// The file name, extension and page count of the scan are kept for loading or
					// uploading the pages.
					ScanResult result = m_scanTask.get();

					m_scannedFileName = result.getFilename();
					m_scannedFileExt = result.getFileext();
					m_numPages = result.getNum();

					m_debugFrame.append("Filename saved:" + result.getFilename() + '.' + result.getFileext());
					m_debugFrame.append("Number of pages (" + 2 + "):" + result.getNum());
					
					// Normal mode loads the pages into the editor; fast mode, the only other mode
					// that scans, uploads them without editing.
					if (Scanner.MODE_NORMAL.equals(m_scanmode)) {
						startLoadingImages();
					} else {
						
	                	// A scan without pages shows a message that closes fast mode after four
	                	// seconds; the buttons panel exists only in the full GUI, hence the null
	                	// check.
	                	if (m_numPages == 0) {
	                		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_IMAGE"), 4000);
	                		// fast mode shows no buttons
	                		if (m_buttonsPanel != null) {
	                			m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
	                			m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
	                		}
	                		
	                	} else {

	                		// The number of pages is sent in the upload params
	                		m_uploadParams.setProperty("numpages", "" + result.getNum());
	                		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING"));
	    					// The round counter is raised before the first page is uploaded, so
	    					// the first round's series suffix is 1.
	    					m_seriesUIDpost++;
	    					startUploadTask();
	                	}    	       		                	
	                }                	
				} else if (obj instanceof UploadTask) {
					m_debugFrame.append("upload task finished");										
					// A null task result marks this upload as failed.
					if (m_uploadTask.get() == null) {
						m_uploadProblem = true;
					}
					if (m_uploadOnly) {
						
						// Uploading only
						m_actFileNum++;
			            // Upload-only mode steps through m_filesToUpload one file per task until
			            // the index passes the end, then resets the index for the next round.
			            if (m_filesToUpload.length > m_actFileNum) {
			            	startUploadTask();
			            } else {
			            	m_actFileNum = 0;
			            	
			            	
			            	// At the end of a round a failed upload takes priority over a delayed
			            	// message, and either re-enables Done and Cancel; otherwise, with
			            	// redirectAtEnd, the browser goes to redirURL or, when that is empty,
			            	// to closeURL.
			            	if (m_uploadProblem) {
			            		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NOT_SAVED"), 0);
			            		m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
			            		m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, true);
			            	} else if (m_delayedProblem != null) {
			            		showProblem(m_delayedProblem, 0);
			            		m_delayedProblem = null;
			            		m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
			            		m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, true);
			            	} else if (m_redirAtEnd) {
			            		if (m_redirURL != null && m_redirURL.length() > 0) {
			            			m_debugFrame.append("redirecting to:" + m_redirURL);
			            			getAppletContext().showDocument(new URL(m_redirURL));
			            		} else if (m_closeURL != null && m_closeURL.length() > 0) {

			            			if (m_isPACSOrder && m_isImage) {
			            				m_closeURL += "&cIsImage=yes";
			            			}
			            			
			            			m_debugFrame.append("redirecting to close:" + m_closeURL);
			            			getAppletContext().showDocument(new URL(m_closeURL));
			                	}            		
			            	}	            	
			            }
					} else {
					
						// Scanning and saving
	
						m_actPageNum++;
	
						// For the next pages the _N suffix of the file name must be regenerated
						if (m_numPages > m_actPageNum) {
	
							// The next page's file name is derived by replacing everything after
							// the last underscore with the page index: scan_0 becomes scan_1 for
							// the second page. Without an underscore the round stops after
							// logging.
							int underline = m_scannedFileName.lastIndexOf('_');
							if (underline != -1) {
								m_scannedFileName = m_scannedFileName.substring(0, underline + 1) + m_actPageNum;
								
								m_progressPanel.setLabel(
										LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING_PAGE") + " " + 
										(m_actPageNum + 1)
								);
								startUploadTask();
							} else {
								m_debugFrame.append("PROBLEM: no _ found in scanned file name:" + m_scannedFileName);
							}
						} else {
							
							// All pages are sent; the page counter is reset for the next round.
							m_actPageNum = 0;
	
							// After a failed upload the editor buttons are re-enabled so the user
							// can try again.
							if (m_uploadProblem) {
	
								showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NOT_SAVED"), 0);
								m_buttonsPanel.enableImageButtons(true);
								m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
								m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
								
							} else {
								
								if (m_savePressed) {
									
									// Save was pressed: reset the images and stay in the applet
									remove(m_imagePanel);
									// Save keeps the applet open: the image panel is rebuilt and
									// the images, selection, uncrop state and thumbnails are
									// cleared before scanning is re-enabled.
									createImagePanel();
									repaint();
									m_actImageNum = -1;
									m_images = null;
									m_origImages = null;
									endUncrop();
									m_thumbnailsPanel.deleteAllImages();
									
									m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
									m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);								
								} else {
									// Done releases the scanner before the browser leaves the
									// page.
									endOfScanning();
									if (m_redirAtEnd) {
										if (m_redirURL != null && m_redirURL.length() > 0) {
											if (IMAGEMODE_PDF.equals(m_imageMode)) {
												// the servlet gets cPDF=true for PDF mode

												if (m_redirURL.indexOf('?') != -1) {
													// For PDF mode cPDF=true is added with ? or &
													// depending on whether the URL already has a query:
													// x becomes x?cPDF=true and x?a=1 becomes
													// x?a=1&cPDF=true.
													m_redirURL += '&';
												} else {
													m_redirURL += '?';
												}

												m_redirURL += "cPDF=true";
											}
											m_debugFrame.append("redirecting to:" + m_redirURL);
											getAppletContext().showDocument(new URL(m_redirURL));
										} else if (m_closeURL != null && m_closeURL.length() > 0) {
											if (m_isPACSOrder && m_isImage) {
												m_closeURL += "&cIsImage=yes";
											}
											m_debugFrame.append("redirecting to close:" + m_closeURL);
											getAppletContext().showDocument(new URL(m_closeURL));
										}
									}									
								}
							}
						}
					}
				} else if (obj instanceof WaitTask) {
					
    				// After the problem message was displayed for a while, 
    				// we close the applet in 'fast' and upload only modes (other modes should not close)
					if (Scanner.MODE_FAST.equals(m_scanmode) || m_uploadOnly) {
						// A WaitTask ends after a problem message has been shown; fast and
						// upload-only modes then go to closeURL through cancelScanning, other
						// modes stay.
						cancelScanning();
					}
				} else if (obj instanceof ScanDefaultsTask || obj instanceof ScanSourceTask) {
					m_debugFrame.append("scan defaults/source task ok");					
					// Defaults and source modes only configure the scanner, so they leave the page
					// when redirectAtEnd is set and closeURL is non-empty.
					if (m_redirAtEnd && m_closeURL != null && m_closeURL.length() > 0) {
						m_debugFrame.append("redirecting to close:" + m_closeURL);
						getAppletContext().showDocument(new URL(m_closeURL));
					}
				} else if (obj instanceof LoadImagesTask) {

					m_debugFrame.append("load images task finished");            			

					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_READY"));
					m_progressPanel.setProgress(0);
					// Clearing this lets the mouse and crop handlers act on the images again.
					m_noButtons = false;
					m_buttonsPanel.enableImageButtons(true);
					m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
					m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
					PlanarImage[] newImages = m_loadImagesTask.get();
					
					// An empty or null result leaves the current pages unchanged.
					if (newImages != null && newImages.length != 0) {    	       		
						// The first load fills both arrays with the same pages, selects page 0,
						// sizes the image box and displays the page; m_origImages is a separate
						// array, so edits to m_images leave the originals in place.
						if (m_images == null) {
							m_images = newImages;        			
							m_origImages = new PlanarImage[newImages.length];

							for (int i = 0; i < newImages.length; i++) {
								m_origImages[i] = newImages[i];
							}

							m_actImageNum = 0;

							m_thumbnailsPanel.initImages(m_images, 0, 0);

							calcImageSize();
							m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));	            			
						} else {
							// Concatenation
							PlanarImage[] concImages = new PlanarImage[m_images.length + newImages.length];
							// A later scan appends its pages after the existing ones in both
							// arrays, with the new pages also as their originals; their thumbnails
							// start at the old length and the selection does not change.
							PlanarImage[] concOrigImages = new PlanarImage[m_images.length + newImages.length];
							for (int i = 0; i < m_images.length; i++) {
								concImages[i] = m_images[i];
								concOrigImages[i] = m_origImages[i];
							}
							for (int i = 0; i < newImages.length; i++) {
								concImages[m_images.length + i] = newImages[i];
								concOrigImages[m_images.length + i] = newImages[i];								
							}
							m_thumbnailsPanel.initImages(newImages, m_images.length, 0);
							m_images = concImages;
							m_origImages = concOrigImages;
						}
					} else {
						m_debugFrame.append("new images is null or empty!!!");
					}            			
				} else if (obj instanceof SaveImagesTask) {
					m_debugFrame.append("save images task finished");
					
					// The task returns the number of pages written; zero shows a message and
					// starts no upload.
					int pages = m_saveImagesTask.get();
					
					if (pages == 0) {
						
						m_debugFrame.append("no images saved");
						showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_IMAGE_NO_UPLOAD"), 4000);

					} else {
						// The number of pages is sent in the upload params
						m_uploadParams.setProperty("numpages", "" + m_numPages);
						m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING"));
    					// The round counter is raised once per save, before the first page of the
    					// round is uploaded.
    					m_seriesUIDpost++;
						startUploadTask();                        					
					}
					
				} else if (obj instanceof FileSelectorTask) {
					m_debugFrame.append("FileSelectorTask task finished");
					// Cancel is enabled once the chooser closes.
					m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, true);
            		// Only existing files are listed; their absolute paths are joined with the
            		// separator, and the folder of the first one is stored for the next chooser. A
            		// null result leaves the field as it was.
            		m_filesToUpload = m_fileSelectorTask.get();
            		if (m_filesToUpload != null) {
						String display = "";	
						boolean first = true;
						for (int i = 0; i < m_filesToUpload.length; i++) {
							if (m_filesToUpload[i] != null && m_filesToUpload[i].exists()) {	
								m_debugFrame.append("file read:" + m_filesToUpload[i].getAbsolutePath());
								m_debugFrame.append(Helper.debugHex(m_filesToUpload[i].getAbsolutePath()));
								m_debugFrame.append("name:" + m_filesToUpload[i].getName());
								m_debugFrame.append(Helper.debugHex(m_filesToUpload[i].getName()));
								if (first) {
									if (m_tempdir != null) {
										// Remember the directory of the first selected file
										Helper.writeTextFile(m_tempdir + "/" + "Acme-FileUpload-LastDir.txt", m_filesToUpload[i].getParent());
									}
									first = false;
								} else {
									display += FILENAME_SEPARATOR;
								}
								display += m_filesToUpload[i].getAbsolutePath();
							}
						}
						// The field is overwritten with the new selection, so an earlier selection
						// is replaced rather than extended.
						m_fileField.setText(display);
            		}
				}
			} catch (Exception ex) {
				showProblem("EXCEPTION: " + ex.toString(), 0);
			}

        }
    }    
    
    public void initializeImageData() {
		// The properties button is enabled only for image document types
		m_buttonsPanel.enableButton(ButtonsPanel.NAME_PROPERTY, m_doctypeData[m_docType].isAnyEditable());
		// Copies the type's default modality and HUB and resolves its study date keyword into a
		// date and time; it needs m_doctypeData and m_buttonsPanel to exist. For a type whose date
		// default is the current keyword, the date and time are those of this call.
		m_modality = m_doctypeData[m_docType].getModalityDefault();
		m_hub = m_doctypeData[m_docType].getHubDefault();
		m_debugFrame.append("HUB:" + m_hub);
		m_studyDate = getStudyDateValue(m_doctypeData[m_docType].getStudyDateDefault(), m_scheduledDate);
		m_studyTime = getStudyTimeValue(m_doctypeData[m_docType].getStudyDateDefault(), m_scheduledTime);     		
    }
      
    public void displayFilenames() {
    }    
    
    public void actionPerformed(ActionEvent event) {
        // Commands are compared one after another; the image commands do nothing while m_images is
        // null, and every exception is only logged.
        try {
        	
        	/* ============= IMAGE COMMANDS ================== */
        	
			if (ButtonsPanel.COMMAND_FLIPX.equals(event.getActionCommand())) {

				m_debugFrame.append("flip x command");

				// Flips, rotations and invert build a JAI operation on the current page and hand
				// it to changeActualImage, which stores a decoded copy and refreshes the view and
				// thumbnail.
				if (m_images != null) {
					ParameterBlock params = new ParameterBlock();
					params.addSource(m_images[m_actImageNum]);
					params.add(TransposeDescriptor.FLIP_HORIZONTAL);
					changeActualImage(JAI.create("transpose", params));
				}
				
			} else if (ButtonsPanel.COMMAND_FLIPY.equals(event.getActionCommand())) {

				m_debugFrame.append("flip y command");

				if (m_images != null) {
					ParameterBlock params = new ParameterBlock();
					params.addSource(m_images[m_actImageNum]);
					params.add(TransposeDescriptor.FLIP_VERTICAL);
					changeActualImage(JAI.create("transpose", params));
				}

			} else if (ButtonsPanel.COMMAND_ROTATE90.equals(event.getActionCommand())) {

				m_debugFrame.append("rotate 90 command");

				if (m_images != null) {
					ParameterBlock params = new ParameterBlock();
					params.addSource(m_images[m_actImageNum]);
					params.add(TransposeDescriptor.ROTATE_90);
					changeActualImage(JAI.create("transpose", params));
				}

			} else if (ButtonsPanel.COMMAND_ROTATE270.equals(event.getActionCommand())) {

				m_debugFrame.append("rotate 270 command");

				if (m_images != null) {
					ParameterBlock params = new ParameterBlock();
					params.addSource(m_images[m_actImageNum]);
					params.add(TransposeDescriptor.ROTATE_270);
					changeActualImage(JAI.create("transpose", params));
				}

			} else if (ButtonsPanel.COMMAND_INVERT.equals(event.getActionCommand())) {

				m_debugFrame.append("invert command");

				if (m_images != null) {
					ParameterBlock params = new ParameterBlock();
					params.addSource(m_images[m_actImageNum]);
					changeActualImage(JAI.create("invert", params));
				}

			} else if (ButtonsPanel.COMMAND_DELETE.equals(event.getActionCommand())) {

				m_debugFrame.append("delete command");

				// Deleting the only page rebuilds the image panel and clears the arrays and uncrop
				// state; otherwise the page is removed from both arrays and the uncropped index is
				// dropped or shifted down to keep pointing at its page.
				if (m_images != null) {
					int imageNum = m_images.length;
					if (imageNum == 1) {
						// The only image is deleted, the image panel is recreated
						remove(m_imagePanel);
						createImagePanel();
						repaint();
						m_actImageNum = -1;
						m_images = null;
						m_origImages = null;
						endUncrop();
					} else {
		        		if (m_actImageNum == m_uncroppedIndex) {
		        			endUncrop();
		        		} else if (m_uncroppedIndex > m_actImageNum) {
		        			m_uncroppedIndex--;
		        		}

						PlanarImage[] newImages = new PlanarImage[imageNum - 1];
						PlanarImage[] newOrigImages = new PlanarImage[imageNum - 1];

						// The selection stays at the same index, which now holds the following
						// page, or moves back one when the last page was deleted: deleting index 2
						// of three pages selects index 1.
						int newSelected = m_actImageNum;
						// needed if the last image is deleted and the second-last image
						// has to be selected
						if (newSelected == imageNum - 1) {
							newSelected--;
						}

						// Pages before the deleted one are copied as they are; later pages move
						// down one and their thumbnails are redrawn at the new index. Deleting B
						// from A,B,C yields A,C with C's thumbnail at index 1.
						for (int i = 0; i < imageNum - 1; i++) {
							if (i < m_actImageNum) {
								newImages[i] = m_images[i];
								newOrigImages[i] = m_origImages[i];
								
								if (i == newSelected) {
									m_thumbnailsPanel.setSelection(i, true);
								}
							} else {
								newImages[i] = m_images[i + 1];
								newOrigImages[i] = m_origImages[i + 1];
								m_thumbnailsPanel.changeImage(newImages[i], i, i == newSelected);
							}
						}
						m_images = newImages;
						m_origImages = newOrigImages;

						changeActualImageSelection(newSelected); 
					}
					// The thumbnails shifted down by one, so the surplus is the last one, which is
					// removed; with a single page that is thumbnail 0.
					m_thumbnailsPanel.deleteImage(imageNum - 1);
				}
				
			/* ============== MAIN COMMANDS =============== */

			} else if (ButtonsPanel.COMMAND_SCAN.equals(event.getActionCommand())) {
				
				m_debugFrame.append("scan command");
				
				// Scan and Done stay disabled until the new pages are loaded; test mode loads
				// images instead of scanning.
				m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, false);
				m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);

				if (Scanner.MODE_TEST.equals(m_scanmode)) {
					// In test mode, scanning is simulated:
					startLoadingImages();
				} else {
					startScanning();
				}
				
			} else if (ButtonsPanel.COMMAND_CANCEL.equals(event.getActionCommand())) {
				
				m_debugFrame.append("cancel command");
				// Cancel leaves for closeURL without uploading.
				cancelScanning();
				
			} else if (ButtonsPanel.COMMAND_UNCROP.equals(event.getActionCommand())) {
				
				m_debugFrame.append("uncrop command");
        		if (!m_noButtons) {
	        		// Uncrop needs a stored page whose index is still inside the array; the page
	        		// goes back to its stored index, through changeActualImage when it is the
	        		// current page, or into the array and thumbnail without changing the view
	        		// otherwise.
	        		if (m_uncroppedImage != null && m_uncroppedIndex != -1 && m_uncroppedIndex < m_images.length) {
	        			if (m_uncroppedIndex == m_actImageNum) {
	        				// if same image was cropped, simply change
	        				changeActualImage(m_uncroppedImage);
	        			} else {
	        				// otherwise restore it without changing the selection
	        				m_images[m_uncroppedIndex] = m_uncroppedImage;
	        				m_thumbnailsPanel.changeImage(m_images[m_uncroppedIndex], m_uncroppedIndex, false);
	        			}
	        			endUncrop();
	        		}
				} else {
					m_debugFrame.append("this button is not allowed during loading");
				}
				
			} else if (ButtonsPanel.COMMAND_DONE.equals(event.getActionCommand())) {
					
				m_debugFrame.append("done command");
				
				if (m_uploadOnly) {
					
					m_progressPanel.setVisible(true);
	        		m_progressPanel.validate();
		        		            		
	        		boolean isProblem = false;
	        		
	        		// For image types with an editable field the inline panel is checked first; a
	        		// failed check shows a syntax message and nothing is uploaded. Only fields
	        		// marked editable are taken from the panel.
	        		if (m_isImage && m_doctypeData[m_docType].isAnyEditable()) {
	        			
	        			if (m_propertyPanel.check()) {
	        				m_propertyPanel.fill();
	        				
	        				if ("yes".equals(m_doctypeData[m_docType].getModalityEditable())) {
			        				m_modality = m_propertyPanel.getModality();
			        				m_debugFrame.append("Modality read:" + m_modality);
	        				}
			        			
	        				if ("yes".equals(m_doctypeData[m_docType].getHubEditable())) {
			        				m_hub = m_propertyPanel.getHub();
			        				m_debugFrame.append("HUB read:" + m_hub);
	        				}
			        			
	        				if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable())) {
			        				m_studyDate = m_propertyPanel.getStudyDate();
			        				m_debugFrame.append("Study date read:" + m_studyDate);
			        				m_studyTime = m_propertyPanel.getStudyTime();
			        				m_debugFrame.append("Study time read:" + m_studyTime);
	        				}
	        			} else {
		        			showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_PROPERTY_SYNTAX"), 0);
		        			isProblem = true;
	        			}
	        		}

					if (!isProblem) {

						// The file list is rebuilt from the field text each time, so typed edits
						// count and missing paths only produce a delayed message.
						m_filesToUpload = null;

						List<File> files = new ArrayList<File>();

						String displayed = m_fileField.getText();

						/* Extract each file. TIF, BMP and PNG files are converted to JPG files first,
						 * and those are uploaded instead.
						 * */
						
						if (displayed != null) {
							
							StringTokenizer st = new StringTokenizer(displayed, Scanner.FILENAME_SEPARATOR);
							while (st.hasMoreTokens()) {
								String filename = st.nextToken();
								File actFile = new File(filename);
								if (actFile.exists()) {

									String ext = Helper.getExtensionFromFileName(actFile.getName().toUpperCase());
									// TIF, TIFF, BMP and PNG files are converted into JPG files in
									// the temp directory, one per name returned by
									// Helper.convertToJpg, and those are uploaded instead; JPG and
									// PDF files go as they are.
									if ("TIF".equals(ext) || "TIFF".equals(ext) || "BMP".equals(ext) || "PNG".equals(ext)) {
										
										// The converted base name is the file name without its
										// extension, placed in the temp directory: scan.tiff
										// becomes tempdir/scan.
										String newName = m_tempdir + '/' + actFile.getName().substring(0, actFile.getName().length() - ext.length() - 1);
										try {
											
											// The JPG compression from the HTML page is used
											List<String> names = Helper.convertToJpg(actFile.getAbsolutePath(),  newName, ext, m_compression);
											if (names != null) {

												/* Each converted file (one per page) is uploaded */
												for (int i = 0; i < names.size(); i++) {
													files.add(new File(names.get(i)));
												}
											}

										} catch (RuntimeException re) {
											m_debugFrame.append(re.getMessage());
											// A failed conversion skips that file and keeps going;
											// the message is shown after the other files are
											// uploaded.
											m_delayedProblem = LocalizedHandler.getSimpleMessage(
													"SCANNER_APPLET_CANNOT_CONVERT"
											);
										}
									} else {
										files.add(actFile);
									}
								} else {
									m_debugFrame.append("File not exists:" + filename);
									// The problem is shown after the other files are uploaded
									m_delayedProblem = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE_NOT_EXIST") + filename;
								}
							}
							m_filesToUpload = files.toArray(new File[0]);
						}

		    			// With nothing to upload, the delayed message (if any) or a generic one is
		    			// shown; otherwise a new round starts at m_actFileNum, which is 0 after
		    			// the previous round.
		    			if (m_filesToUpload == null || m_filesToUpload.length == 0) {
		    				if (m_delayedProblem != null) {
		    					showProblem(m_delayedProblem, 0);
		    					m_delayedProblem = null;
		    				} else {
		    					showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_FILE_TO_UPLOAD"), 0);
		    				}
		    				m_debugFrame.append("THERE'S NO FILE TO UPLOAD!");
		    			} else {
		    				m_seriesUIDpost++;
							startUploadTask();
		    			}
	        		}
						
				} else {

					// Done in the editor clears m_savePressed so the upload ends by leaving the
					// page; with no pages it leaves without uploading.
					m_savePressed = false;

					if (m_images == null) {
						cancelScanning();
					} else {
						try {
							startSaving();
						} catch (Exception saveEx) {
    						m_debugFrame.append("PROBLEM in Save Images:" + Helper.throwable2String(saveEx));
    						showProblem(Helper.throwable2String(saveEx), 5000);
						}
					}
				}				

			} else if (ButtonsPanel.COMMAND_SAVE.equals(event.getActionCommand())) {

				m_debugFrame.append("save command");
				// Save sets m_savePressed so that after the upload the editor is cleared and stays
				// open; it does nothing when there are no pages.
				m_savePressed = true;

				if (m_images != null) {
					try {
						startSaving();
					} catch (Exception saveEx) {
	  						m_debugFrame.append("PROBLEM in Save Images:" + Helper.throwable2String(saveEx));
	  						showProblem(Helper.throwable2String(saveEx), 5000);
	  					}
				}				

			} else if (ButtonsPanel.COMMAND_PROPS.equals(event.getActionCommand())) {
        		m_debugFrame.append("edit props command");
        		editProperties();
			} 
			
			/* ============= RADIO COMMANDS ================== */

			else if (IMAGEMODE_JPG.equals(event.getActionCommand())) {

				m_debugFrame.append("JPG selected");
				// The format choice takes effect at the next save and upload through the cPDF
				// parameter and, when a name is asked for, the file extension.
				m_imageMode = IMAGEMODE_JPG;
			} else if (IMAGEMODE_PDF.equals(event.getActionCommand())) {

				m_debugFrame.append("PDF selected");
				m_imageMode = IMAGEMODE_PDF;
				
			} else if (ButtonsPanel.COMMAND_RESET.equals(event.getActionCommand())) {
				
				// Resets the selected image to its original

				m_debugFrame.append("reset command");
				// Reset puts back the page as it was loaded, cloned so the original stays
				// untouched by later edits.
				if (m_images != null) {
					changeActualImage(m_origImages[m_actImageNum]);
				}       			
			} else if (ButtonsPanel.COMMAND_BROWSE.equals(event.getActionCommand())) {
				
				m_debugFrame.append("browse command");
				
				startSelectingFiles();
				
			} else if (event.getActionCommand() != null && event.getActionCommand().startsWith(DOCUMENT_TYPES)) {

				// The type is looked up by name; when no entry matches, m_docType keeps its
				// previous value.
				String newName = event.getActionCommand().substring(DOCUMENT_TYPES.length());

				if (m_doctypeData != null) {
                	for (int i = 0; i < m_doctypeData.length; i++) {
                		if (newName.equals(m_doctypeData[i].getName())) {
                			m_docType = i;
                			break;
                		}
                	}
				}
				
				m_debugFrame.append("document type changed to:" + newName);
				m_debugFrame.append("behavior:" + m_doctypeData[m_docType].getBehavior());
				m_debugFrame.append("mod def:" + m_doctypeData[m_docType].getModalityDefault());
				m_debugFrame.append("mod edit:" + m_doctypeData[m_docType].getModalityEditable());
				m_debugFrame.append("date def:" + m_doctypeData[m_docType].getStudyDateDefault());
				m_debugFrame.append("date edit:" + m_doctypeData[m_docType].getStudyDateEditable());

				// For an image type with editable fields, upload-only mode replaces the inline
				// panel and the full GUI opens the dialog at once; in upload-only mode a type
				// without editable fields removes any inline panel.
				m_isImage = "Image".equals(m_doctypeData[m_docType].getBehavior());
				if (m_isImage) {
					initializeImageData();

					if (m_doctypeData[m_docType].isAnyEditable()) {
						// Only when there is at least one editable field, show the properties
						if (m_uploadOnly) {

							if (m_propertyPanel != null) {
								m_valuesPanel.remove(m_propertyPanel);
							}

			            	m_propertyPanel = new PropertyPanel(
			                		m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, 
			                		"order".equals(m_objType) || "PACSorder".equals(m_objType)
			                );

			            	m_propertyPanel.validate();			            	
			            	m_valuesPanel.add(m_propertyPanel);
			            	m_valuesPanel.validate();

						} else {
							editProperties();
						}
					} else if (m_uploadOnly && m_propertyPanel != null) {
						m_valuesPanel.remove(m_propertyPanel);
						m_valuesPanel.validate();
						m_propertyPanel = null;
					}
				} else if (m_uploadOnly && m_propertyPanel != null) {
					m_valuesPanel.remove(m_propertyPanel);
					m_valuesPanel.validate();
					m_propertyPanel = null;
				}
				// Non-image types have no properties, so the button is disabled; for image types
				// initializeImageData has already set it.
				if (!m_isImage) {
					m_buttonsPanel.enableButton(ButtonsPanel.NAME_PROPERTY, false);
				}
			} else if (event.getActionCommand() != null && event.getActionCommand().startsWith(SETTINGS)) {
				String value = event.getActionCommand().substring(SETTINGS.length());
				m_debugFrame.append("settings changed to:" + value);
				
				// Visibility is true only when the chosen label equals the localized Show text;
				// ScanTask receives it at the next scan.
				m_interfaceVisible = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW").equals(value);
			}
        } catch (Exception ex) {
    		m_debugFrame.append("Exception in action handling:" + Helper.throwable2String(ex));
        }
    }

    public void mouseClicked(MouseEvent event) {
    }
    
    public void mouseEntered(MouseEvent event) {
    	// While dragging a thumbnail, entering another thumbnail moves the dragged image there
    	if (m_dragMode) {
    		// While a thumbnail is dragged, each thumbnail the pointer enters becomes the dragged
    		// page's new position; the index is the suffix of the component's name. Entering
    		// thumbnail 4 after starting at 1 moves the page straight from 1 to 4.
    		Component comp = event.getComponent();
    		if (comp != null) {
    			String name = comp.getName();
    			m_debugFrame.append("Entering comp name:" + name);
    			if (name != null && name.startsWith(ThumbnailsPanel.THUMBNAIL_COMPONENTNAME)) {
    				String num = name.substring(ThumbnailsPanel.THUMBNAIL_COMPONENTNAME.length());
    				try {
    					int numInt = Integer.parseInt(num);
			    		m_debugFrame.append("Dragging found:" + numInt);
			    		
			    		// Re-entering the current position does nothing, and m_lastDragIndex
			    		// tracks where the dragged page now is.
			    		if (numInt != m_lastDragIndex) {
			    			m_debugFrame.append("Change from:" + m_lastDragIndex + " to:" + numInt);
			    			changeOrder(m_lastDragIndex, numInt);
			    			m_lastDragIndex = numInt;
			    		}
    				} catch (Exception ex) {
    		    		m_debugFrame.append("EXCEPTION in mouseEntered (dragging):" + Helper.throwable2String(ex));
    		        }
    			}
    		}
    	}
    }
     
    public void mouseExited(MouseEvent event) {}
    
    public void mousePressed(MouseEvent event) {

    	// Presses are ignored while images load.
    	if (m_noButtons) {
    		m_debugFrame.append("button presses not allowed (loading)");
    	} else {
    		
			Component target = event.getComponent();

			String name = target.getName();
			m_debugFrame.append("component name:" + name);

			// On the image panel a press starts one of three modes: crop with the left button in
			// crop mode, zoom when left and right are both held, or pan with the left button
			// alone. The both-buttons check comes before the left-button pan so that holding both
			// starts zoom.
			if (m_images != null && ImagePanel.COMPONENT_NAME.equals(name)) {

				if (m_imagePanel.isOnTheImage(event.getX(), event.getY())) {

					if (m_cropMode && event.getButton() == MouseEvent.BUTTON1) {
						m_cropRect = new Rectangle(event.getX(), event.getY(), 0, 0);
						m_debugFrame.append("croprect started, X0:" + event.getX() + " Y0:" + event.getY());
						m_imagePanel.drawRect(m_cropRect);
					} else if (!m_cropMode && leftAndRightMouseIsOn(event)) {
						// Start zooming with this selected image

						endPan();

						// Zoom ends any pan started by the first button of the pair.
						m_debugFrame.append("zooming started, X0:" + event.getX() + " Y0:" + event.getY());
						try {
							setImageCursor("zoom.gif", 8, 8);
						} catch (IOException ie) {
	    		    		m_debugFrame.append("EXCEPTION in zoom cursor:" + Helper.throwable2String(ie));
	    		        }

						m_zoomMode = true;
						// The zoom is measured from the screen Y of the press so the drag keeps
						// working outside the panel; the press point in panel coordinates, less
						// the insets, is the point that stays fixed while scaling.
						m_zoomClickedY = event.getYOnScreen();
						m_zoomStartX = event.getX() - m_imagePanel.getInsets().left;
						m_zoomStartY = event.getY() - m_imagePanel.getInsets().top;
						// Zoom and pan work on a copy of what is displayed, which is already
						// fitted to the panel; neither changes m_images.
						m_zoomSourceImage = cloneImage(m_imagePanel.getSource());

					} else if (!m_cropMode && event.getButton() == MouseEvent.BUTTON1) {
						m_panMode = true;
						m_panX = event.getX();
						m_panY = event.getY();		
						m_panSourceImage = cloneImage(m_imagePanel.getSource());
						setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));	    				
					}
				}
			} else if (name != null && name.startsWith(ThumbnailsPanel.THUMBNAIL_COMPONENTNAME) && event.getButton() == MouseEvent.BUTTON1) {
				
				// A left press on a thumbnail selects its page and starts drag mode for
				// reordering.
				String num = name.substring(ThumbnailsPanel.THUMBNAIL_COMPONENTNAME.length());

	    		try {
		    		int numInt = Integer.parseInt(num);
		    		m_debugFrame.append("Component num:" + numInt + " Dragging started!");
		    		
		    		m_thumbnailsPanel.changeSelection(m_actImageNum, numInt);
		    		changeActualImageSelection(numInt);
		    		m_lastDragIndex = numInt;
		    		m_dragMode = true;
		    		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		    		
	    		} catch (Exception ex) {
		    		m_debugFrame.append("Exception in mousePressed:" + Helper.throwable2String(ex));
		        }
			}
    	}
    }

    public void mouseReleased(MouseEvent event) {
    	
    	// Releasing ends the active mode, checked in this order: drag, pan, zoom, crop.
    	if (m_dragMode && event.getButton() == MouseEvent.BUTTON1) {
    		m_dragMode = false;
    		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	    		
    	} else if (m_panMode && event.getButton() == MouseEvent.BUTTON1) {
    		endPan();
    	} else if (m_zoomMode && (event.getButton() == MouseEvent.BUTTON1 || event.getButton() == MouseEvent.BUTTON3)) {
    		// The zoomed view stays on screen; the stored page is unchanged.
    		m_zoomMode = false;
    		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	} else if (m_cropMode && m_cropRect != null && event.getButton() == MouseEvent.BUTTON1) {

    		ParameterBlock params = new ParameterBlock();
    		params.addSource(m_images[m_actImageNum]);
    		// The rectangle comes from the image panel relative to the displayed image; a zero
    		// width or height cancels the crop.
    		Rectangle relRect = m_imagePanel.getRelCropRect();

    		if (relRect.width != 0 && relRect.height != 0) {

    			// The image before cropping is kept for uncrop
    			endUncrop();

    			// endUncrop first drops any earlier stored page, so only the latest crop can be
    			// undone.
    			m_uncroppedImage = m_images[m_actImageNum];
    			m_uncroppedIndex = m_actImageNum;

    			float xPos = relRect.x;
    			float yPos = relRect.y;
    			float width = relRect.width;
    			float height = relRect.height;

    			// rescale from the displayed image to the real image
    			float rescale = (float)m_images[m_actImageNum].getWidth() / (float) m_imagePanel.getSource().getWidth();
    			// Coordinates are scaled from the displayed image to the stored page: a 2480-wide
    			// page shown 494 wide gives about 5.02, so a displayed x of 100 becomes about 502.
    			xPos *= rescale;
    			yPos *= rescale;
    			width *= rescale;
    			height *= rescale;

    			// Negative origins are clamped to the image edge.
    			if (xPos < 0.f) {
    				xPos = 0.f;
    			}
    			if (yPos < 0.f) {
    				yPos = 0.f;
    			}

    			// The crop rectangle must stay inside the image
    			float xMax = m_images[m_actImageNum].getWidth() - 1;
    			float yMax = m_images[m_actImageNum].getHeight() - 1;

    			// The rectangle is cut at the last pixel: with xMax 2479, xPos 2400 and width 200
    			// the width becomes 79. When the start itself lies past the edge, a width of 0.01
    			// is kept just inside it.
    			if (xPos + width > xMax) {
    				width = xMax - xPos;
    				if (width < 0.01f) {
    					width = 0.01f;
    					xPos = xMax - width;
    				}
    			}

    			if (yPos + height > yMax) {
    				height = yMax - yPos;
    				if (height < 0.01f) {
    					height = 0.01f;
    					yPos = yMax - height;
    				}
    			}
    			
    			params.add(xPos);
    			params.add(yPos);
    			params.add(width);
    			params.add(height);

    			m_debugFrame.append("cropping occurs, x:" + xPos + " y:" + yPos + " x+w:" + (xPos + width) + " y+h:" + (yPos + height));

    			m_debugFrame.append("image xmax:" + xMax + " ymax:" + yMax);

    			try {
    				// crop keeps the source coordinates, so the result is translated back to the
    				// origin before it is scaled.
    				PlanarImage cropped = JAI.create("crop", params);

    				// move the cropped image to the origin
    				ParameterBlock moveParams = new ParameterBlock();
    				moveParams.addSource(cropped);
    				moveParams.add((float)-cropped.getMinX());
    				moveParams.add((float)-cropped.getMinY());    				
    				PlanarImage moved = JAI.create("translate", moveParams);
    				
    				// Scaling the cropped image to the original size
    				PlanarImage scaled = zoomImageToSize(moved, (int)xMax + 1, (int)yMax + 1);
    				
    				// The crop is scaled uniformly to fit the page's original size, so only the
    				// limiting dimension reaches it: a 1000 × 1000 crop of a 2480 × 3508 page
    				// becomes 2480 × 2480.
    				changeActualImage(scaled, true);

    			} catch (Exception ex) {
    	    		m_debugFrame.append("EXCEPTION in cropping:" + Helper.throwable2String(ex));
    	        }
    		} else {
    			m_debugFrame.append("width or height is 0 in crop, we will not crop!");
    		}
    		// Crop mode lasts for one rectangle: the toggle is released and Uncrop enabled even
    		// when the crop was skipped.
    		m_imagePanel.stopRect();
    		m_cropMode = false;
    		m_buttonsPanel.setToggleState(ButtonsPanel.NAME_CROP, false);
    		m_buttonsPanel.enableButton(ButtonsPanel.NAME_UNCROP, true);
    		m_cropRect = null;
    	}
		
    }


    public void itemStateChanged(ItemEvent event) {

    	// Toggle changes are ignored while images load.
    	if (m_noButtons) {
    		m_debugFrame.append("button presses not allowed (loading)");
    	} else {
    		
    		JComponent comp = (JComponent)event.getItem();

    		if (comp != null) {

    			m_debugFrame.append("item change, name:" + comp.getName() + " state:" + event.getStateChange());
    			
    			if (ButtonsPanel.NAME_CROP.equals(comp.getName())) {
    				if (event.getStateChange() == ItemEvent.SELECTED) {
    					// Crop mode needs pages; without them the toggle is switched back off.
    					if (m_images != null) {
    						m_cropMode = true;

    						m_debugFrame.append("crop mode started");
    						try {
    							setImageCursor("crop.gif", 8, 10);
    						} catch (IOException ex) {
    			    			m_debugFrame.append("Exception in custom cursor creation:" + Helper.throwable2String(ex));
    			    		}

    						comp.setToolTipText("Stop crop mode");
    					} else {
    						// no images, crop mode is not allowed
    						m_buttonsPanel.setToggleState(ButtonsPanel.NAME_CROP, false);
    					}
    				} else if (event.getStateChange() == ItemEvent.DESELECTED) {
    					m_cropMode = false;
    					m_debugFrame.append("crop mode ended");
    					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));        			    					
    					comp.setToolTipText("Start crop mode");
    				}
    			}
    		}
    	}
    }
    
    public void mouseDragged(MouseEvent event) {
    	// Panning shifts the copied view by the distance from the press point: dragging 30 pixels
    	// right and 10 up gives dx 30 and dy −10.
    	if (m_panMode) {
        	try {
    			float dx = event.getX() - m_panX;
    			float dy = event.getY() - m_panY;

    			ParameterBlock params = new ParameterBlock();
    			params.addSource(m_panSourceImage);
    			params.add(dx);
    			params.add(dy);
    			PlanarImage imageNew = JAI.create("translate", params);
    			m_imagePanel.setImage(imageNew);

        	} catch (Exception ex) {
	    		m_debugFrame.append("EXCEPTION in mouseDragged (pan):" + Helper.throwable2String(ex));
	        }
    	} else if (m_cropMode && m_cropRect != null) {
    		// The rectangle keeps its press corner and follows the pointer, so width and height
    		// become negative when dragging up or left.
    		m_cropRect.setSize(event.getX() - m_cropRect.x, event.getY() - m_cropRect.y);
    		m_debugFrame.append("crop rect dragged, size X:" + m_cropRect.width + " Y:" + m_cropRect.height);
    		m_imagePanel.drawRect(m_cropRect);
    	} else if (m_zoomMode) {

    		// The zoom factor depends on the vertical distance from the clicked point
    		int actY = event.getYOnScreen();
    		ParameterBlock params = new ParameterBlock();
    		params.addSource(m_zoomSourceImage);
    		// Every pixel of vertical distance from the press adds 0.005 to the factor, and
    		// dragging down inverts it, so 100 pixels up gives 1.5 and 100 down about 0.667.
    		float fact = Math.abs(m_zoomClickedY - actY) * Scanner.ZOOMFACTOR + 1.f;
    		if (m_zoomClickedY < actY) {
    			fact = 1.f / fact;
    		}
    		params.add(fact);
    		params.add(fact);
    		// The translation start × (1 − factor) keeps the start point in place: x maps to
    		// factor × x + start × (1 − factor), which is start again when x equals start.
    		params.add(m_zoomStartX * (1.f - fact));
    		params.add(m_zoomStartY * (1.f - fact));
    		Interpolation interp = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
    		params.add(interp);
    		m_imagePanel.setImage(JAI.create("scale", params));      		
    	}
    }
    
    public void mouseMoved(MouseEvent event) {    	
    }

    public void resize(int width, int height) {    	
    	// Before the GUI is built the call goes straight to the superclass; an unchanged size
    	// returns without calling it at all.
    	if (m_GUIInited) {
	    	if (getSize().width == width && getSize().height == height) {
	    		// Nothing to do when the size didn't change
	    		return;
	    	}	    	
	    	m_debugFrame.append("resizedXY, applet W:" + width + " H:" + height);
	        m_appletHeight = height;
	        m_appletWidth = width;
		    
		    // The image panel recomputes its own size first, because calcImageSize reads its
		    // height.
		    m_imagePanel.calcSize(m_appletWidth, m_appletHeight);
	
		    int oldImageX = m_imageXSize;
		    int oldImageY = m_imageYSize;
		    
		    calcImageSize();
		    // The current page is refitted only when the image box changed size, which also
		    // replaces any zoomed or panned view.
		    if (m_images != null && m_actImageNum >= 0 && (m_imageXSize != oldImageX || m_imageYSize != oldImageY)) {
		    	try {
		    		m_debugFrame.append("!!! --- !!! resize zooming");
		    		m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
		    	} catch (Exception ex) {
		    		m_debugFrame.append("Resize exception:" + Helper.throwable2String(ex));
		    	}
		    }
		    
		    // The controls then take the width left beside the resized image panel.
		    calcBigMainPanel();
    	}

        super.resize(width, height);
    }
}
