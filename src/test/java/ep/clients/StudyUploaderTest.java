/*
 * Runs the study uploader applet on a study folder and checks what reaches the web server: the
 * uploaded zip's entries, the posted fields with the study's UIDs, and the page being sent to the
 * worklist; the second case makes zipping fail and expects the error label.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class StudyUploaderTest extends AppletTestSupport {

    @Test
    void studyIsZippedPostedWithItsUidsThenTheWorklistShows() throws Exception {
        File study = new File(System.getProperty("server.data"), "study");
        open("studyuploader", "studydir=" + study.getAbsolutePath());
        String stored = awaitOutput("server stored: /upload/study cFile:");
        String fields = awaitOutput("server fields: /upload/study");
        assertTrue(fields.contains("cTargetHUB=HUB1, cGr=1.2.826.0.1.3680043.2.7, cGr=1.2.826.0.1.3680043.2.8"), fields);
        awaitOutput("page script: eval window.navigate(\"list:worklist\")");
        // The server's stored line ends with " as " and the file's path under server.store. The
        // test resolves that path against the working directory, so it needs the path to be
        // relative, as the default target/server-store is.
        ZipFile zip = new ZipFile(new File(System.getProperty("user.dir"), stored.substring(stored.indexOf(" as ") + 4)));
        // the page names DICOM/IM000001: found whatever the case on disk
        assertTrue(zip.getEntry("DICOMDIR") != null && zip.getEntry("dicom/im000001") != null && zip.getEntry("dicom/im000002") != null);
        zip.close();
    }

    @Test
    void aStudyThatCannotBeZippedShowsTheError() throws Exception {
        File study = new File(System.getProperty("server.data"), "study");
        // the page lists the DICOMDIR, which the applet adds itself: the zip refuses it twice
        open("studyuploader", "studydir=" + study.getAbsolutePath(), "filenames=DICOMDIR");
        await(JLabel.class, "Error uploading the files.");
    }
}
