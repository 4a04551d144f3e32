/*
 * Drives the FileDownloader page in SAVE mode, EXTRACT mode and the default mode. Each test opens
 * the page with its overrides, presses Download on the EDT and answers the file chooser through
 * choose. It then checks the file written, the status labels, the page callback printed to output
 * and, when extraction fails, the details window. The last test points the download at a socket
 * that never answers and cancels the chooser while the download waits.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class FileDownloaderTest extends AppletTestSupport {

    static final String REPORT = "Stand-in export: a plain file for FileDownloader.\n";

    @Test
    void saveModeStoresTheDownloadWhereChosen() throws Exception {
        // The nanoTime suffix gives a new name each run, so a file left by an earlier run cannot
        // pass the comparison.
        File target = new File(TMP, "saved/report-" + System.nanoTime() + ".txt");
        target.getParentFile().mkdirs();
        open("filedownloader", "mode=SAVE");
        // onEdt waits for the click handler to return; the chooser it opens is found afterwards by
        // choose.
        onEdt(await(JButton.class, "Download")::doClick);
        choose(target);
        await(JLabel.class, "File saved.");
        awaitOutput("page script: call window.exportDone()");
        assertEquals(REPORT, new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    void extractModeUnzipsIntoTheChosenFolder() throws Exception {
        File folder = new File(TMP, "extract-" + System.nanoTime());
        folder.mkdirs();
        // fileurl and filename point the download at a zip from the server's export folder.
        FileDownloader applet = (FileDownloader) open("filedownloader", "mode=EXTRACT", "fileurl=" + s_server + "/files/export/study.zip", "filename=study.zip");
        onEdt(await(JButton.class, "Download")::doClick);
        choose(folder);
        await(JLabel.class, "Extraction completed.");
        assertEquals("DICM study file 2\n", new String(Files.readAllBytes(new File(folder, "study/IM000002").toPath())));
        // Fails if the temp zip's path still shows among the JVM's open file links.
        assertFalse(openFiles().contains(applet.m_tempFile.getPath()), "the downloaded zip stays open");
    }

    @Test
    void damagedZipShowsExtractFailedWithDetails() throws Exception {
        // Without a fileurl the page's default download is used, which the expected label names
        // report.txt, so extraction is expected to fail.
        FileDownloader applet = (FileDownloader) open("filedownloader", "mode=EXTRACT");
        onEdt(await(JButton.class, "Download")::doClick);
        choose(TMP);
        await(JLabel.class, "Extracting report.txt failed.");
        onEdt(await(JButton.class, "Details")::doClick);
        assertTrue(applet.m_debugFrame.isShowing());
        assertTrue(applet.m_debugFrame.m_debugPane.getText().contains("Extract error"));
    }

    @Test
    void openModeHandsTheDownloadToTheDesktop() throws Exception {
        // WINDOWS_HOME names the folder where the log is expected; deleting it first means old
        // content cannot pass.
        File log = new File(System.getenv("WINDOWS_HOME"), "rundll32.log");
        log.delete();
        open("filedownloader");
        onEdt(await(JButton.class, "Download")::doClick);
        await(JLabel.class, "Opening report.txt...");
        awaitOutput("page script: call window.exportDone()");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("report.txt: Stand-in export"));
    }

    @Test
    void cancelledChooserShowsCanceledAndRestart() throws Exception {
        open("filedownloader", "mode=SAVE");
        onEdt(await(JButton.class, "Download")::doClick);
        // choose with no files cancels the chooser; the second cancel shows that Restart starts
        // the download over.
        choose();
        await(JLabel.class, "Download canceled.");
        onEdt(await(JButton.class, "Restart")::doClick);
        choose();
        await(JLabel.class, "Download canceled.");
    }

    @Test
    void chooserCancelledWhileDownloadingShowsCanceled() throws Exception {
        // a server that takes the request and does not answer yet
        ServerSocket slow = new ServerSocket(0);
        try {
            // The socket is bound but never accepts or answers, so the download hangs while the
            // chooser is cancelled.
            open("filedownloader", "mode=SAVE", "fileurl=http://127.0.0.1:" + slow.getLocalPort() + "/report.txt");
            onEdt(await(JButton.class, "Download")::doClick);
            choose();
            await(JLabel.class, "Download canceled.");
            await(JButton.class, "Restart");
        } finally {
            // Closed in finally, so the port is released even when a wait fails.
            slow.close();
        }
    }
}
