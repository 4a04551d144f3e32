/*
 * Drives the FileUploader page. Each test builds a small study folder in the temp dir and picks
 * either its DICOMDIR or two single files in the chooser. From the printed lines it then checks
 * what the server stored and which page script call followed. A cancelled choice is expected to
 * show a label and then the start button again.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class FileUploaderTest extends AppletTestSupport {

    static File study() throws Exception {
        // The files are rewritten on each call, so their content is known whatever an earlier run
        // left.
        File dir = new File(TMP, "cd/study");
        new File(dir, "dicom").mkdirs();
        Files.write(new File(dir, "DICOMDIR").toPath(), "DICM dir".getBytes());
        Files.write(new File(dir, "dicom/IM1").toPath(), "DICM image 1".getBytes());
        Files.write(new File(dir, "dicom/IM2").toPath(), "DICM image 2".getBytes());
        return dir;
    }

    @Test
    void dicomdirIsPostedAndThePageIsTold() throws Exception {
        File dir = study();
        open("fileuploader");
        // click returns at once, since the button opens a modal chooser that choose then answers.
        click(await(JButton.class, "Select DICOMDIR or files"));
        choose(new File(dir, "DICOMDIR"));
        awaitOutput("/upload/dicomdir cFile:DICOMDIR");
        String call = awaitOutput("page script: eval window.mediaImportUploaded(");
        // Expects a number, an underscore and DICOMDIR as the first argument, then the folder's
        // absolute path, for example ("123_DICOMDIR", "/tmp/cd/study").
        assertTrue(call.matches(".*\\(\"\\d+_DICOMDIR\", \"" + dir.getAbsolutePath() + "\"\\)"), call);
    }

    @Test
    void individualFilesAreZippedPostedAndThePageIsTold() throws Exception {
        File dir = study();
        open("fileuploader");
        click(await(JButton.class, "Select DICOMDIR or files"));
        choose(new File(dir, "dicom/IM1"), new File(dir, "dicom/IM2"));
        String stored = awaitOutput("server stored: /upload/files cFile:");
        awaitOutput("page script: eval window.mediaImportUploaded(");
        // The stored line ends with " as " and a path relative to user.dir; the zip found there
        // must hold both picked files.
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(System.getProperty("user.dir"), stored.substring(stored.indexOf(" as ") + 4)));
        assertTrue(zip.getEntry("IM1") != null && zip.getEntry("IM2") != null);
        zip.close();
    }

    @Test
    void cancelledChoiceShowsCancelledThenTheStartButton() throws Exception {
        FileUploader applet = (FileUploader) open("fileuploader");
        click(await(JButton.class, "Select DICOMDIR or files"));
        choose();
        await(javax.swing.JLabel.class, "Selection cancelled.");
        // Searching from the applet rather than all windows limits the match to the applet's own
        // button.
        await("start button again", () -> find(applet, JButton.class, "Select DICOMDIR or files") != null);
    }
}
