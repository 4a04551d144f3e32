/*
 * Decides whether to offer a viewer install or upgrade on Windows, asks the user, and then either
 * downloads and launches the installer or records the refusal in the registry. init runs its
 * checks on the Swing thread: request parameters, localized strings, operating system, 64-bit
 * detection and admin rights. Any failed check sets a static flag that makes start return at once.
 * start compares the installed version read from the registry with the minimum version parameter
 * and checks for a stored refusal before showing the dialog. A registry read can fix
 * bUpdate32bitViewer, which narrows the 32-bit/64-bit registry views that later reads and writes
 * use, so init must run before start.
 */
package ep.clients;

import java.awt.ComponentOrientation;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Registry reads and writes go to one setup key, searched in the HKLM and HKCU hives and, on a
 * 64-bit OS, in the 32-bit and 64-bit registry views.
 */
public class GetViewerVersionApplet extends JApplet {

    private static final long serialVersionUID = -8313955890823292442L;

    /**
     * Passed to LocalizedHandler.load in init and later read by position: 0, 2 and 6 are the
     * install message, title and checkbox text; 1, 3 and 7 are the upgrade ones; 4 and 5 are the
     * button labels. Reordering entries changes what the dialog shows.
     */
    private static final String [] RESOURCE_NAMES = {

        "APPLET_INSTALL_VIEWER_QUESTION_MESSAGE",
        "APPLET_UPGRADE_VIEWER_QUESTION_MESSAGE",
        "APPLET_INSTALL_VIEWER_QUESTION_TITLE",
        "APPLET_UPGRADE_VIEWER_QUESTION_TITLE",
        "termYESUPPER",
        "termNOUPPER",
        "APPLET_INSTALL_VIEWER_QUESTION_NO_SHOW",
        "APPLET_UPGRADE_VIEWER_QUESTION_NO_SHOW"
    };

    /**
     * Tried before the environment variables; its value is used only if isPathUsable accepts it.
     */
    private final String TEMP_DIR_SYSTEM_PROPERTY = "java.io.tmpdir";

    // environment variables tried in order when the system property is unusable
    private final String [] TEMP_DIR_ENVIRONMENT_VARIABLES = {
                             "TMP",  "TEMP", "USERPROFILE"
                             };

    /**
     * Relative subkey path used under whichever hive is passed to WinRegistry; Version, Platform,
     * TodayVersion and TodayDate are all read or written under it.
     */
    private static final String CURRENT_USER_SETUP = "Software\\ImageMedical\\PracticeBuilder Setup";

    /**
     * Written as TodayVersion when the user declines while no viewer is installed;
     * isRefusedVersion then treats every server version as refused until a viewer appears.
     */
    private static final String REFUSE_ALL = "refuse";

    /**
     * Installed viewers at or above this version are followed by their Platform registry value;
     * below it, or with no viewer, a 64-bit OS gets 32/64-bit radio buttons.
     */
    private static final String BIT_64_EXISTS_VERSION = "7.3";

    /**
     * Dots separate the year, month and day, so the version comparer can split a stored date and
     * today's date into three numeric parts and compare them part by part.
     */
    private static final DateFormat TODAY_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");


    /**
     * Records where a value was found, hive and registry view, so that a later delete targets
     * exactly that location.
     */
    private static class RegistryValue {
        private String data;
        private int hkey;
        private int wow64;
        private RegistryValue(String data, int hkey, int wow64) {
            this.data = data;
            this.hkey = hkey;
            this.wow64 = wow64;
        }
    }


    /**
     * Static so that stop can dispose a dialog that is still open when the applet stops.
     */
    private static JDialog optionDialog = null;
    
    /**
     * Only decides whether the debug window is shown; messages are appended to it in either case.
     */
    boolean m_debug;
    
    /**
     * Created in init; nearly every method appends to it, so none of them may run before init.
     */
    private static DebugFrame m_debugFrame  = null;

    /**
     * Resolved once in init; null means no usable directory was found, and the Yes branch then
     * skips the download.
     */
    private String m_tempdir;

    /**
     * Set when server or session id is missing, the OS is not Windows, the user is not an admin,
     * or init throws; start checks it first and returns.
     */
    private static boolean isServerOrSessionIdNullOrInitError = false;

    /**
     * Tri-state: null until getValueFromRegistry finds a value in a non-zero registry view, then
     * true for the 32-bit view and false for the 64-bit one. getWow64KeysList uses it to limit
     * which views are searched.
     */
    private Boolean bUpdate32bitViewer;
    /**
     * Set only when all earlier init checks pass; stays false otherwise, so getWow64KeysList then
     * yields the single view 0.
     */
    private boolean bOsBitness64bit;

