/*
 * Checks the viewer version applet, with Windows as the host. Tests write an installed version and
 * platform through WinRegistry. They then start the page on a separate thread and treat a start
 * that has not returned within 15 s as a question being open. Answers are checked through registry
 * values written afterwards and through a log file under WINDOWS_HOME. Before each test, os.name
 * is set to Windows and leftover files are removed; after it, os.name is restored.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Windows is the host: os.name, and from the run PROCESSOR_ARCHITECTURE=AMD64 and the reg and rundll32 stand-ins. */
class GetViewerVersionAppletTest extends AppletTestSupport {

    /**
     * Registry key under HKLM used by every call here, always in the 64-bit view.
     */
    static final String SETUP = "Software\\ImageMedical\\PracticeBuilder Setup";
    static final int HKLM = WinRegistry.HKEY_LOCAL_MACHINE;
    static final File HOME = new File(System.getenv("WINDOWS_HOME"));
    String m_osName;

    @BeforeEach
    void windows() throws Exception {
        // the JVM's process launcher and fonts read os.name once: they start before the host says Windows
        Class.forName("java.lang.ProcessImpl");
        // Asking for a button's preferred size on the EDT loads the fonts there while os.name
        // still holds its real value.
        onEdt(() -> new JButton("fonts").getPreferredSize());
        m_osName = System.getProperty("os.name");
        // The real value is saved so back() can restore it after the test.
        System.setProperty("os.name", "Windows 10");
        // Removes the files earlier tests may have created under WINDOWS_HOME, so each test starts
        // from the same state.
        new File(HOME, "registry.txt").delete();
        new File(HOME, "rundll32.log").delete();
        new File(HOME, "standard-user").delete();
    }

    @AfterEach
    void back() {
        System.setProperty("os.name", m_osName);
    }

    static void installed(String version) {
        WinRegistry.writeStringValue(HKLM, SETUP, "Version", version, WinRegistry.KEY_WOW64_64KEY);
        WinRegistry.writeStringValue(HKLM, SETUP, "Platform", "x64", WinRegistry.KEY_WOW64_64KEY);
    }

    /** Starts the applet as its host does; true when start() came back without asking. */
    static boolean startedWithoutAsking(String... params) throws Exception {
        // Runs on its own thread, because a modal question blocks open; a failure only ends that
        // thread.
        Thread host = new Thread(() -> {
            try {
                open("viewerversion", params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        host.start();
        // Waits up to 15 s; a thread still alive means start is waiting on a question.
        host.join(15000);
        return !host.isAlive();
    }

    @Test
    void olderViewerAsksNoIsRememberedForTodayYesInstalls() throws Exception {
        // 7.3.0 is below 7.4.0, the version the refusal is expected to record, so a question is
        // expected.
        installed("7.3.0");
        assertFalse(startedWithoutAsking());
        onEdt(await(JButton.class, "NO")::doClick);
        // Polled, because the NO handler writes its values after the click returns; TodayDate is
        // expected in yyyy.MM.dd form for today.
        await("refusal written", () -> WinRegistry.readString(HKLM, SETUP, "TodayDate", WinRegistry.KEY_WOW64_64KEY) != null);
        assertEquals("7.4.0", WinRegistry.readString(HKLM, SETUP, "TodayVersion", WinRegistry.KEY_WOW64_64KEY));
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), WinRegistry.readString(HKLM, SETUP, "TodayDate", WinRegistry.KEY_WOW64_64KEY));
        // With today's refusal recorded, the next start is expected to return without asking.
        closeWindows();
        assertTrue(startedWithoutAsking());

        closeWindows();
        // Removing only TodayVersion is expected to bring the question back.
        WinRegistry.deleteValue(HKLM, SETUP, "TodayVersion", WinRegistry.KEY_WOW64_64KEY);
        assertFalse(startedWithoutAsking());
        onEdt(await(JButton.class, "YES")::doClick);
        File log = new File(HOME, "rundll32.log");
        await("installer run", log::exists);
        // Expects the log to name the 64-bit installer, following the Platform value x64.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("PracticeBuilder viewer installer, 64 bit"));
    }

    @Test
    void upToDateViewerOrNoServerVersionAsksNothing() throws Exception {
        installed("7.4.1");
        assertTrue(startedWithoutAsking());
        // An older version with an empty ServerVersion is expected to leave nothing to compare, so
        // no question and no TodayVersion value.
        installed("7.2");
        assertTrue(startedWithoutAsking("ServerVersion="));
        assertNull(WinRegistry.readString(HKLM, SETUP, "TodayVersion", WinRegistry.KEY_WOW64_64KEY));
    }

    @Test
    void aUserWhoMayNotChangeTheMachineIsNotAsked() throws Exception {
        installed("7.3.0");
        // The marker file is expected to make the applet treat the user as one who may not change
        // the machine.
        new File(HOME, "standard-user").createNewFile();
        assertTrue(startedWithoutAsking());
    }
}
