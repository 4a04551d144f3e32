/*
 * Exercises the Scanner applet in upload-only, normal, fast, defaults, source and test scan modes.
 * glass writes n generated JPEG pages into a folder and names it in the scanner.glass property,
 * and the tests expect a scan to return those pages. Test mode instead loads two pages written
 * into the temp dir. Tests press toolbar commands, radio buttons and the Done and Save buttons,
 * send mouse events to the image and thumbnail panels, and read the applet's fields, pixel samples
 * and the printed server and navigation lines. The property is cleared after each test.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.AppletHost;
import standin.WebServer;

class ScannerTest extends AppletTestSupport {

    /**
     * One glass folder is reused; glass empties it before writing.
     */
    static final File GLASS = new File(TMP, "glass");

    @AfterEach
    void noScanner() throws Exception {
        System.clearProperty("scanner.glass");
    }

    /** The scanner's glass holds n pages. */
    static void glass(int pages) throws Exception {
        GLASS.mkdirs();
        // Old pages are removed so the folder holds exactly the number asked for.
        for (File f : GLASS.listFiles())
            f.delete();
        for (int i = 0; i < pages; i++)
            page(new File(GLASS, "page" + i + ".jpg"), 200, 283);
        System.setProperty("scanner.glass", GLASS.getAbsolutePath());
    }

    static Scanner scanned(String... params) throws Exception {
        glass(2);
        Scanner scanner = (Scanner) open("scanner", params);
        // Waits for both the image array and two thumbnails, as they appear at different times.
        await("two pages", () -> scanner.m_images != null && scanner.m_thumbnailsPanel.getComponentCount() == 2);
        return scanner;
    }

    static Scanner testMode() throws Exception {
        page(new File(TMP, "eRadScanTest_0.JPG"), 200, 283);
        page(new File(TMP, "eRadScanTest_1.JPG"), 200, 283);
        Scanner scanner = (Scanner) open("scanner", "scanmode=test");
        // Test mode is ready once there are two thumbnails and the image panel has a source.
        await("two pages", () -> scanner.m_thumbnailsPanel.getComponentCount() == 2 && scanner.m_imagePanel.getSource() != null);
        return scanner;
    }

    static String status(Scanner scanner) {
        return scanner.m_progressPanel.m_label.getText();
    }

    static int sample(Scanner scanner, int x, int y) {
        // Band 0 of the selected page at (x, y). The black square gives values near 0 and the
        // white area near 255, and the 60 and 200 limits leave room for JPEG noise.
        return scanner.m_images[scanner.m_actImageNum].getData().getSample(x, y, 0);
    }

    /** The tool bar's button of that name. */
    static JButton tool(Scanner scanner, String name) {
        // Matches the component name, not its text; with no match it returns null.
        for (java.awt.Component c : scanner.m_buttonsPanel.getComponents())
            if (name.equals(c.getName()))
                return (JButton) c;
        return null;
    }

    static void command(Scanner scanner, String name) throws Exception {
        // onEdt waits, so the page has already changed when the next sample is read.
        onEdt(tool(scanner, name)::doClick);
    }

    @Test
    void uploadOnlySendsEachFileAndEachTiffPageThenRedirects() throws Exception {
        File jpg = page(new File(TMP, "upload/letter.jpg"), 120, 160);
        File tif = new File(TMP, "upload/scan.tif");
        // Writes a two-page TIFF, 80 by 100 in color and 90 by 110 in gray, so the second page can
        // be told apart by its width of 90.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(tif);
        writer.setOutput(ios);
        writer.prepareWriteSequence(null);
        writer.writeToSequence(new IIOImage(new BufferedImage(80, 100, BufferedImage.TYPE_INT_RGB), null, null), null);
        writer.writeToSequence(new IIOImage(new BufferedImage(90, 110, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
        writer.endWriteSequence();
        ios.close();

        Scanner scanner = (Scanner) open("scanner", "cUploadOnly=true");
        // In upload-only mode the applet opens a chooser itself, so the files are picked straight
        // after open.
        choose(jpg, tif);
        await("files shown", () -> scanner.m_fileField.getText().contains("scan.tif"));
        click(await(JButton.class, "Done"));

        awaitOutput("page navigation: " + s_server + "/cases/list.jsp?done=scan");
        String out = output();
        assertTrue(out.contains("/upload/document userfile:letter.jpg"), out);
        assertTrue(out.contains("/upload/document userfile:scan-page1.JPG"), out);
        assertTrue(out.contains("/upload/document userfile:scan-page2.JPG"), out);
        assertTrue(out.contains("cDocType=Referral Letter"), out);
        assertTrue(out.contains("savename=scan-page2.JPG"), out);
        assertTrue(out.contains("cSeriesUID=1.2.826.0.1.3680043.2.1042.1"), out);
        // The second TIFF page is expected as scan-page2.JPG in the temp dir, still 90 pixels
        // wide.
        assertEquals(90, ImageIO.read(new File(TMP, "scan-page2.JPG")).getWidth());
    }

    @Test
    void uploadOnlyMistakesNoFileAndAMissingFile() throws Exception {
        File jpg = page(new File(TMP, "upload/letter.jpg"), 120, 160);
        Scanner scanner = (Scanner) open("scanner", "cUploadOnly=true");
        choose();
        // Waits until the cancelled chooser's task has finished before Done is pressed.
        await("chooser closed", () -> scanner.m_fileSelectorTask.isDone());
        Thread.sleep(300);
        click(await(JButton.class, "Done"));
        await("no file text", () -> "There is no file to upload.".equals(status(scanner)));

        // Paths are separated by semicolons. The first file exists and is expected to be sent; the
        // second is expected to stop the run with its error text and no navigation.
        onEdt(() -> scanner.m_fileField.setText(jpg.getAbsolutePath() + ";/no/such/page.jpg"));
        click(await(JButton.class, "Done"));
        await("missing file text", () -> status(scanner).startsWith("File does not exist:/no/such/page.jpg"));
        assertTrue(output().contains("userfile:letter.jpg"));
        assertFalse(output().contains("page navigation"));
    }

    @Test
    void uploadOnlyImageTypeSendsPropertiesToTheImageUrl() throws Exception {
        File jpg = page(new File(TMP, "upload/photo.jpg"), 120, 160);
        Scanner scanner = (Scanner) open("scanner", "cUploadOnly=true");
        choose(jpg);
        await("file shown", () -> scanner.m_fileField.getText().contains("photo.jpg"));
        click(await(JRadioButton.class, "Clinical Image"));
        await("property panel", () -> scanner.m_propertyPanel != null && scanner.m_propertyPanel.isShowing());
        JTextField hourField = null;
        // The hour field is taken as the first text field in the property panel that has 2
        // columns.
        for (JTextField field : findAll(scanner.m_propertyPanel, JTextField.class))
            if (hourField == null && field.getColumns() == 2)
                hourField = field;
        // Copied into a final local so the lambdas below can use it.
        JTextField hour = hourField;

        // Hour 25 is out of range, so an "Invalid study time" text is expected and nothing is
        // uploaded.
        onEdt(() -> hour.setText("25"));
        click(await(JButton.class, "Done"));
        await("syntax text", () -> status(scanner).startsWith("Invalid study time"));
        assertFalse(output().contains("userfile:photo.jpg"));

        onEdt(() -> hour.setText("10"));
        click(await(JButton.class, "Done"));
        String fields = awaitOutput("server fields: /upload/image");
        assertTrue(fields.contains("cIsImage=true"), fields);
        assertTrue(fields.contains("cModality=OT"), fields);
        // The study date is expected to be today, formatted by Helper.calcDayStr.
        assertTrue(fields.contains("cStudyDate=" + Helper.calcDayStr(new GregorianCalendar())), fields);
        assertTrue(fields.contains("cStudyTime=10"), fields);
        assertTrue(fields.contains("cTargetHUB=HUB1"), fields);
    }

    @Test
    void normalScanShowsThePagesAndUploadsThemAsPdf() throws Exception {
        // nameNeeded is given an empty value.
        Scanner scanner = scanned("nameNeeded=");
        assertEquals(200, scanner.m_images[0].getWidth());
        click(await(JRadioButton.class, "PDF"));
        click(await(JButton.class, "Done"));
        // With PDF chosen, cPDF=true is expected both in the redirect and in the sent fields.
        awaitOutput("page navigation: " + s_server + "/cases/list.jsp?done=scan&cPDF=true");
        String out = output();
        assertTrue(out.contains("userfile:eRadScanTest_0.JPG"), out);
        assertTrue(out.contains("userfile:eRadScanTest_1.JPG"), out);
        assertTrue(out.contains("numpages=2"), out);
        assertTrue(out.contains("cPDF=true"), out);
    }

    @Test
    void noScannerOrNoDriverShowsItsText() throws Exception {
        // With scanner.glass cleared, no scanner is expected. dllurl then points at a driver file
        // the server lacks; Java's HTTP connection reports that as FileNotFoundException.
        Scanner scanner = (Scanner) open("scanner");
        await("no scanner text", () -> "No scanner found.".equals(status(scanner)));
        Scanner noDriver = (Scanner) open("scanner", "dllurl=" + s_server + "/driver/eRadScan.txt");
        await("download problem", () -> status(noDriver).contains("FileNotFoundException"));
    }

    @Test
    void imageCommandsChangeTheSelectedPage() throws Exception {
        Scanner scanner = testMode();
        // (10, 10) lies in the black square. After Flip X it is expected white and its mirror at
        // (190, 10) black; Flip Y moves the black to (190, 270) and Invert turns it white. Rotate
        // Right swaps the width to 283, Rotate Left brings back 200, and Reset restores the black
        // at (10, 10). Delete leaves one page.
        assertTrue(sample(scanner, 10, 10) < 60);
        command(scanner, "Flip X");
        assertTrue(sample(scanner, 10, 10) > 200);
        assertTrue(sample(scanner, 190, 10) < 60);
        command(scanner, "Flip Y");
        assertTrue(sample(scanner, 190, 270) < 60);
        command(scanner, "Invert");
        assertTrue(sample(scanner, 190, 270) > 200);
        command(scanner, "Rotate Right");
        assertEquals(283, scanner.m_images[0].getWidth());
        command(scanner, "Rotate Left");
        assertEquals(200, scanner.m_images[0].getWidth());
        command(scanner, "Reset");
        assertTrue(sample(scanner, 10, 10) < 60);
        command(scanner, "Delete");
        assertEquals(1, scanner.m_images.length);
        assertEquals(1, scanner.m_thumbnailsPanel.getComponentCount());
    }

    @Test
    void mouseCropsReordersPansAndZooms() throws Exception {
        Scanner scanner = testMode();
        ImagePanel panel = scanner.m_imagePanel;
        // The image is drawn inside the panel's insets, so every point is offset by them.
        int left = panel.getInsets().left;
        int top = panel.getInsets().top;
        int shownWidth = panel.getSource().getWidth();
        int shownHeight = panel.getSource().getHeight();

        // crop the middle of the black square: the page is black all over, uncrop brings it back
        onEdt(((JToggleButton) find(scanner.m_buttonsPanel, JToggleButton.class, null))::doClick);
        mouse(panel, MouseEvent.MOUSE_PRESSED, left + shownWidth / 8, top + shownHeight / 8, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, left + shownWidth * 3 / 8, top + shownHeight * 3 / 8, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        mouse(panel, MouseEvent.MOUSE_RELEASED, left + shownWidth * 3 / 8, top + shownHeight * 3 / 8, 0, MouseEvent.BUTTON1);
        assertTrue(sample(scanner, 150, 200) < 60);
        command(scanner, "Uncrop");
        assertTrue(sample(scanner, 150, 200) > 200);

        // drag the first thumbnail onto the second
        Object first = scanner.m_images[0];
        java.awt.Component thumb0 = scanner.m_thumbnailsPanel.getComponent(0);
        mouse(thumb0, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        mouse(scanner.m_thumbnailsPanel.getComponent(1), MouseEvent.MOUSE_ENTERED, 5, 5, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        mouse(thumb0, MouseEvent.MOUSE_RELEASED, 5, 5, 0, MouseEvent.BUTTON1);
        assertTrue(scanner.m_images[1] == first && scanner.m_actImageNum == 1);

        // pan by 30,20
        mouse(panel, MouseEvent.MOUSE_PRESSED, left + 20, top + 20, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, left + 50, top + 40, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        mouse(panel, MouseEvent.MOUSE_RELEASED, left + 50, top + 40, 0, MouseEvent.BUTTON1);
        assertEquals(30, panel.getSource().getMinX());
        assertEquals(20, panel.getSource().getMinY());

        // zoom with both buttons, dragging up enlarges
        int both = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK;
        mouse(panel, MouseEvent.MOUSE_PRESSED, left + 40, top + 200, both, MouseEvent.BUTTON3);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, left + 40, top + 100, both, MouseEvent.NOBUTTON);
        mouse(panel, MouseEvent.MOUSE_RELEASED, left + 40, top + 100, 0, MouseEvent.BUTTON1);
        assertEquals(Math.round(shownWidth * 1.5f), panel.getSource().getWidth(), 1);
    }

    @Test
    void saveAsksANameAndOffersOverwriteThenStaysEmpty() throws Exception {
        Scanner scanner = scanned();
        // The nanoTime suffix makes the name new for the first save, so only the second save of
        // the same name meets the overwrite question.
        String name = "my letter" + System.nanoTime();
        click(await(JButton.class, "Save"));
        JDialog dialog = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(await(JButton.class, "OK"));
        assertEquals("Insert filename", dialog.getTitle());
        // OK with an empty name is expected to keep the dialog open.
        onEdt(((JButton) find(dialog, JButton.class, "OK"))::doClick);
        assertTrue(dialog.isShowing());
        onEdt(() -> find(dialog, JTextField.class, null).setText(name));
        onEdt(((JButton) find(dialog, JButton.class, "OK"))::doClick);
        awaitOutput("savename=" + name + ".jpg");
        await("empty image area", () -> scanner.m_images == null && scanner.m_thumbnailsPanel.getComponentCount() == 0);

        click(await(JButton.class, "Scan More Images"));
        await("scanned again", () -> scanner.m_images != null && scanner.m_thumbnailsPanel.getComponentCount() == 2);
        // Moves the mark, so the checks below see only the second save's output.
        m_mark = s_output.length();
        click(await(JButton.class, "Save"));
        JDialog again = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(await(JButton.class, "OK"));
        onEdt(() -> find(again, JTextField.class, null).setText(name));
        // click rather than onEdt, since OK opens a modal overwrite question that would block the
        // wait.
        click(find(again, JButton.class, "OK"));
        click(await(JButton.class, "Overwrite"));
        awaitOutput("savename=" + name + ".jpg");
        // Saving is expected to leave the applet on its page, unlike Done.
        assertFalse(output().contains("page navigation"));
    }

    @Test
    void propertiesDialogResetsAndItsValuesAreSent() throws Exception {
        Scanner scanner = scanned("nameNeeded=");
        click(await(JRadioButton.class, "Clinical Image"));
        // A null text finds the first showing combo box, the modality choice of the properties
        // dialog.
        JComboBox<?> modality = await(JComboBox.class, null);
        JDialog dialog = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(modality);
        assertEquals("Edit Properties", dialog.getTitle());
        onEdt(() -> modality.setSelectedItem("DX"));
        // Reset is expected to bring the modality back to OT.
        onEdt(((JButton) find(dialog, JButton.class, "Reset"))::doClick);
        assertEquals("OT", modality.getSelectedItem());
        onEdt(() -> modality.setSelectedItem("CR"));
        onEdt(((JButton) find(dialog, JButton.class, "OK"))::doClick);
        click(await(JButton.class, "Save"));
        String fields = awaitOutput("server fields: /upload/image");
        assertTrue(fields.contains("cModality=CR") && fields.contains("cIsImage=true"), fields);

        // then a letter, scanned in the same applet, is no image
        await("empty image area", () -> scanner.m_images == null);
        click(await(JButton.class, "Scan More Images"));
        await("scanned again", () -> scanner.m_images != null && scanner.m_thumbnailsPanel.getComponentCount() == 2);
        click(await(JRadioButton.class, "Referral Letter"));
        click(await(JButton.class, "Done"));
        fields = awaitOutput("server fields: /upload/document");
        // After switching to a letter, the upload is expected without the image field.
        assertFalse(fields.contains("cIsImage"), fields);
        awaitOutput("page navigation");
    }

    @Test
    void fastModeScansAndUploadsAtOnce() throws Exception {
        glass(2);
        // Fast mode needs no clicks: the test expects the scan to upload and navigate by itself.
        open("scanner", "scanmode=fast");
        awaitOutput("page navigation: " + s_server + "/cases/list.jsp?done=scan");
        assertTrue(output().contains("userfile:eRadScanTest_1.JPG"));
    }

    @Test
    void fastModeWithoutPagesShowsNoImageThenCloses() throws Exception {
        glass(0);
        // An empty scanmode over an empty glass is expected to show the no-image text, then close.
        Scanner scanner = (Scanner) open("scanner", "scanmode=");
        await("no image text", () -> "No image was scanned.".equals(status(scanner)));
        awaitOutput("page navigation: " + s_server + "/cases/list.jsp?closed=scan");
    }

    @Test
    void defaultsAndSourceModesShowTheDriverDialogThenClose() throws Exception {
        for (String mode : Arrays.asList("defaults", "source")) {
            glass(1);
            // Reset for each mode, so each check sees only that mode's output.
            m_mark = s_output.length();
            Scanner scanner = (Scanner) open("scanner", "scanmode=" + mode);
            awaitOutput("page navigation: " + s_server + "/cases/list.jsp?closed=scan");
            assertFalse(output().contains("server stored"));
            // Stops the applet before the loop opens the next one.
            scanner.stop();
        }
    }

    @Test
    void testModeLoadsTheTwoTempPages() throws Exception {
        Scanner scanner = testMode();
        assertEquals(2, scanner.m_images.length);
        assertEquals("Ready", status(scanner));
    }

    @Test
    void cancelOfAPacsImageOrderClosesWithIsImage() throws Exception {
        // A PACS order defaulting to Clinical Image. The chooser is cancelled, then Cancel is
        // expected to close with cIsImage=yes.
        open("scanner", "cUploadOnly=true", "PACSorder=true", "cDoctypeDefault=Clinical Image");
        choose();
        click(await(JButton.class, "Cancel"));
        awaitOutput("page navigation: " + s_server + "/cases/list.jsp?closed=scan&cIsImage=yes");
    }

    @Test
    void demographicsAndTextsComeFromTheServer() throws Exception {
        Scanner scanner = testMode();
        DemographicsTextPanel name = find(scanner.m_demographicsPanel, DemographicsTextPanel.class, null);
        assertEquals("Patient Name:", find(name, JLabel.class, null).getText());
        assertEquals("DOE^JANE", find(name, JTextField.class, null).getText());
        // The demographics panel is expected to hold four entries, and tooltips to come from the
        // server's texts.
        assertEquals(4, scanner.m_demographicsPanel.getComponentCount());
        assertEquals("Flip horizontally", tool(scanner, "Flip X").getToolTipText());
    }

    /** A server of another language, whose patient's name is long and not in ASCII. */
    @Test
    void settingsByTheirTextsAndLongNamesFromAGermanServer() throws Exception {
        // Copies the server data into a new folder, with the _SHOW text changed and a long name
        // written.
        File stubData = new File(System.getProperty("server.data"));
        File data = new File(TMP, "server-de");
        new File(data, "pages").mkdirs();
        Files.copy(new File(stubData, "pages/scanner.html").toPath(), new File(data, "pages/scanner.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(stubData, "doctypes.txt").toPath(), new File(data, "doctypes.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String texts = new String(Files.readAllBytes(new File(stubData, "localize.txt").toPath()), "UTF-8");
        Files.write(new File(data, "localize.txt").toPath(), texts.replace("_SHOW=Show\n", "_SHOW=Anzeigen\n").getBytes("UTF-8"));
        // 400 euro signs, each 3 bytes in UTF-8, so the name is 400 characters and 1200 bytes.
        String name = String.join("", Collections.nCopies(400, "\u20ac"));
        Files.write(new File(data, "demographics.txt").toPath(), ("#Labels:Patient Name\n#Values:" + name + "\n").getBytes("UTF-8"));
        int port = freePort();
        // This server starts while server.data names the new folder; the property is set back at
        // once for the rest of the run.
        System.setProperty("server.data", data.getPath());
        HttpServer server = WebServer.start(port);
        System.setProperty("server.data", stubData.getPath());
        try {
            page(new File(TMP, "eRadScanTest_0.JPG"), 200, 283);
            Scanner scanner = (Scanner) AppletHost.open("http://127.0.0.1:" + port + "/files/pages/scanner.html", "scanmode=test");
            // The radio button is found by its changed text, showing the texts came from this
            // server.
            onEdt(await(JRadioButton.class, "Anzeigen")::doClick);
            assertTrue(scanner.m_interfaceVisible);
            DemographicsTextPanel shown = find(scanner.m_demographicsPanel, DemographicsTextPanel.class, null);
            assertEquals(name, find(shown, JTextField.class, null).getText());
        } finally {
            // Stops the second server without delay, even when a check fails.
            server.stop(0);
        }
    }
}
