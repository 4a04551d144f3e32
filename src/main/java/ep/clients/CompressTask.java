package ep.clients;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

/**
 * Zips the newline-separated file names, resolved under m_folderName, into a temporary file and
 * returns its absolute path.
 */
public class CompressTask extends SwingWorker<String, Void> {
    static final int BUFFER_SIZE = 4096;
    String m_folderName;
    String m_fileNames;
    DebugFrame m_debug;

    public CompressTask(String folderName, DebugFrame debug, String fileNames) {
        m_folderName = folderName;
        m_fileNames = fileNames;
        m_debug = debug;
    }

    /*
     * Main method invoked by the Swing Worker thread.
     * Will deal with the compression of the files.
     */
    @Override
    protected String doInBackground() throws Exception {
        setProgress(0);
        // Created in the default temporary directory and deleted only when the JVM exits, so
        // callers can read it after the task finishes.
        File outFile = File.createTempFile("temp", null, null);
        outFile.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
        BufferedInputStream in = null;
        byte[] data = new byte[BUFFER_SIZE];
        m_debug.append("Filenames: " + m_fileNames);
        String files[] = m_fileNames.split("\n");
        for (int i = 0; i < files.length; ++i) {
            m_debug.append("Adding: " + files[i]);
            if (null != files[i] && 0 != files[i].length() && ! "\n".equals(files[i])) {
                // We cannot just use the given file name, we have to verify that it exists
                // by just "appending" each part of it to the prefix and see if there is such a file
                String realFileName = m_folderName;
                // Each segment split on '/' or '\\' is matched case-insensitively against the
                // directory listing, and the first match wins. Empty segments are dropped, and a
                // name made only of separators yields no tokens, so it counts as not found.
                StringTokenizer st = new StringTokenizer(files[i], "/\\");
                boolean found = false;
                while (st.hasMoreTokens()) {
                    String actName = st.nextToken();
                    File actDir = new File(realFileName);
                    // list() gives null when the path is not a readable directory, which is
                    // treated as not found.
                    String actFiles[] = actDir.list();
                    found = false;
                    if (null != actFiles) {
                        for (int j =0; j < actFiles.length; ++j) {
                            if (actFiles[j].toUpperCase().equals(actName.toUpperCase())) {
                                realFileName = realFileName + "/" + actFiles[j];
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        break; // Could not find it
                    }
                }

                // Missing files are logged and skipped, and progress is not advanced for them.
                if (!found) {
                    m_debug.append("not found!");
                } else {
                    m_debug.append("Real file name: " + realFileName);
                    in = new BufferedInputStream(new FileInputStream(realFileName), BUFFER_SIZE);
                    // The entry name is the resolved path relative to the folder. For example,
                    // "/data" and "/data/Docs/A.txt" give "Docs/A.txt".
                    out.putNextEntry(new ZipEntry(realFileName.substring(m_folderName.length() + 1)));           

                    int count;
                    while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) out.write(data, 0, count);
                    out.closeEntry();
                    in.close();
                    // For example, after the second of three files this gives 200/3 = 66.
                    setProgress(100 * (i + 1) / files.length);
                }
            } else {
                m_debug.append("Skipping: " + files[i]);
            }


        }

        // Reaches 100 even when files were skipped.
        setProgress(100);
        out.flush();
        out.close();
        return outFile.getAbsolutePath();
    }
}