    @Override
    public void init() {
        // invokeAndWait runs the setup on the event thread and blocks until it finishes, so the
        // debug frame is built on that thread and every field is set before start reads it.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    m_debugFrame = new DebugFrame();
                    // The flag is static, so it is reset here; otherwise a failure recorded by an
                    // earlier instance in the same class loader would block this one.
                    isServerOrSessionIdNullOrInitError = false;
                    // Only the exact lowercase string "true" turns on the debug window.
                    m_debug = "true".equals(getParameter("debug"));
                    if (m_debug)
                        m_debugFrame.setVisible(true);
                    
                    m_debugFrame.append("VERSION: 1.9");
                    m_debugFrame.append("Information about java:\n" + getInformationAboutJava());

                    // Resolved now, so the Yes branch later needs no extra property or environment
                    // lookups.
                    m_tempdir = getTempDirectoryPath();

                    bUpdate32bitViewer = null;
                    
                    String server = getParameter("server");
                    String sessionid = getParameter("sessionid");
                    // Localized strings are loaded only when both parameters are present; without
                    // them the flag is set and start does nothing, so the dialog never needs the
                    // strings.
                    if (server != null && sessionid != null) {
                        Properties headers = new Properties();
                        // The result is only logged; the dialog later fetches its texts from
                        // LocalizedHandler by resource name.
                        String res = LocalizedHandler.load(server, sessionid, RESOURCE_NAMES, headers);

                        m_debugFrame.append("localize result: " + res);
                        m_debugFrame.append("server: " + server);
                        m_debugFrame.append("sessionid: [hidden]");
                    } else {
                        m_debugFrame.append("Server or session id parameters are null." + "\n" +
                                "server: " + server + ", " +
                                "sessionid: " + (sessionid == null ? "null" : "[hidden]"));
                        isServerOrSessionIdNullOrInitError = true;
                    }

                    // The name is uppercased so either substring matches regardless of case; any
                    // other OS sets the failure flag.
                    String strOsName = System.getProperty("os.name").toUpperCase();
                    if (!strOsName.contains("WINDOWS") && !strOsName.contains("MICROSOFT")) {
                        m_debugFrame.append("Your Operating System is not the Microsoft Windows. "
                                        + "( Your OS is " + strOsName + ". )");
                        isServerOrSessionIdNullOrInitError = true;
                    }

                    bOsBitness64bit = false;
                    // Bitness and admin checks are skipped once an earlier check has failed, since
                    // start will not run anyway.
                    if (!isServerOrSessionIdNullOrInitError) {
                        bOsBitness64bit = isOsBitness64bit();
                        m_debugFrame.append("OS is " + (bOsBitness64bit ? "64" : "32") + " bit");

                        // Registry writes to HKLM happen later, so a non-admin user stops the
                        // applet here.
                        boolean bAdmin = isUserAdmin();
                        if (!bAdmin) {
                            isServerOrSessionIdNullOrInitError = true;
                            m_debugFrame.append("User is not an admin.");
                        } else {
                            m_debugFrame.append("User is an admin.");
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from the setup, including one thrown inside the runnable and wrapped
            // by invokeAndWait, marks the applet as failed.
            m_debugFrame.append("Initialization failed.");
            m_debugFrame.append( "Exception: " + e.toString() +"\n" + Helper.throwable2String(e));
            isServerOrSessionIdNullOrInitError = true;
        }
    }

    /**
     * Builds "key: value" lines for the listed JVM properties; a property with no value is left
     * out, so the result can be empty.
     */
    private String getInformationAboutJava() {
        final String [] PropertyKeys = { "java.runtime.name", "java.runtime.version", "sun.java.launcher",
                                         "java.vendor",       "java.vm.name",         "java.home"
                                       };
        StringBuilder sbJavaInfo = new StringBuilder();
        for (String propertyKey: PropertyKeys) {
            if (propertyKey == null || propertyKey.length() == 0) {
                continue;
            }
            String propertyValue = System.getProperty(propertyKey);
            if (propertyValue != null) {
                sbJavaInfo.append(propertyKey).append(": ").append(propertyValue).append("\n");
            }
        }
        return sbJavaInfo.toString();
    }

    /**
     * Tests admin rights by creating and removing a throwaway subkey below the setup key in HKLM;
     * an exception from either call counts as not admin.
     */
    private boolean isUserAdmin() {
        boolean bAdmin = true;
        String testKey = CURRENT_USER_SETUP + "\\keycreatetest";
        try {
            // only an admin may create a key under the machine root
            int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
            WinRegistry.createKey(hkey, testKey);
            WinRegistry.deleteKey(hkey, testKey);
        } catch (Exception e) {
             bAdmin = false;
        }
        return bAdmin;
    }

    /**
     * Runs the decision: read the installed version, read the parameters, decide whether the
     * viewer is out of date and not refused, and only then show the dialog.
     */
    @Override
    public void start() {
        String viewerVersion = null;
        String serverVersion = null;
        String viewerDownloadUrl = null;
        String pbupgradeMinVersion = null;
        boolean bUpgrade = true;

        if (isServerOrSessionIdNullOrInitError)
            return;

        m_debugFrame.append("Reading from registry...");
        // Read first because a hit can fix bUpdate32bitViewer, which narrows the registry views
        // used by the later Platform read and by the refusal write.
        viewerVersion = getValueFromRegistry("Version");

        m_debugFrame.append("Getting ServerVersion parameter...");
        serverVersion = getParameter("ServerVersion");

        m_debugFrame.append("Getting ViewerDownloadUrl parameter...");
        viewerDownloadUrl = getParameter("ViewerDownloadUrl");

        m_debugFrame.append("Getting PbupgradeMinVersion parameter...");
        pbupgradeMinVersion = getParameter("PbupgradeMinVersion");

        String strViewerVersionMessage, strServerVersionMessage;
        boolean isViewerUpToDate, isRefusedVersion;

        if (viewerVersion != null)
            strViewerVersionMessage = "Viewer version = " + viewerVersion;
        else
            strViewerVersionMessage = "Can not read the viewer version.";

        // Without a server version nothing can be offered or refused, so the method stops before
        // the dialog.
        if ( serverVersion == null || serverVersion.equals("") ) {
            strServerVersionMessage = "Server version parameter is not set.";
            m_debugFrame.append(strServerVersionMessage);
            return;
        }

        strServerVersionMessage = "Server version = " + serverVersion;

        // An empty URL is turned into null; the dialog method then logs it and returns without
        // showing anything.
        if ( viewerDownloadUrl == null || viewerDownloadUrl.equals("") ) {
            m_debugFrame.append("The ViewerDownloadUrl parameter is not set.");
            viewerDownloadUrl = null;
        } else {
            m_debugFrame.append("viewerDownloadUrl = " + viewerDownloadUrl);
        }

        // No minimum version means no prompt. Otherwise every part is compared: viewer "7.2.1"
        // against "7.3" gives 7=7 then 2<3, so false and the viewer is out of date. A null viewer
        // version also yields false.
        if ( pbupgradeMinVersion == null || pbupgradeMinVersion.equals("") ) {
            m_debugFrame.append("The pbupgradeMinVersion variable is null. No install/update required.");
            isViewerUpToDate = true;
        } else {
            m_debugFrame.append("pbupgradeMinVersion: " + pbupgradeMinVersion);
            isViewerUpToDate = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion(viewerVersion, pbupgradeMinVersion, 0);
        }

        m_debugFrame.append("Is viewer up to date? " + isViewerUpToDate);

        // Called even when the viewer is up to date, because it also removes stale refusal values,
        // such as a refuse-all marker once a viewer exists.
        isRefusedVersion = isRefusedVersion(serverVersion, viewerVersion);

        if (!isViewerUpToDate) {
            if (!isRefusedVersion) {
                // With no installed viewer the install wording is used, and the refusal branch
                // later stores the refuse-all marker instead of the server version.
                if (viewerVersion == null || viewerVersion.length() == 0) {
                    viewerVersion = "";
                    bUpgrade = false;
                }

                createShowAndProcessGetViewerDialogBox(
                        serverVersion, viewerVersion, viewerDownloadUrl, bUpgrade);
            }
        }

        m_debugFrame.append("bOsBitness64bit: " + (bOsBitness64bit ? "true" : "false") +
                ", bUpdate32bitViewer: " + (bUpdate32bitViewer == null ? "null" : bUpdate32bitViewer.toString()));
        m_debugFrame.append(strViewerVersionMessage + "\n" + strServerVersionMessage);
    }

    /**
     * Checks both environment variables because on 64-bit Windows a 32-bit process sees x86 in
     * PROCESSOR_ARCHITECTURE and the real architecture in PROCESSOR_ARCHITEW6432. Either one
     * naming AMD64 or IA64 gives true.
     */
    private boolean isOsBitness64bit() {
        boolean b64bitOs;
        String processorArchitecture = System.getenv("PROCESSOR_ARCHITECTURE");
        String processorArchiteW6432 = System.getenv("PROCESSOR_ARCHITEW6432");
        final String [] archNames = {"AMD64", "IA64"};

        b64bitOs = false;
        // Missing variables become the text "null", so the equals calls below cannot throw and the
        // log shows what was missing.
        if (processorArchitecture == null)
            processorArchitecture = "null";

        if (processorArchiteW6432 == null)
            processorArchiteW6432 = "null";

        m_debugFrame.append("PROCESSOR_ARCHITECTURE: " + processorArchitecture);
        m_debugFrame.append("PROCESSOR_ARCHITEW6432: " + processorArchiteW6432);
        for (String archName: archNames) {
            if (processorArchitecture.equals(archName) || processorArchiteW6432.equals(archName)) {
                b64bitOs = true;
                break;
            }
        }
        return b64bitOs;
    }

    /**
     * Builds the option pane by hand so its dialog can be modal and always on top. Returns the
     * index of the chosen option within options, or -1 if nothing matched, for example when the
     * window is closed. With options {yes, no}, index 0 equals JOptionPane.YES_OPTION and 1 equals
     * NO_OPTION, which is what the caller compares against.
     */
    private int createShowOptionDialog(Object message, String title, int optionType, int messageType, Object [] options) {
         //default icon, custom title
         Object selectedOptionValue = null;
         int result = -1;
         JOptionPane optionPane = new JOptionPane(message,
                                                   messageType,
                                                   optionType,
                                                   null,
                                                   options,
                                                   null);
         // Uses the shared root frame's orientation so right-to-left locales lay out the pane the
         // same way the standard showOptionDialog would.
         ComponentOrientation orientation = JOptionPane.getRootFrame().getComponentOrientation();
         optionPane.setComponentOrientation(orientation);
         // Kept in the static field so stop can dispose it.
         optionDialog = optionPane.createDialog(null, title);
         optionDialog.setAlwaysOnTop(true);
         optionDialog.setModal(true);
         optionDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         optionPane.selectInitialValue();
         // Because the dialog is modal, this call blocks until the user answers or closes it, so
         // getValue below reads the final choice.
         optionDialog.setVisible(true);

         selectedOptionValue = optionPane.getValue();
         if (selectedOptionValue == null || options == null)
             return result;

         for (int i = 0; i < options.length; i++) {
             if (options[i].equals(selectedOptionValue)) {
                 result = i;
                 break;
             }
         }
         return result;
    }

    /**
     * Shows the install/upgrade question and acts on the answer. Yes downloads the installer in
     * the chosen bitness and opens it. No clears the old refusal values and writes a new
     * TodayVersion, plus TodayDate unless the checkbox is ticked.
     */
    private void createShowAndProcessGetViewerDialogBox(String serverVersion, String viewerVersion,
                       String viewerDownloadUrl, boolean bUpgrade) {

        // The button labels come first because the answer index is matched against this same
        // two-element array.
        final String yesOption = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[4]);
        final String noOption = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[5]);

