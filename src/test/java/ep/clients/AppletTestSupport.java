/*
 * Shared base for the applet tests. Once per JVM it copies System.out into a shared buffer and
 * starts WebServer on a free loopback port. Each test records the buffer length at its start, so
 * output checks see only its own lines. Tests open a page through AppletHost, poll with await
 * until a component, line or condition appears, and drive Swing through click, onEdt, choose and
 * mouse. All windows are disposed after each test. Further helpers list the JVM's open files and
 * draw JPEG pages.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.AppletHost;
import standin.WebServer;

/** Starts applets from their pages as the host stand-in does, against the server stand-in, and works their windows. */
abstract class AppletTestSupport {

    /**
     * Set once by startServer; later test classes in the same JVM find it non-null and reuse the
     * running server and the output copy.
     */
    static String s_server;
    /**
     * A StringBuffer, because it is appended by whatever thread prints and read by the polling
     * test thread.
     */
    static final StringBuffer s_output = new StringBuffer();
    static final File TMP = new File(System.getProperty("java.io.tmpdir"));
    /**
     * Offset into s_output where the current test's output begins; a test may move it forward to
     * ignore what it printed earlier.
     */
    int m_mark;

    @BeforeAll
    static void startServer() throws Exception {
        // Runs before the early return, so every class gets the temp folder even when the server
        // already runs.
        TMP.mkdirs();
        if (s_server != null)
            return;
        final PrintStream original = System.out;
        // Every byte still reaches the real stdout. Single bytes are appended as chars without
        // decoding, while byte arrays are decoded with the default charset. The PrintStream
        // flushes automatically.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
                s_output.append((char) b);
            }

            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                s_output.append(new String(b, off, len));
            }
        }, true));
        int port = freePort();
        WebServer.start(port);
        s_server = "http://127.0.0.1:" + port;
    }

    /** A loopback port that nothing listens on. */
    static int freePort() throws IOException {
        // Port 0 makes the system pick a free port, which is read and released.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @BeforeEach
    void mark() {
        m_mark = s_output.length();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing on the EDT and waiting for it means no window from one test is still open when
        // the next test starts.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    static Applet open(String page, String... overrides) throws Exception {
        // Pages live under /files/pages, so open("scanner") loads s_server +
        // "/files/pages/scanner.html"; the overrides are "name=value" strings handed to
        // AppletHost.
        return AppletHost.open(s_server + "/files/pages/" + page + ".html", overrides);
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        // Checks the condition every 100 ms for up to 30 s. On timeout, fail throws and ends the
        // test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Waits until the run prints text (since the test began); returns that line. */
    String awaitOutput(String text) throws Exception {
        // Returns the whole line that holds the text, from just after the preceding newline up to
        // the next newline or the end of the buffer. For example, with "x\nserver stored: a as
        // b\n" and text "server stored", it returns "server stored: a as b". When no newline comes
        // before, lastIndexOf gives -1, so the line starts at 0.
        await("output " + text, () -> s_output.indexOf(text, m_mark) >= 0);
        int at = s_output.indexOf(text, m_mark);
        int end = s_output.indexOf("\n", at);
        return s_output.substring(s_output.lastIndexOf("\n", at) + 1, end < 0 ? s_output.length() : end);
    }

    String output() {
        return s_output.substring(m_mark);
    }

    /** The first showing component of the type whose text contains text, in any window. */
    static <T extends Component> T find(Class<T> type, String text) {
        for (Window window : Window.getWindows())
            if (window.isShowing()) {
                T found = find(window, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            // A matching component is returned before its children are searched. A component that
            // does not match, including a hidden one, still has its children searched.
            if (type.isInstance(c) && c.isShowing() && (text == null || text(c).contains(text)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Unlike find, this also collects hidden components, with each parent listed before its
     * descendants.
     */
    static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> all = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                all.add(type.cast(c));
            if (c instanceof Container)
                all.addAll(findAll((Container) c, type));
        }
        return all;
    }

    private static String text(Component c) {
        // Only buttons and labels have text. Any other component gives "", which contains a given
        // text only when that text is empty.
        String text = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
        return text == null ? "" : text;
    }

    static <T extends Component> T await(Class<T> type, String text) throws Exception {
        // Polls until a match shows, then looks it up again to return it.
        await(type.getSimpleName() + " " + text, () -> find(type, text) != null);
        return find(type, text);
    }

    /** Clicks without waiting, as a click that opens a modal dialog does not return. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Picks the files in the file chooser that is open, or cancels it when none are given. */
    static void choose(File... files) throws Exception {
        // A null text matches any showing file chooser.
        JFileChooser chooser = await(JFileChooser.class, null);
        onEdt(() -> {
            if (files.length == 0) {
                chooser.cancelSelection();
                return;
            }
            // A chooser limited to single selection gets only the first file.
            if (chooser.isMultiSelectionEnabled())
                chooser.setSelectedFiles(files);
            else
                chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    static void mouse(Component c, int id, int x, int y, int modifiersEx, int button) throws Exception {
        // Builds an event with one click, no popup trigger and the same point for component and
        // screen coordinates, then dispatches it on the EDT and waits.
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiersEx, x, y, x, y, 1, false, button)));
    }

    /** The files this JVM holds open, a line each. */
    static String openFiles() {
        StringBuilder open = new StringBuilder();
        // Reads the links under Linux's /proc/self/fd; each link names what a descriptor points
        // to.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.append(Files.readSymbolicLink(fd.toPath())).append('\n');
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return open.toString();
    }

    /** A page: white, with a black square in its top left quarter. */
    static File page(File file, int width, int height) throws Exception {
        // With integer halves, a 200 by 283 page gets a black square of 100 by 141 pixels at its
        // top left.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width / 2, height / 2);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
