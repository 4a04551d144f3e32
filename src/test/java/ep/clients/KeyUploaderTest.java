/*
 * Drives the KeyUploader page. A short key file is written into a temp folder and picked in the
 * chooser. The test then expects the posted fields to carry the new name and the session cookie.
 * The key file is deleted before the eject button is pressed, and the page is expected to navigate
 * on. When the file is still there, an error label is expected and no navigation.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class KeyUploaderTest extends AppletTestSupport {

    static File key() throws Exception {
        File key = new File(TMP, "usbstick/privateNEW.der");
        key.getParentFile().mkdirs();
        // A few fixed bytes; the tests need the file to exist, not to hold a full key.
        Files.write(key.toPath(), new byte[] {48, -126, 4, -92, 2, 1, 0});
        return key;
    }

    @Test
    void keyIsPostedWithItsNewNameThenTheEjectedMediaLeadsOn() throws Exception {
        File key = key();
        open("keyuploader");
        click(await(JButton.class, "Select Private Key File"));
        choose(key);
        String fields = awaitOutput("server fields: /upload/key");
        assertTrue(fields.contains("cRename=boci.boc") && fields.contains("cookie=JSESSIONID=S1001"), fields);
        JButton eject = await(JButton.class, "Now eject the media");
        // Deleting the file before pressing eject is what the applet is expected to accept as
        // removed media.
        key.delete();
        onEdt(eject::doClick);
        awaitOutput("page navigation: " + s_server + "/cases/list.jsp?key=uploaded");
    }

    @Test
    void cancelledChoiceAndMediaNotEjected() throws Exception {
        File key = key();
        open("keyuploader");
        click(await(JButton.class, "Select Private Key File"));
        choose();
        await(JLabel.class, "Selection Cancelled");
        click(await(JButton.class, "Select Private Key File"));
        choose(key);
        // This time the key file is left in place, so an error is expected instead of navigation.
        onEdt(await(JButton.class, "Now eject the media")::doClick);
        await(JLabel.class, "Error: removing not done properly");
        assertTrue(!output().contains("page navigation"));
    }
}
