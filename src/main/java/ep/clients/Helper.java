/*
 * Static helpers for an applet client. They convert image files to JPEG pages with the JAI codecs
 * and call JavaScript in the hosting browser window, for example to read page colours. They store
 * and read text through the JNLP persistence service, and read text from URLs and local files;
 * every reader ends in the shared readAll buffer loop. The rest are string, date-stamp,
 * radio-button and file-deletion helpers. The only shared state is the fixed colorKeys order. The
 * URL and local-file helpers return null or print to standard output on failure; the image
 * conversion and JNLP helpers throw instead.
 */
package ep.clients;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Helper {
    // ------------------------------------------------------------------------------------------------------

    /**
     * Converts the given image to JPEG
     *
     * @param orig
     *          original file path to be converted
     * @param output
     *          output base name; if only one page is converted, 'output.JPG'
     *          is written, if there's more than one page,
     *          'output-page#page.JPG' is written for each page
     * @param aFormat
     *          format of the original file
     * @param compression
     *         compression for JPEGs
     * @return the names of the written files
     * @throws RuntimeException
     *           when any problem occurs
     */
    public static List<String> convertToJpg(String orig, String output, String aFormat, int compression) throws RuntimeException {
        // File names are collected in page order, one for each page written.
        List<String> outNames = new ArrayList<String>();
        // patch internal TIF format to JAI TIFF
        if("TIF".equals(aFormat))
            aFormat = "TIFF";
        File origFile = new File(orig);
        try (SeekableStream s = new FileSeekableStream(origFile)) {
            JPEGEncodeParam jparam = new JPEGEncodeParam();
            // compression is read as a percentage, so 75 becomes a JPEG quality of 0.75.
            jparam.setQuality(compression / 100.0f);
            PNGDecodeParam pngParams = new PNGDecodeParam();
            // Alpha is suppressed so that decoded PNG pages reach the JPEG encoder without a
            // transparency channel; these parameters are passed only when the format is PNG, in
            // any letter case, and other formats get null and decode with defaults.
            pngParams.setSuppressAlpha(true);
            ImageDecoder dec = ImageCodec.createImageDecoder(aFormat, s, "PNG".equals(aFormat.toUpperCase()) ? pngParams : null);
            // createImageDecoder returns null when no codec is registered under the format name.
            if(null == dec)
                throw new RuntimeException("ERROR: " + origFile.getName() + " " + LocalizedHandler.getSimpleMessage("SCANNER_APPLET_CANNOT_CONVERT"));
            int pages = dec.getNumPages();
            for (int i = 0; i < pages; i++) {
                String actName;
                // With output "scan", a one-page source writes scan.JPG, while a three-page source
                // writes scan-page1.JPG through scan-page3.JPG.
                if(pages == 1)
                    actName = output + ".JPG";
                else
                    actName = output + "-page" + (i + 1) + ".JPG";
                RenderedImage op = dec.decodeAsRenderedImage(i);
                FileOutputStream fos = new FileOutputStream(actName);
                ImageEncoder encoder = ImageCodec.createImageEncoder("JPEG", fos, jparam);
                encoder.encode(op);
                fos.close();
                outNames.add(actName);
            }
        } catch (IOException e) {
            // Every IOException from opening, decoding or writing is rethrown as a
            // RuntimeException whose message carries only the file name.
            throw new RuntimeException("ERROR: " + origFile.getName() + " IO exception");
        }
        return outNames;
    }

    // ------------------------------------------------------------------------------------------------------

    /**
     * Returns the stack trace of the given throwable as a string
     *
     * @param th
     *          throwable to be converted
     * @return string representation of the given throwable
     */
    public static String throwable2String(Throwable th) {
        // printStackTrace writes the full trace, including any cause chain, into the in-memory
        // writer.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        th.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    // ------------------------------------------------------------------------------------------------------

    static Color parseColorCode(String colorCode) {
        // Expects decimal "r,g,b", so "255,128,0" gives new Color(255,128,0). A missing token, a
        // non-number or a component outside 0 to 255 throws, and the catch turns that into null.
        // Tokens after the third are ignored.
        try {
            StringTokenizer st = new StringTokenizer(colorCode, ",");
            int red = Integer.parseInt(st.nextToken());
            int green = Integer.parseInt(st.nextToken());
            int blue = Integer.parseInt(st.nextToken());
            return new Color(red, green, blue);
        } catch (Throwable e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------------------

    public static Object callJSFunc(Applet applet, String func, Object[] args) {
        try {
            // Only JSException is turned into null; any other runtime failure from the browser
            // bridge propagates to the caller.
            JSObject win = JSObject.getWindow(applet);
            return win.call(func, args);
        } catch (JSException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------------------

    static String[] colorKeys = {"bgcolor", "fgcolor"};

    /**
     * Expects the JavaScript function, by default getAppletColors, to return a string such as
     * "255,255,255|0,0,0". The first segment maps to bgcolor and the second to fgcolor, following
     * colorKeys. A segment that does not parse is skipped, and a non-string or null result gives
     * an empty map.
     */
    public static Map<String, Color> getPageColors(Applet applet, String colorJSFunc) {
        Map<String, Color> colors = new HashMap<String, Color>();
        if(colorJSFunc == null)
            colorJSFunc = "getAppletColors";
        // A null argument array calls the function with no arguments.
        Object colorObj = callJSFunc(applet, colorJSFunc, null);
        if(colorObj == null)
            return colors;
        if(!(colorObj instanceof String))
            return colors;
        String colorCodes = (String) colorObj;
        StringTokenizer stColors = new StringTokenizer(colorCodes, "|");
        String tempColor = null;
        Color c = null;
        try {
            // If the string has fewer segments than colorKeys, nextToken throws and the empty
            // catch ends the loop, keeping colours already parsed.
            for (int i = 0; i < colorKeys.length; i++) {
                tempColor = stColors.nextToken();
                c = Helper.parseColorCode(tempColor);
                if(c != null)
                    colors.put(colorKeys[i], c);
            }
        } catch (Throwable e) {
        }
        return colors;
    }

    // ------------------------------------------------------------------------------------------------------
    public static String URLDecode(String src) {
        try {
            // "+" becomes a space and each %XX escape is one ISO-8859-1 byte, so "%E9" becomes é;
            // a malformed escape throws IllegalArgumentException to the caller.
            return URLDecoder.decode(src, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Default encoding \"ISO-8859-1\" not implemented!!!");
        }
    }

  public static void writeTextFileJNLP(URL url, String content) throws UnavailableServiceException, FileNotFoundException, IOException {
    // The lookup throws UnavailableServiceException when the code is not running under a JNLP
    // launcher.
    PersistenceService ps = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
    try {
        // Reserves the entry with a maximum size of 1,000,000 bytes; failure is ignored so that an
        // existing entry is reused below.
        ps.create(url, 1000000);
    } catch (IOException e) {
                        /* We couldn't create the file -
                        * perhaps it already exists ?
                        */
    }
    FileContents fc = ps.get(url);
    // Passing true overwrites the previous contents instead of appending.
    OutputStream os = fc.getOutputStream(true);

    // The writer uses the platform default charset, which matches the default-charset toString in
    // readTextFileJNLP.
    OutputStreamWriter fWriter = new OutputStreamWriter(os);
    fWriter.write(content);
    fWriter.close();
  }
  // ------------------------------------------------------------------------------------------------------
    public static String readTextFileJNLP(URL url) throws UnavailableServiceException, FileNotFoundException, IOException {
        PersistenceService ps = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
        // get throws FileNotFoundException when nothing was ever stored under this URL.
        FileContents fc = ps.get(url);
        return readAll(fc.getInputStream()).toString();
    }

    /** Reads the stream to its end, then closes it. */
    static ByteArrayOutputStream readAll(InputStream is) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, so the whole stream ends up in memory.
        byte[] buffer = new byte[1024];
        int r = 0;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (-1 != (r = is.read(buffer))) {
            content.write(buffer, 0, r);
        }
        is.close();
        return content;
    }

    public static String readFromURL(URL url)   {
        String result = null;
        try {
            // Content is decoded as UTF-8; any failure is printed with its stack trace and null is
            // returned.
            result = readAll(url.openStream()).toString("UTF-8");
        }
        catch(Throwable e) {
           System.out.println("EXCEPTION in readFromURL ["+ url + "] :" + throwable2String(e));
        }
        return result;
    }
  public static String readFromURL(URL url, Properties httpHeaders)   {
     String result = null;
     try {
       URLConnection urlConn = url.openConnection();
       // Headers must be set before connect, because a URLConnection rejects request properties
       // once connected; a key or value that is not a String throws ClassCastException, which the
       // catch turns into null.
       for(Map.Entry<Object, Object> en: httpHeaders.entrySet()) {
         urlConn.setRequestProperty((String)en.getKey(), (String)en.getValue());
       }
       urlConn.connect();
       result = readAll(urlConn.getInputStream()).toString("UTF-8");
     }
     catch(Throwable e) {
        System.out.println("EXCEPTION in readFromURL ["+ url + "] :" + throwable2String(e));
     }
     return result;
   }

    /**
     * trim also strips a trailing carriage return, so "a \r\n\n b" gives ["a", "b"]; when nothing
     * but blank lines remains, null is returned instead of an empty array.
     */
    public static String[] splitNonEmptyLines(String text) {
        List<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(text, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            String trimmed = line.trim();
            if (!"".equals(trimmed))
                list.add(trimmed);
        }
        if (list.isEmpty())
            return null;
        return list.toArray(new String[0]);
    }

    /**
     * Each name becomes one button in a single ButtonGroup, so at most one is selected; with
     * prefix "mode_" the button "Color" fires the command "mode_Color". tooltips and enabled may
     * be null or shorter than names, and buttons without an entry keep no tooltip and stay
     * enabled.
     */
    public static void addRadioButtons(JPanel panel, ActionListener listener, String[] names, String commandPrefix, String[] tooltips, String selected, boolean[] enabled) {
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < names.length; i++) {
            JRadioButton button = new JRadioButton(names[i]);
            button.setActionCommand(commandPrefix + names[i]);
            if (selected != null && selected.equals(names[i]))
                button.setSelected(true);
            group.add(button);
            panel.add(button);
            button.addActionListener(listener);
            if (tooltips != null && tooltips.length > i)
                button.setToolTipText(tooltips[i]);
            if (enabled != null && enabled.length > i && !enabled[i])
                button.setEnabled(false);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    /**Deletes all files from the given directory with the given prefix.*/
    public static void deleteFiles(String fromDir, String prefix) {
        // Accepts plain files whose name starts with prefix; an empty prefix therefore matches
        // every file in the directory, while subdirectories are never matched.
        FilenameFilter noDirPrefixFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (!name.startsWith(prefix))
                    // no prefix
                    return false;
                File f = new File(dir, name);
                if (f.isDirectory())
                    // skip directories
                    return false;
                return true;
            }

        };
        final File actdirFile = new File(fromDir);
        File files[] = actdirFile.listFiles(noDirPrefixFilter);
        // directory missing or unreadable
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            try {
                // The boolean result of delete is ignored, so files that cannot be deleted are
                // skipped silently.
                files[i].delete();
            } catch (Exception e) {
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------

    public static String readTextFile(String filename) {
        // Returns null for a missing or unreadable file; bytes are decoded with the platform
        // default charset.
        String result = null;
        try {
            result = readAll(new FileInputStream(filename)).toString();
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * The old file is deleted first, so a null content only removes it; missing parent directories
     * are created, and errors are printed, not thrown.
     */
    public static void writeTextFile(String filename, String content) {
        try {
            File fFile = new File(filename);
            fFile.delete();
            if (content != null) {
                File parentDir = (new File(filename)).getParentFile();
                if (parentDir != null)
                    parentDir.mkdirs();
                FileOutputStream fStream = new FileOutputStream(filename);
                fStream.write(content.getBytes());
                fStream.close();
            }
        } catch (Throwable e) {
            System.out.println("writeTextFile Exception: " + e.toString());
        }
    }

    // ------------------------------------------------------------------------------------------------------

    public static String fillToLength2(int data) {
        return fillToLength2("" + data);
    }

    /**
     * Keeps the last two characters of the zero-padded text, so 5 gives "05", 12 gives "12" and
     * 123 is cut to "23".
     */
    public static String fillToLength2(String data) {
        String str = "00" + data;
        return str.substring(str.length() - 2);
    }

    // ------------------------------------------------------------------------------------------------------

    public static String fillToLength4(int data) {
        return fillToLength4("" + data);
    }

    /**
     * Keeps the last four characters, so 7 gives "0007" and 12345 is cut to "2345".
     */
    public static String fillToLength4(String data) {
        String str = "0000" + data;
        return str.substring(str.length() - 4);
    }

    // ------------------------------------------------------------------------------------------------------

    public static String formatHumanReadableDate(int year, int month, int day) {
        String yearStr = Helper.fillToLength4(year);
        // month is zero-based as in Calendar.MONTH, so 0 is printed as "01".
        String monStr = Helper.fillToLength2(month + 1);
        String dayStr = Helper.fillToLength2(day);
        return "" + monStr + "/" + dayStr + "/" + yearStr;
    }

    public static String formatDate(int year, int month, int day) {
        String yearStr = Helper.fillToLength4(year);
        String monStr = Helper.fillToLength2(month + 1);
        String dayStr = Helper.fillToLength2(day);
        // The compact year-month-day form keeps date strings in chronological order when they are
        // sorted as text.
        return "" + yearStr + monStr + dayStr;
    }

    public static String calcDayStr(GregorianCalendar cal) {
        String dayStr = fillToLength2(cal.get(GregorianCalendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, hence the +1.
        String monthStr = fillToLength2(cal.get(GregorianCalendar.MONTH) + 1);
        String yearStr = fillToLength4(cal.get(GregorianCalendar.YEAR));
        return yearStr + monthStr + dayStr;
    }

    public static String calcTimeStr(GregorianCalendar cal) {
        // HOUR_OF_DAY runs from 0 to 23, giving a 24-hour HHmmss string.
        String hourStr = fillToLength2(cal.get(GregorianCalendar.HOUR_OF_DAY));
        String minStr = fillToLength2(cal.get(GregorianCalendar.MINUTE));
        String secStr = fillToLength2(cal.get(GregorianCalendar.SECOND));
        return hourStr + minStr + secStr;
    }

    public static String calcDayTimeStr(GregorianCalendar cal) {
        // The result has the form yyyyMMdd_HHmmss.
        return calcDayStr(cal) + "_" + calcTimeStr(cal);
    }

    // ------------------------------------------------------------------------------------------------------

    /**
     * Replaces all occurences of pattern inside source string with the template
     * string. If source is null, an empty string is returned. If pattern is null
     * or empty, the source string is returned unchanged. If template is null,
     * all occurrences of the pattern string are simply removed.
     *
     * @param source
     *          the source string
     * @param pattern
     *          the pattern to search for
     * @param template
     *          the template string to be inserted to all places where the pattern
     *          string occurs.
     * @return the source string with all the occurrences of the pattern string
     *         replaced with the template string.
     */
    public static String replace(String source, String pattern, String template) {
        //Check arguments
        if (source == null)
            return "";
        if (pattern == null || pattern.equals(""))
            return source;
        if (template == null)
            template = "";

        int patternLen = pattern.length();

        StringBuffer changedSource = new StringBuffer();
        int prevHitEnd = 0;
        // The search resumes at the end of the previous hit, so matches never overlap and inserted
        // text is never searched again; replace("aaa", "aa", "b") finds a hit at 0, resumes at 2,
        // finds no more and returns "ba".
        for (int hit = source.indexOf(pattern); hit != -1; hit = source.indexOf(pattern, prevHitEnd)) {
            changedSource.append(source.substring(prevHitEnd, hit)).append(template);
            prevHitEnd = hit + patternLen;
        }

        // This copies the text after the last hit; with no hit prevHitEnd is still 0, so the whole
        // source is copied.
        if (prevHitEnd < source.length())
            changedSource.append(source.substring(prevHitEnd));

        return changedSource.toString();
    }

    private static String jsEncode(char uniChar) {
        String res = Integer.toHexString(uniChar);
        while (res.length() < 4)
            res = "0" + res;
        return "\\u" + res;
    }

    public static String jsEncode(String str) {
        // Backslashes must be doubled first; otherwise the backslashes added by the following
        // replacements would be doubled again.
        String res = replace(str, "\\", "\\\\");
        res = replace(res, "\"", "\\\"");
        res = replace(res, "/", "\\/");

        res = replace(res, "\b", "\\b");
        res = replace(res, "\n", "\\n");
        res = replace(res, "\f", "\\f");
        res = replace(res, "\r", "\\r");
        res = replace(res, "\t", "\\t");

        // escape characters above 0xFF as \\uXXXX
        for (int i = res.length() - 1; i >= 0; i--) {
            // Walking backwards keeps the unvisited indices valid while each character grows into
            // six; characters up to 255 that are not replaced above stay unchanged.
            if (res.charAt(i) > 255)
                res = res.substring(0, i) + jsEncode(res.charAt(i)) + res.substring(i + 1);
        }
        return res;
    }

    public static String getExtensionFromFileName(String fileName) {
        if (fileName == null)
            return null;
        // Only the last dot counts, so "a.tar.gz" gives "gz", "name." gives "" and a name without
        // a dot gives null.
        int point = fileName.lastIndexOf('.');
        if (point == -1)
            return null;
        return fileName.substring(point + 1);
    }

    public static String debugHex(String s) {
        // Bytes use the platform default charset and are printed as signed decimals, so "A" yields
        // "VALUE:'A' BYTES:65," and bytes above 127 print as negative numbers.
        String ret = "VALUE:'" + s + "' BYTES:";
        byte[] b = s.getBytes();
        for (int i = 0; i < b.length; i++) {
            ret += b[i] + ",";
        }
        return ret;
    }

}
