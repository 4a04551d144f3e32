/*
 * Stand-in for the applets' host: the web page with an <applet> tag and the browser's Java plug-in,
 * which no browser has any more. It reads the page's <applet code width height> tag and its
 * <param>s (name=value arguments add or override params, name= drops one), gives the applet its stub and context,
 * shows it in a window of the tag's size, calls init() and start(), and stop() and destroy() when the
 * window closes. A page navigation (showDocument) is printed: "page navigation: URL".
 * The system property host.os.name gives the host's system name (os.name).
 * Usage: AppletHost PAGE-URL-OR-FILE [name=value ...]; tests start applets the same way with open().
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final Applet m_applet;
    private final Map<String, String> m_params;
    private final URL m_page;
    private final Map<String, InputStream> m_streams = new HashMap<String, InputStream>();
    private boolean m_active;

    private AppletHost(Applet applet, Map<String, String> params, URL page) {
        m_applet = applet;
        m_params = params;
        m_page = page;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("host.os.name") != null) {
            // the host's system name; the JVM's process launcher and fonts have read its own once before
            Class.forName("java.lang.ProcessImpl");
            new JFrame().getFontMetrics(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
            System.setProperty("os.name", System.getProperty("host.os.name"));
        }
        String[] overrides = new String[args.length - 1];
        System.arraycopy(args, 1, overrides, 0, overrides.length);
        Applet applet = open(args[0], overrides);
        SwingUtilities.getWindowAncestor(applet).addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /** Starts the applet of a page (URL or file), its params added to or overridden by name=value overrides. */
    public static Applet open(String pageName, String... overrides) throws Exception {
        URL page = pageName.contains("://") ? new URL(pageName) : new File(pageName).toURI().toURL();
        InputStream in = page.openStream();
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Map<String, String> tag = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            Map<String, String> attributes = attributes(m.group(2));
            if ("applet".equalsIgnoreCase(m.group(1)))
                tag.putAll(attributes);
            else
                params.put(attributes.get("name"), attributes.get("value"));
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            if (eq == override.length() - 1)
                params.remove(override.substring(0, eq));
            else
                params.put(override.substring(0, eq), override.substring(eq + 1));
        }
        String code = tag.get("code").replaceFirst("\\.class$", "");
        return start(code, params, page, Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attributes.put(m.group(1), value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return attributes;
    }

    /** Creates the applet of class code in a window of the given size, then calls init() and start(). */
    public static Applet start(String code, Map<String, String> params, URL page, final int width, final int height) throws Exception {
        final Applet applet = (Applet) Class.forName(code).newInstance();
        Map<String, String> named = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        named.putAll(params);
        final AppletHost host = new AppletHost(applet, named, page);
        applet.setStub(host);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                final JFrame frame = new JFrame(applet.getClass().getSimpleName());
                applet.setPreferredSize(new Dimension(width, height));
                frame.getContentPane().add(applet);
                frame.pack();
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        host.m_active = false;
                        applet.stop();
                        applet.destroy();
                    }
                });
                frame.setVisible(true);
            }
        });
        applet.init();
        host.m_active = true;
        applet.start();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                applet.validate();
                applet.repaint();
            }
        });
        return applet;
    }

    // ---- AppletStub

    public boolean isActive() {
        return m_active;
    }

    public URL getDocumentBase() {
        return m_page;
    }

    public URL getCodeBase() {
        try {
            return new URL(m_page, ".");
        } catch (Exception e) {
            return m_page;
        }
    }

    public String getParameter(String name) {
        return m_params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        m_applet.setSize(width, height);
    }

    // ---- AppletContext

    public void showDocument(URL url) {
        System.out.println("page navigation: " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return m_applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(m_applet));
    }

    public void setStream(String key, InputStream stream) {
        m_streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return m_streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return m_streams.keySet().iterator();
    }
}
