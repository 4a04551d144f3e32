/*
 * Stand-in for the product's web application, which the applets read from and post to
 * (JDK com.sun.net.httpserver, on loopback). Settings (system properties):
 *   server.port   the port (default 8765)
 *   server.data   its data folder: texts, document types, demographics, pages, export files (default stubs/server)
 *   server.store  where uploads are stored (default target/server-store)
 *   scanner.driver the scanner driver library served for every *.dll (default stubs/target/scanner.so)
 * Paths:
 *   /cases/localize.jsp?R=KEY...  KEY=value lines from localize.txt
 *   /files/NAME                   a data file, with Content-Disposition; in .html pages ${server} is this server
 *   /checkexist?savename=NAME     YES when a file of that name was stored, else NO
 *   /upload/...                   a multipart POST: its files are stored, answer FILE:<stored name>
 *   /driver/NAME.dll              the scanner driver
 *   /viewer?cBitness=64|32        the viewer installer
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServer implements HttpHandler {

    private final File m_data;
    private final File m_store;
    private final File m_driver;
    private final String m_base;

    private WebServer(int port) {
        m_data = new File(System.getProperty("server.data", "stubs/server"));
        m_store = new File(System.getProperty("server.store", "target/server-store"));
        m_driver = new File(System.getProperty("scanner.driver", "stubs/target/scanner.so"));
        m_base = "http://127.0.0.1:" + port;
        m_store.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(System.getProperty("server.port", "8765")));
    }

    /** Starts the server on the given loopback port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new WebServer(port));
        server.start();
        System.out.println("server stand-in: http://127.0.0.1:" + port + "/files/pages/");
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/cases/localize.jsp")) {
                Map<String, String> texts = texts();
                StringBuilder answer = new StringBuilder("#Result=OK\n");
                for (String key : get(query, "R")) {
                    if (texts.containsKey(key))
                        answer.append(key).append('=').append(texts.get(key)).append('\n');
                }
                send(exchange, 200, answer.toString().getBytes("UTF-8"), null);
            } else if (path.startsWith("/files/")) {
                File file = new File(m_data, path.substring("/files/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(m_data.getCanonicalPath())) {
                    send(exchange, 404, "not found".getBytes(), null);
                    return;
                }
                byte[] content = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".html"))
                    content = new String(content, "UTF-8").replace("${server}", m_base).getBytes("UTF-8");
                send(exchange, 200, content, file.getName());
            } else if (path.equals("/checkexist")) {
                send(exchange, 200, (stored(get(query, "savename").get(0)) ? "YES" : "NO").getBytes(), null);
            } else if (path.startsWith("/upload/")) {
                send(exchange, 200, ("FILE:" + upload(exchange)).getBytes("UTF-8"), null);
            } else if (path.startsWith("/driver/") && path.endsWith(".dll") && m_driver.isFile()) {
                send(exchange, 200, Files.readAllBytes(m_driver.toPath()), path.substring("/driver/".length()));
            } else if (path.equals("/viewer")) {
                String bitness = get(query, "cBitness").isEmpty() ? "32" : get(query, "cBitness").get(0);
                send(exchange, 200, ("PracticeBuilder viewer installer, " + bitness + " bit\n").getBytes(), "viewer-setup-" + bitness + ".exe");
            } else {
                send(exchange, 404, "not found".getBytes(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, e.toString().getBytes(), null);
        }
    }

    private Map<String, String> texts() throws IOException {
        Map<String, String> texts = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(new File(m_data, "localize.txt").toPath())) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0)
                texts.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return texts;
    }

    /** Stored files are named <number>_<savename or file name>. */
    private boolean stored(String savename) {
        for (String name : m_store.list())
            if (name.substring(name.indexOf('_') + 1).equals(savename))
                return true;
        return false;
    }

    /** Stores the files of a multipart body, prints them and its fields; returns the stored names. */
    private String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + "boundary=".length())).getBytes("UTF-8");
        List<String> fields = new ArrayList<String>();
        String savename = null;
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(), partStart);
            String header = new String(body, partStart, headerEnd - partStart, "UTF-8");
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            String name = attribute(header, "name");
            String fileName = attribute(header, "filename");
            if (fileName != null)
                files.put(name + ":" + fileName, content);
            else
                fields.add(name + "=" + new String(content, "UTF-8"));
            if ("savename".equals(name))
                savename = new String(content, "UTF-8");
            start = next;
        }
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String fileName = file.getKey().substring(file.getKey().indexOf(':') + 1);
            File target = new File(m_store, String.format("%04d_%s", m_store.list().length + 1,
                    new File(savename != null ? savename : fileName).getName()));
            FileOutputStream out = new FileOutputStream(target);
            out.write(file.getValue());
            out.close();
            names.add(target.getName());
            System.out.println("server stored: " + exchange.getRequestURI().getPath() + " " + file.getKey()
                    + " (" + file.getValue().length + " bytes) as " + target.getPath());
        }
        System.out.println("server fields: " + exchange.getRequestURI().getPath() + " " + fields
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
        return names.isEmpty() ? "" : names.get(0);
    }

    private static String attribute(String header, String name) {
        int p = header.indexOf(" " + name + "=\"");
        if (p < 0)
            p = header.indexOf(";" + name + "=\"");
        if (p < 0)
            return null;
        int start = p + name.length() + 3;
        return header.substring(start, header.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!query.containsKey(key))
                    query.put(key, new ArrayList<String>());
                query.get(key).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static List<String> get(Map<String, List<String>> query, String key) {
        return query.containsKey(key) ? query.get(key) : new ArrayList<String>();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int r; (r = in.read(buffer)) != -1;)
            out.write(buffer, 0, r);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] content, String fileName) throws IOException {
        if (fileName != null)
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        exchange.sendResponseHeaders(status, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }
}