        String dialogMessage;
        String dialogTitle;
        String dialogNoShowAgainMess;
        // The upgrade message has one placeholder, filled with the server version; the install
        // message has none.
        if (bUpgrade) {
            dialogMessage = LocalizedHandler.getCompoundMessage(RESOURCE_NAMES[1], 
                                                                new Format [] {null},
                                                                new Object [] {serverVersion},
                                                                false);
            dialogTitle = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[3]);
            dialogNoShowAgainMess = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[7]);
        } else {
            dialogMessage = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[0]);
            dialogTitle = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[2]);
            dialogNoShowAgainMess = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[6]);
        }

        // Checked after the texts are fetched; a missing server version or URL ends the method
        // without a dialog.
        if (serverVersion == null || viewerDownloadUrl == null) {
            if (serverVersion == null) {
                m_debugFrame.append("The server version is null.");
            }
            if (viewerDownloadUrl == null) {
                m_debugFrame.append("The viewer's download url is null.");
            }
            return;
        }

        // Starts at the OS bitness. It can only be lowered to 32-bit, by an x86 Platform value or
        // a 32-bit radio choice, and it picks the cBitness value in the download URL.
        boolean b64bitOsOrViewer = bOsBitness64bit;
        JPanel radioPanel = null;
        JRadioButton rb32Bit = null;

        // When ticked and the user answers No, only TodayVersion is written, so the refusal has no
        // date and does not expire the next day.
        JCheckBox cbNoShow = new JCheckBox(dialogNoShowAgainMess);

        if (b64bitOsOrViewer) {
            boolean bUserDecided = false;
            // An absent or empty viewer version leaves bUserDecided false, so the user is asked to
            // choose. Example: "7.3.5" against "7.3" compares 7=7 and 3=3, and the extra non-zero
            // 5 makes it greater, so true.
            if (viewerVersion != null && viewerVersion.length() > 0) {
                bUserDecided = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion(viewerVersion,
                                                              BIT_64_EXISTS_VERSION, 0);
            }

            if (bUserDecided) {
                // install or update viewer with same platform name (x86 or x64) as viewers is now
                String currViewerBitness = getValueFromRegistry("Platform");
                if (currViewerBitness != null) {
                    currViewerBitness = currViewerBitness.trim();
                    m_debugFrame.append("The OS is 64 bit and currently installed viewer's platform is " + currViewerBitness);
                    if (currViewerBitness.equals("x86"))
                        b64bitOsOrViewer = false;
                }
            } else {
                // ask user to choose between 32-bit or 64-bit
                m_debugFrame.append("User can choose viewer's bitness version "
                                    + "(viewer's version is less than " + BIT_64_EXISTS_VERSION + " or no viewer installed).");
                // The 64-bit button starts selected, so answering Yes without touching the radios
                // installs the 64-bit viewer.
                ButtonGroup rbGroup  = new ButtonGroup();
                radioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                rb32Bit = new JRadioButton("32 bit");
                JRadioButton rb64Bit = new JRadioButton("64 bit");
                rb64Bit.setSelected(true);
                rbGroup.add(rb32Bit);
                rbGroup.add(rb64Bit);
                radioPanel.add(rb32Bit);
                radioPanel.add(rb64Bit);
            }
        }

        // radioPanel is non-null only when the radio buttons were built, which decides whether the
        // dialog shows the choice or a fixed bitness label.
        Object [] messageAndRadioButtonsAndCheckBox =
            getDialogObjects(dialogMessage, radioPanel, cbNoShow, b64bitOsOrViewer);

        int result  = createShowOptionDialog(
                messageAndRadioButtonsAndCheckBox,
                dialogTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                new String [] { yesOption, noOption });

        // Compares the option index with YES_OPTION; this works because yes is at index 0 in the
        // array passed above.
        if (result == JOptionPane.YES_OPTION) {
            // 'Yes' option was selected.
            File tmpViewerInstaller = null;
            m_debugFrame.append("'Yes' option was selected.");

            // rb32Bit is non-null only on the radio-button path, so the Platform-decided case
            // keeps its bitness.
            if(b64bitOsOrViewer && rb32Bit != null) {
                if (rb32Bit.isSelected()) {
                    b64bitOsOrViewer = false;
                    m_debugFrame.append("User selected the 32 bit viewer to install.");
                } else
                    m_debugFrame.append("User selected the 64 bit viewer to install.");
            }

            m_debugFrame.append("Getting the temporary directory path...");
            if (m_tempdir == null) {
                m_debugFrame.append("The temporary directory path is null." + "\n" +
                        "Unable to download new viewer.");
            } else {
                m_debugFrame.append("Downloading the new viewer to the temporary directory ( " + m_tempdir + " ) ...");
                // Returns null when the download or the file write failed; nothing is launched in
                // that case.
                tmpViewerInstaller = downloadViewer(viewerDownloadUrl, m_tempdir, b64bitOsOrViewer);
                m_debugFrame.append("Is viewer downloaded? " + (tmpViewerInstaller != null));
            }

            if (tmpViewerInstaller != null) {
                m_debugFrame.append("Viewer installation is starting...");
                //try running exe
                try {
                    // Desktop.open hands the .exe to the shell; if that throws, rundll32 with
                    // ShellExec_RunDLL is tried with the path quoted so spaces in it survive.
                    Desktop.getDesktop().open(tmpViewerInstaller);
                } catch (Exception e) {
                    m_debugFrame.append( "Exception: " + e.toString() +"\n" + Helper.throwable2String(e));
                    m_debugFrame.append("Trying shell execute...");
                    // If there was an problem getting to Desktop.open()
                    try {
                        Runtime.getRuntime().exec(
                                "rundll32 SHELL32.DLL,ShellExec_RunDLL " + "\"" + tmpViewerInstaller.getAbsolutePath() + "\"");
                    } catch (Exception ex) {
                        m_debugFrame.append( "Exception: " + ex.toString() +"\n" + Helper.throwable2String(ex));
                    }
                }
                // The installer file is removed when the JVM exits.
                tmpViewerInstaller.deleteOnExit();
            }
        } else if (result == JOptionPane.NO_OPTION) {
            // 'No' option was selected.
            if (serverVersion == null || serverVersion.equals(""))
                return;

            // Decides below whether TodayDate is written; without a date the stored refusal does
            // not expire by day.
            boolean bCbNoShowSelected = cbNoShow.isSelected();
            m_debugFrame.append("'No' option " + (bCbNoShowSelected ? "and 'cbNoShow' checkbox "  : "") + "was selected.");

            // The old values are removed first, at the first hive/view where each is found.
            // getValueFromRegistryForced returns the first hit, so a leftover copy at an earlier
            // location would otherwise be read instead of the new one.
            RegistryValue refusedVersionRegistryValue = getValueFromRegistryForced("TodayVersion");
            RegistryValue refusedDateRegistryValue = getValueFromRegistryForced("TodayDate");
            try {
                // delete the previously stored refusal values
                if (refusedDateRegistryValue != null && refusedDateRegistryValue.data != null) {
                    m_debugFrame.append("Deleting TodayDate registry value ( " + refusedDateRegistryValue.data + " ) because it is outdated.");
                    WinRegistry.deleteValue(refusedDateRegistryValue.hkey, CURRENT_USER_SETUP,
                            "TodayDate", refusedDateRegistryValue.wow64);
                }
                if (refusedVersionRegistryValue != null && refusedVersionRegistryValue.data != null) {
                    m_debugFrame.append("Deleting TodayVersion registry value ( " + refusedVersionRegistryValue.data + " ) because it is outdated.");
                    WinRegistry.deleteValue(refusedVersionRegistryValue.hkey, CURRENT_USER_SETUP,
                            "TodayVersion", refusedVersionRegistryValue.wow64);
                }
            } catch (Exception e) {
                m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
            }

            // set TodayVersion value to refuse ALL or server's version and, unless 'no show' is checked,
            // set TodayDate value to today's date
            try {
                m_debugFrame.append("Set Refuse Version.\nWriting 'TodayVersion'" +
                                    (!bCbNoShowSelected ? " and 'TodayDate' values" : " value") +
                                    " to registry...");
                // Default hive; the no-viewer branch may replace it with the hive where the setup
                // key was found or created.
                int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
                Integer wow64 = null;
                String todayValue;

                // Without a viewer, bUpdate32bitViewer was never set, so every hive and view is
                // searched for an existing setup key. If none is found the key is created and view
                // 0 is used.
                if (!bUpgrade) {
                    // the viewer does not exist
                    List<String> valueNames = null;
                    // Forces both views on a 64-bit OS, giving HKLM-32, HKLM-64, HKCU-32, HKCU-64
                    // in that order; on a 32-bit OS only view 0 is tried per hive.
                    List<Integer> wow64KeysList = getWow64KeysList(true);
                    int [] hkeys = { WinRegistry.HKEY_LOCAL_MACHINE, WinRegistry.HKEY_CURRENT_USER };
                    for (int currHkey: hkeys) {
                        // search for appropriate hkey and wow64 values
                        for (Integer currWow64: wow64KeysList) {
                            if (currWow64 == null)
                                continue;
                            try {
                                // An exception here just means the key is absent at this location;
                                // the search moves on.
                                valueNames = WinRegistry.readStringSubKeys(currHkey, CURRENT_USER_SETUP, currWow64);
                            } catch (Exception e) {
                                // absent key
                            }
                            // The first location where the key can be listed supplies both hive
                            // and view for the writes below.
                            if (valueNames != null) {
                                wow64 = currWow64;
                                hkey = currHkey;
                                break;
                            }
                        }
                        if (valueNames != null)
                            break;
                    }
                    if (valueNames == null) {
                        wow64 = 0;
                        // case when the key does not exists
                        m_debugFrame.append("Appropriate register key is missing. Creating...");
                        // Tries HKLM first and falls back to HKCU; the returned hive is where the
                        // values will be written.
                        hkey = createKey(null);
                    }
                    // No viewer to compare against, so the refusal covers every server version;
                    // see isRefusedVersion.
                    todayValue = REFUSE_ALL;
                } else {
                    // the viewer already exists
                    if (wow64 == null) {
                        // Once the installed viewer's view is known on a 64-bit OS, or on a 32-bit
                        // OS, the list has one entry. If both views come back, no target is
                        // chosen, wow64 stays null and nothing is written.
                        List<Integer> wow64KeysList = getWow64KeysList();
                        if (wow64KeysList.size() != 1)
                            m_debugFrame.append("Error, the bUpdate32bitViewer's value is " +
                                                (bUpdate32bitViewer == null ? "null" : bUpdate32bitViewer));
                        else
                            wow64 = wow64KeysList.get(0);
                    }
                    // Stores the declined server version; isRefusedVersion later compares only its
                    // first two parts with the server version.
                    todayValue = serverVersion;
                }

                m_debugFrame.append("bUpgrade: " + bUpgrade + ", hkey: " + hkey +
                                    ", wow64: " + (wow64 != null ? wow64 : "null"));
                // With no view chosen, both writes are skipped and only the deletions above take
                // effect.
                if (wow64 != null) {
                    m_debugFrame.append("Writing todayValue: " + todayValue);
                    WinRegistry.writeStringValue(hkey, CURRENT_USER_SETUP,
                                    "TodayVersion", todayValue, wow64);
                    if (!bCbNoShowSelected) {
                        // Today's date limits the refusal to today: isRefusedVersion accepts it
                        // only while the stored date is not earlier than the current one.
                        String todayDate = getCurrentDateInTodayDateFormat();
                        m_debugFrame.append("Writing todayDate: " + todayDate);
                        WinRegistry.writeStringValue(hkey, CURRENT_USER_SETUP,
                                    "TodayDate", todayDate, wow64);
                    }
                }
            } catch (Exception e) {
                m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
            }
        } //END if (result == JOptionPane.NO_OPTION)
    }

    /**
     * JOptionPane lays out an Object[] message as a vertical stack, so the returned array puts the
     * text, the optional radio panel and the checkbox in that order.
     */
    private Object[] getDialogObjects(String dialogMessage, JPanel radioPanel,
            JCheckBox cbNoShow, boolean b64bitOsOrViewer) {
        Object[] messageAndRadioButtonsAndCheckBox;
        // A missing message or checkbox gives an empty array, so the dialog shows only the
        // buttons.
        if (dialogMessage == null || cbNoShow == null) {
            messageAndRadioButtonsAndCheckBox = new Object[] {};
        } else if (radioPanel != null) { //  user can choose a bitness (32-bit or 64-bit)
            messageAndRadioButtonsAndCheckBox =
                new Object [] {dialogMessage, radioPanel, cbNoShow};
        } else { // user cannot choose viewer's bitness
            // Without a radio choice the chosen bitness is shown in the text, e.g. " ( 32 bit )"
            // after the message.
            dialogMessage += b64bitOsOrViewer ? " ( 64 bit )" : " ( 32 bit )";
            messageAndRadioButtonsAndCheckBox = new Object [] {dialogMessage, cbNoShow};
        }
        return messageAndRadioButtonsAndCheckBox;
    }

    /**
     * Creates the key in HKLM, or in HKCU if that fails, and returns the hive that succeeded. A
     * null or empty name means the setup key. If both attempts fail, the second exception is
     * rethrown.
     */
    private int createKey(String strKey) throws IllegalArgumentException,
                IllegalAccessException, InvocationTargetException {
        int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
        if (strKey == null || strKey.length() == 0)
            strKey = CURRENT_USER_SETUP;
        try {
            WinRegistry.createKey(hkey, strKey);
        } catch (Exception e) {
            hkey = WinRegistry.HKEY_CURRENT_USER;
            try {
                WinRegistry.createKey(hkey, strKey);
            } catch (Exception ex) {
                if (ex instanceof IllegalArgumentException)
                    throw (IllegalArgumentException)ex;
                else if (ex instanceof IllegalAccessException)
                    throw (IllegalAccessException)ex;
                else
                    throw (InvocationTargetException)ex;
            }
        }
        return hkey;
    }

    /**
     * Decides whether the user already declined this offer. With no TodayVersion, any orphan
     * TodayDate is deleted and the result is false. With the refuse-all marker, the marker counts
     * only while no viewer exists. A stored version refuses a server version whose first two parts
     * do not exceed it. In both refusing cases a stored date keeps the refusal only while it is
     * not earlier than today.
     */
    private boolean isRefusedVersion(String serverVersion,
                                     String viewerVersion) {
        boolean bRefused = false;
        String strRefusedVersion;
        String strRefusedDate;
        // Searches every hive and view, because the refusal may have been written to whichever
        // location was found or created at that time.
        RegistryValue refusedVersionRegistryValue = getValueFromRegistryForced("TodayVersion");
        RegistryValue refusedDateRegistryValue = getValueFromRegistryForced("TodayDate");
        if (refusedVersionRegistryValue != null &&
            refusedVersionRegistryValue.data != null)
            strRefusedVersion = refusedVersionRegistryValue.data;
        else
            strRefusedVersion = null;

        if (refusedDateRegistryValue != null &&
            refusedDateRegistryValue.data != null)
            strRefusedDate = refusedDateRegistryValue.data;
        else
            strRefusedDate = null;

        m_debugFrame.append("The last refused viewer version: " +
                     (strRefusedVersion == null ? "null" : (
                        strRefusedVersion +
                        " (hkey:" + refusedVersionRegistryValue.hkey +
                        ", wow64:" + refusedVersionRegistryValue.wow64 + ")"
                      )));
        if (strRefusedDate != null)
            m_debugFrame.append("strRefusedDate: " + strRefusedDate +
                " (hkey:" + refusedDateRegistryValue.hkey +
                ", wow64:" + refusedDateRegistryValue.wow64 + ")");
        // A date without a version is meaningless, so it is removed and nothing counts as refused.
        if (strRefusedVersion == null) {
            if (strRefusedDate != null) {
                m_debugFrame.append("Deleting TodayDate registry value because strRefusedVersion is null. ");
                try {
                    WinRegistry.deleteValue(refusedDateRegistryValue.hkey,
                            CURRENT_USER_SETUP, "TodayDate", refusedDateRegistryValue.wow64);
                } catch (Exception e) {
                    m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
                }            
            }
        } else if (strRefusedVersion.equals(REFUSE_ALL)) {
            // Once a viewer exists, the refuse-all marker and its date are removed and the result
            // stays false, so the normal version check applies.
            if (viewerVersion != null && viewerVersion.length() > 0) {
                m_debugFrame.append("Deleting TodayVersion ( " + REFUSE_ALL + " )" +
                                    (strRefusedDate != null ? " and TodayDate" : "") +
                                    " because viewer exists... ");
                try {
                    WinRegistry.deleteValue(refusedVersionRegistryValue.hkey,
                            CURRENT_USER_SETUP, "TodayVersion", refusedVersionRegistryValue.wow64);
                    if (strRefusedDate != null)
                        WinRegistry.deleteValue(refusedDateRegistryValue.hkey,
                            CURRENT_USER_SETUP, "TodayDate", refusedDateRegistryValue.wow64);
                } catch (Exception e) {
                    m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
                }            
            } else {
                bRefused = true;

                // Without a date the refuse-all marker holds on every day; with one, the stored
                // date must be today or later, compared part by part.
                if (strRefusedDate != null) {
                    String currentDate = getCurrentDateInTodayDateFormat();

                    m_debugFrame.append("The current date: " + currentDate + "\n" +
                                        "The last refused version's date: " + strRefusedDate);

                    bRefused = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion(
                                            strRefusedDate, currentDate, 0);
                }
                if (bRefused)
                    m_debugFrame.append("All viewer version is refused.");
            }
        } else {
            bRefused = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion(
                                            strRefusedVersion, serverVersion, 2);

            // The date is checked only when the version already matched; a later server version is
            // never blocked by a date.
            if (bRefused && strRefusedDate != null) {
                String currentDate = getCurrentDateInTodayDateFormat();

                m_debugFrame.append("The current date: " + currentDate + "\n" +
                                    "The last refused version's date: " + strRefusedDate);

                bRefused = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion(
                                                strRefusedDate, currentDate, 0);
            }
        }
        return bRefused;
    }

    /**
     * Uses the same pattern as the stored TodayDate, so the two strings compare part by part.
     */
    private String getCurrentDateInTodayDateFormat() {
        return TODAY_DATE_FORMAT.format(Calendar.getInstance().getTime());
    }

    /**
     * Reads from HKLM through the views allowed by getWow64KeysList.
     */
    private String getValueFromRegistry(String valueName) {
        return getValueFromRegistry(valueName, null);
    }

    /**
     * Tries each allowed registry view in list order and returns the first non-empty value, or
     * null. The first hit in a non-zero view also fixes bUpdate32bitViewer, so later calls search
     * only that view. On a 64-bit OS the 32-bit view is tried first, so a value present in both
     * views selects 32-bit.
     */
    private String getValueFromRegistry(String valueName, Integer hkey) {
        String strValue = null;
        if (hkey == null)
            hkey = WinRegistry.HKEY_LOCAL_MACHINE;
        List<Integer> wow64KeysList = getWow64KeysList();
        if (valueName == null || valueName.length() == 0) {
            m_debugFrame.append("The method's parameter valueName is null or empty.");
        } else {
            try {
                m_debugFrame.append("Reading the " + valueName + " from registry...");
                for (Integer wow64: wow64KeysList) {
                    if (wow64 == null)
                        continue;
                    strValue = WinRegistry.readString(hkey, CURRENT_USER_SETUP, valueName, wow64);
                    if (strValue != null && strValue.length() > 0) {
                        // Only the first hit sets the flag, so the view chosen by the Version read
                        // also decides where Platform is read and where a refusal for an upgrade
                        // is written.
                        if (wow64 != 0 && bUpdate32bitViewer == null) {
                            bUpdate32bitViewer = (wow64 == WinRegistry.KEY_WOW64_32KEY);
                            m_debugFrame.append((bUpdate32bitViewer ? 
                                "Update 32 bit viewer." : "Update 64 bit viewer.") +
                               "wow64: " + wow64);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                 m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
            }            
        }
        return strValue;
    }

    /**
     * Searches both hives and, on a 64-bit OS, both views regardless of bUpdate32bitViewer, and
     * returns the first non-empty value along with where it was found. A missing name, no hit, or
     * an exception from any read gives null.
     */
    private RegistryValue getValueFromRegistryForced(String valueName) {
        RegistryValue registryValue = null;
        int [] hkeys = { WinRegistry.HKEY_LOCAL_MACHINE, WinRegistry.HKEY_CURRENT_USER };
        String strValue = null;
        List<Integer> wow64KeysList = getWow64KeysList(true);
        if (valueName == null || valueName.length() == 0) {
            m_debugFrame.append("The method's parameter valueName is null or empty.");
        } else {
            try {
                m_debugFrame.append("Reading the " + valueName + " from registry...");
                for (int hkey: hkeys) {
                    for (Integer wow64: wow64KeysList) {
                        if (wow64 == null)
                            continue;
                        strValue = WinRegistry.readString(hkey, CURRENT_USER_SETUP, valueName, wow64);
                        if (strValue != null && strValue.length() > 0) {
                            registryValue = new RegistryValue(strValue, hkey, wow64);
                            break;
                        }
                    }
                    if (registryValue != null)
                        break;
                }
            } catch (Exception e) {
                 m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
            }
        }
        return registryValue;
    }

    private List<Integer> getWow64KeysList() {
        return getWow64KeysList(false);
    }

    /**
     * Returns a new list each call. A 32-bit OS gives [0]. A 64-bit OS gives [32-bit view, 64-bit
     * view] while the viewer's view is unknown or both are requested, otherwise only the viewer's
     * view. Callers skip null entries.
     */
    private List<Integer> getWow64KeysList(boolean bGetBothWow64Keys) {
        LinkedList<Integer> wow64KeysList = new LinkedList<Integer>();

        if(!bOsBitness64bit)
            wow64KeysList.addLast(0);
        else if (bUpdate32bitViewer == null || bGetBothWow64Keys) {
            // 64-bit OS: search both registry views
            wow64KeysList.addLast(WinRegistry.KEY_WOW64_32KEY);
            wow64KeysList.addLast(WinRegistry.KEY_WOW64_64KEY);
        } else if (bUpdate32bitViewer)
            wow64KeysList.addLast(WinRegistry.KEY_WOW64_32KEY);
        else //  !bUpdate32bitViewer
            wow64KeysList.addLast(WinRegistry.KEY_WOW64_64KEY);

        return wow64KeysList;
    }

    /**
     * Appends the bitness as the query, e.g. "?cBitness=64", and opens the stream. If a 64-bit
     * download fails with FileNotFoundException, which URL streams throw when the resource is not
     * found, it retries with the last "64" replaced by "32". Any other failure returns null.
     */
    private File downloadViewer(String viewerDownloadUrl, String destDirectoryPath, boolean b64bitOsOrViewer) {
        InputStream isInput = null;

        if (b64bitOsOrViewer) {
            m_debugFrame.append("Viewer version: 64 bit");
            viewerDownloadUrl += "?cBitness=64";
        } else {
            m_debugFrame.append("Viewer version: 32 bit");
            viewerDownloadUrl += "?cBitness=32";
        }

        m_debugFrame.append("viewerDownloadUrl: " + viewerDownloadUrl);

        try {
            isInput = new URL(viewerDownloadUrl).openStream();
        } catch (Exception e) {
            m_debugFrame.append("Download error.\n" + "Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
            closeInputStream(isInput);
            // try to download 32-bit viewer from server (if it exists)
            if (b64bitOsOrViewer && e instanceof FileNotFoundException) {
                // "64" was just appended, so lastIndexOf finds the query value and the retry URL
                // ends in "cBitness=32".
                int indexOfBitnessParValue = viewerDownloadUrl.lastIndexOf("64");
                if (indexOfBitnessParValue >= 0) { // success
                    m_debugFrame.append("Downloading 32 bit viewer...");
                    try {
                        isInput = new URL(viewerDownloadUrl.substring(0,
                                         indexOfBitnessParValue) + "32").openStream();
                    } catch (Exception ex) {
                        m_debugFrame.append("Download error.\n" + "Exception: " + ex.toString() + "\n" + Helper.throwable2String(ex));
                        closeInputStream(isInput);
                        return null;
                    }
                }
            } else
                return null;
        }

        // Save the installer as a temporary file with a generated name.
        String prefix = "erad";
        // File.createTempFile needs a prefix of at least three characters and appends a generated
        // part, so each download gets a new name in the temp directory.
        String suffix = ".exe";
        boolean isNameFixed = false;

        return downloadFile(isInput, prefix, suffix, destDirectoryPath, isNameFixed);
    }

    /**
     * Accepts null, so failure paths can call it whether or not the stream was opened; a close
     * error is only logged.
     */
    private void closeInputStream(InputStream is) {
        if (is == null)
            return;
        try {
            is.close();
        } catch (Exception ex) {
             m_debugFrame.append("Close input stream error.\n" + "Exception: " + ex.toString() + "\n" + Helper.throwable2String(ex));
        }
    }

    /**
     * Copies the stream into a file in the destination directory and returns it, or null on any
     * failure. With isNameFixed the name is prefix+suffix; otherwise a temp file is created with
     * that prefix. The input is closed on every path.
     */
    private File downloadFile(InputStream input, String prefix, String suffix,
                  String destDirectoryPath, boolean isNameFixed) {
        File destFile = null;
        BufferedInputStream bisIn = null;
        BufferedOutputStream bosOut = null;

        // The prefix length check matches the three-character minimum of File.createTempFile, so
        // bad input is rejected here instead of throwing later.
        if (input == null || prefix == null || prefix.length() < 3 || suffix == null || suffix.equals("") ||
            destDirectoryPath == null) {
            m_debugFrame.append("Download error because of the wrong downloadFile method's parameters.");
            closeInputStream(input);
            return null;
        }

        if (isNameFixed) {
            String filename = prefix + suffix;
            m_debugFrame.append("Deleting old file ( " + filename + " ) from destDirectoryPath:" + destDirectoryPath);
            Helper.deleteFiles(destDirectoryPath, filename);
            // The directory path and file name are joined without a separator, so this branch
            // needs destDirectoryPath to end with one.
            destFile = new File(destDirectoryPath + filename);
            m_debugFrame.append("destFile's absolute path: " + destFile.getAbsolutePath());
        } else {
            m_debugFrame.append("Deleting old files (starting with " + prefix + " ) from destDirectoryPath:" + destDirectoryPath);
            // The prefix is passed to Helper.deleteFiles before a new temp file is made.
            Helper.deleteFiles(destDirectoryPath, prefix);

            try {
                destFile = File.createTempFile(prefix, suffix, new File(destDirectoryPath));
            } catch (Exception ex) {
                 m_debugFrame.append("File create error.\n" + "Exception: " + ex.toString() +"\n" + Helper.throwable2String(ex));
                 closeInputStream(input);
                return null;
            }
        }

        try {
            bisIn = new BufferedInputStream(input);
            bosOut = new BufferedOutputStream(new FileOutputStream(destFile), 2048);
            // Registered before copying, so a partly written file is also removed when the JVM
            // exits.
            destFile.deleteOnExit();

            byte[] buffer = new byte[2048];
            // read returns -1 at end of stream; each chunk of up to 2048 bytes is written with its
            // actual length.
            for (int len; (len = bisIn.read(buffer, 0, buffer.length)) != -1;) {
                bosOut.write(buffer, 0, len);
            }
        } catch (Exception e) {
            m_debugFrame.append("Download error.\n" + "Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
            // A copy error drops the reference, but the finally block still closes both streams.
            destFile = null;
        } finally {
            // Flush then close the output before closing the input; an error here returns null
            // even after a completed copy.
            try {
                if (bosOut != null) {
                    bosOut.flush();
                    bosOut.close();
                }
                if (bisIn != null)
                    bisIn.close();
            } catch (Exception e) {
                m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String(e));
                return null;
            }
        }
        return destFile;
    }

    /**
     * Tries java.io.tmpdir, then TMP, TEMP and USERPROFILE in order, and keeps the first path that
     * isPathUsable accepts. Returns null if none does.
     */
    private String getTempDirectoryPath() {
        String tempDirectoryPath = null;

        try {
            tempDirectoryPath = System.getProperty(TEMP_DIR_SYSTEM_PROPERTY);
        } catch (SecurityException se) {
            m_debugFrame.append("Doesn't allow access to the " + TEMP_DIR_SYSTEM_PROPERTY + " system property.");
            m_debugFrame.append("Exception: " + se.toString() +"\n" + Helper.throwable2String(se));
        } catch (Exception e) {
            m_debugFrame.append("Get directory error.");
            m_debugFrame.append("Exception: " + e.toString() +"\n" + Helper.throwable2String(e));
        }

        // Null, missing, non-directory or non-writable paths are discarded so the loop below tries
        // the next source.
        if (!isPathUsable(tempDirectoryPath))
            tempDirectoryPath = null;

        // The loop stops as soon as a usable path is found, so later variables are not consulted.
        for (int i = 0;  tempDirectoryPath == null
                          && i < TEMP_DIR_ENVIRONMENT_VARIABLES.length; i++) {
            try {
                tempDirectoryPath = System.getenv(
                                         TEMP_DIR_ENVIRONMENT_VARIABLES[i]);
            } catch (SecurityException se) {
                m_debugFrame.append("Doesn't allow access to the " + TEMP_DIR_ENVIRONMENT_VARIABLES[i] + " environment variable name.");
                m_debugFrame.append("Exception: " + se.toString() +"\n" + Helper.throwable2String(se));
            } catch (Exception e) {
                m_debugFrame.append("Get directory error.");
                m_debugFrame.append("Exception: " + e.toString() +"\n" + Helper.throwable2String(e));
            }

            if (!isPathUsable(tempDirectoryPath))
                tempDirectoryPath = null;
        }

        return tempDirectoryPath;
    }

    /**
     * Accepts a path only if it names an existing directory and the access controller grants write
     * permission on it. A denied check or a SecurityException is logged and gives false.
     */
    private boolean isPathUsable(String directoryPath) {
        // don't use directory that does not exists in file system
        try {
            if (directoryPath == null || !new File(directoryPath).isDirectory())
                return false;
            else if (directoryPath == null)
                return true;
            else {
                // checkPermission throws if writing to the directory is not permitted
                try {
                    AccessController.checkPermission(
                            new FilePermission(directoryPath, "write"));
                    return true;
                } catch (AccessControlException ace) {
                    m_debugFrame.append("Exception: " + ace.toString() +"\n" + Helper.throwable2String(ace));
                }
                return false;
            }
        } catch (SecurityException se) {
            m_debugFrame.append("Exception: " + se.toString() +"\n" + Helper.throwable2String(se));
        }
        return false;
    }

    /**
     * Disposes the debug window and any open dialog, both created earlier, so nothing stays on
     * screen after the applet stops.
     */
    @Override
    public void stop() {
        m_debugFrame.append("Applet is stopping...");
        m_debugFrame.dispose();
        if(optionDialog != null)
            optionDialog.dispose();
    }

    /**
     * Returns true when the first version is equal to or greater than the second. Both are split
     * into numeric parts. A positive count compares only that many leading parts, padded with "0".
     * Zero compares all parts, where extra trailing parts matter only if non-zero. Null input, a
     * negative count or a non-numeric part gives false.
     */
    private boolean isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion(
                    String strShouldBeGreaterThan2Version,
                    String str2Version,
                    int numberOfImportantNumbers) {

        String strErrorMessage = "The viewer versions comparison was failed.";
        // Splits on dots, whitespace, "(Build" and ")": "7.3.2 (Build 15)" yields 7, 3, 2, 15 once
        // the empty pieces are dropped.
        String strRegex = "[\\.\\s]|\\(Build|\\)";
        // 0 means the second version has more parts, 1 means the first has more, and -1 means
        // equal length or a fixed count.
        int isLengthOfFirstBigger = -1; // one of the value -1, 0 or 1

        if (numberOfImportantNumbers < 0) {
            m_debugFrame.append("The numberOfImportantNumbers parameter is less than 0." + "\n" +
                strErrorMessage);
            return false;
        }
        if (str2Version == null || strShouldBeGreaterThan2Version == null) {
            StringBuffer sbMessage = new StringBuffer();
            if (str2Version == null)
                sbMessage.append("The second parameter is null." + "\n");
            if (strShouldBeGreaterThan2Version == null)
                sbMessage.append("The first parameter is null." + "\n");
            m_debugFrame.append(sbMessage.toString() + strErrorMessage);
            return false;
        }

        // Text length minus separator matches, an upper bound on the number of parts: "7.3" gives
        // 3-1=2.
        int maxLengthOfStrShouldBeGreaterThan2Version =
            getMaxLengthOfVersionNumber(strShouldBeGreaterThan2Version, strRegex);

        int maxLengthOfStr2Version =
            getMaxLengthOfVersionNumber(str2Version, strRegex);

        // If neither version can have the requested number of parts, e.g. "7" and "8" with 2, all
        // parts are compared instead.
        if (maxLengthOfStrShouldBeGreaterThan2Version < numberOfImportantNumbers &&
            maxLengthOfStr2Version < numberOfImportantNumbers) {
            numberOfImportantNumbers = 0;
            System.out.println("numberOfImportantNumbers:" + numberOfImportantNumbers);
        }

        String[] arr2Version = getVersionNumberInArray(str2Version, strRegex, numberOfImportantNumbers);
        String[] arrShouldBeGreaterThan2Version =
                 getVersionNumberInArray(strShouldBeGreaterThan2Version, strRegex, numberOfImportantNumbers);

        if (arr2Version == null || arrShouldBeGreaterThan2Version == null) {
            StringBuffer sbMessage = new StringBuffer();
            if (arr2Version == null)
                sbMessage.append("The arr2Version is null." + "\n");
            if (arrShouldBeGreaterThan2Version == null)
                sbMessage.append("The arrShouldBeGreaterThan2Version is null." + "\n");
            m_debugFrame.append(sbMessage.toString() + strErrorMessage);
            return false;
        }

        // In all-parts mode, only the shorter length is compared part by part; the longer
        // version's remaining parts are judged afterwards.
        if (numberOfImportantNumbers == 0) {
            int lengthOfArr2Version = arr2Version.length;
            if (lengthOfArr2Version > arrShouldBeGreaterThan2Version.length) {
                numberOfImportantNumbers = arrShouldBeGreaterThan2Version.length;
                isLengthOfFirstBigger = 0;
            } else if (lengthOfArr2Version < arrShouldBeGreaterThan2Version.length) {
                numberOfImportantNumbers = lengthOfArr2Version;
                isLengthOfFirstBigger = 1;
            } else
                numberOfImportantNumbers = lengthOfArr2Version;
        }

        try {
            m_debugFrame.append("2Version:");
            for (String currPiece: arr2Version) {
                m_debugFrame.append(currPiece);
            }

            m_debugFrame.append("shouldBeGreaterThan2Version:");
            for (String currPiece: arrShouldBeGreaterThan2Version) {
                m_debugFrame.append(currPiece);
            }
            // The first part that differs decides: "7.10" against "7.9" gives 10>9, so true,
            // because parts compare as integers, not text.
            for (int m = 0; m < numberOfImportantNumbers; m++) {
                int curr2VersionPiece = Integer.parseInt(arr2Version[m]);
                int currShouldBeGreaterThan2VersionPiece = Integer.parseInt(arrShouldBeGreaterThan2Version[m]);
                if (currShouldBeGreaterThan2VersionPiece < curr2VersionPiece ) {
                    m_debugFrame.append("The currShouldBeGreaterThan2VersionPiece ( " + currShouldBeGreaterThan2VersionPiece +
                            " ) is smaller than curr2VersionPiece ( " + curr2VersionPiece + " ) ");
                    return false;
                }
                if (currShouldBeGreaterThan2VersionPiece > curr2VersionPiece ) {
                    m_debugFrame.append("The currShouldBeGreaterThan2VersionPiece ( " + currShouldBeGreaterThan2VersionPiece +
                            " ) is bigger than curr2VersionPiece ( " + curr2VersionPiece + " ) ");
                    m_debugFrame.append("Return value: true");
                    return true;
                }

                m_debugFrame.append("The currShouldBeGreaterThan2VersionPiece ( " + currShouldBeGreaterThan2VersionPiece +
                        " ) is equals with curr2VersionPiece ( " + curr2VersionPiece + " ) ");
            }

            if (isLengthOfFirstBigger == 0) {
                int i = numberOfImportantNumbers;
                int lengthOfArr2Version = arr2Version.length;
                while (i < lengthOfArr2Version && arr2Version[i].equals("0")) {
                    i++;
                }
                if (i < lengthOfArr2Version) {
                    m_debugFrame.append("The strShouldBeGreaterThan2Version: " + strShouldBeGreaterThan2Version
                            + " is smaller than str2Version: " + str2Version);
                    return false;
                }
            } else if (isLengthOfFirstBigger == 1) {
                int i = numberOfImportantNumbers;
                int lengthOfArrShouldBeGreaterThan2Version = arrShouldBeGreaterThan2Version.length;
                while (i < lengthOfArrShouldBeGreaterThan2Version && arrShouldBeGreaterThan2Version[i].equals("0")) {
                    i++;
                }
                if (i < lengthOfArrShouldBeGreaterThan2Version) {
                    m_debugFrame.append("The strShouldBeGreaterThan2Version: " + strShouldBeGreaterThan2Version
                            + " is bigger than str2Version: " + str2Version);
                    return true;
                }
            }
                // Equal versions count as equal-or-greater, so the result is true.
                m_debugFrame.append("The strShouldBeGreaterThan2Version: " + strShouldBeGreaterThan2Version
                        + " is equals with str2Version: " + str2Version);
                return true;
        } catch (NumberFormatException nfe) {
            m_debugFrame.append(strErrorMessage + "\nException: " + nfe.toString() +"\n" + Helper.throwable2String(nfe));
            return false;
        }
    }

    /**
     * Returns 0 for null input; otherwise the length of the text less one per separator match.
     */
    private int getMaxLengthOfVersionNumber(String strVersion,  String strRegex) {
       int maxLength = 0;
       if (strVersion == null || strRegex == null)
           return maxLength;

       Pattern pattern = Pattern.compile(strRegex);
       Matcher matcher = pattern.matcher(strVersion);
       int count = 0;

       maxLength = strVersion.length();

       while (matcher.find()) {
           count++;
       }

       maxLength -= count;

       return maxLength;
    }

    /**
     * Returns the non-empty parts of the split version. A positive count keeps at most that many
     * and pads with "0" up to it: "7" with 2 gives [7, 0]. Zero keeps every part. Null when no
     * part remains, which makes the comparison return false.
     */
    private String[] getVersionNumberInArray(String strVersion,
                      String strRegex, int numberOfImportantNumbers) {
         if (strVersion == null || strRegex == null || numberOfImportantNumbers < 0)
             return null;

         int versionPartNumberIndex = 0;
         LinkedList<String> listVersion = new LinkedList<String>();
         String [] arrVersion = strVersion.split(strRegex);

         for (String currPart: arrVersion) {
             if (currPart != null && !currPart.equals("") &&
                 (numberOfImportantNumbers == 0 ||
                 versionPartNumberIndex < numberOfImportantNumbers)) {
                 listVersion.addLast(currPart);
                 ++versionPartNumberIndex;
             } else if ( numberOfImportantNumbers != 0 &&
                         versionPartNumberIndex >= numberOfImportantNumbers) {
                 // Reached once the count is filled and another part appears; empty pieces before
                 // that point are skipped without counting.
                 break;
             }
         }

         while (listVersion.size() < numberOfImportantNumbers) {
             listVersion.addLast("0");
         }

         // Only possible in all-parts mode, since a positive count always pads the list to at
         // least one entry.
         if (listVersion.isEmpty()) return null;

         return listVersion.toArray(new String[0]);
      }
}
