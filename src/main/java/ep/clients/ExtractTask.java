/*
 * Unpacks every entry of a zip file into a target directory in a background worker, returning true
 * only if every file entry was written without error. A failure on one entry is logged and
 * extraction goes on with the rest, while a zip that cannot be opened returns false at once.
 * Progress and a text log of each step are kept for the caller, and getDebug reads the log.
 */
package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

public class ExtractTask extends SwingWorker<Boolean, Void>
{
	File m_contentFile;
	File m_targetDir;
	/**
	 * This log grows while the worker runs, and getDebug returns its text so far.
	 */
	StringBuilder m_debug;
	static final int BUFFER_SIZE = 4096;
	
	ExtractTask(File contentFile, File targetDir)
	{
		m_contentFile = contentFile;
		m_targetDir = targetDir;
		m_debug = new StringBuilder();
	}
	
	public String getDebug()
	{
		return m_debug.toString();
	}
	
    protected Boolean doInBackground() throws Exception
    {
    	boolean hasError = false;
    	ZipFile zipFile = null;
    	
    	m_debug.append("Opening zip file " + m_contentFile.getAbsolutePath() + "\n");
    	try
    	{
    		zipFile = new ZipFile(m_contentFile);
    	}
    	catch(Exception ex)
    	{
    		m_debug.append("  EXCEPTION: " + ex.toString() + "\n");
    		return new Boolean(false);
    	}
    	// Directories count toward the total, so progress is the share of all entries handled;
    	// e.g. after 3 of 8 entries it is 100*3/8 = 37.
    	int totalNum = zipFile.size();
    	int completedNum = 0;
        setProgress(0);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            m_debug.append(" Extracting " + entry.getName() + "\n");
            if (entry.isDirectory())
            {
                m_debug.append("   Directory " + entry.getName() + "\n");
                completedNum++;
            }
            else
            {
                File targetFile = new File(m_targetDir, entry.getName());
                try 
                {
                    // refuse entries that would be written outside the target directory
                    if(!targetFile.getCanonicalPath().startsWith(m_targetDir.getCanonicalPath() + File.separator))
                        throw new IOException("entry outside target directory");
                    // Parent folders are created first because an entry may come before its
                    // directory entry, or have none at all.
                    targetFile.getParentFile().mkdirs();
                	OutputStream dest = new FileOutputStream(targetFile);
                    InputStream src = zipFile.getInputStream(entry); 
                    byte[] buf = new byte[BUFFER_SIZE];
                    int n;                        
                    // read returns -1 at the end of the entry, while a read of 0 writes nothing
                    // and the loop continues.
                    while ((n = src.read(buf,0,BUFFER_SIZE)) > -1)
                    	dest.write(buf,0,n);

                    src.close();
                    dest.close();  
                } 
                catch(Exception e)
                {
                	m_debug.append("Error extracting " + entry.getName() + " from content file\n");
                	hasError = true;
                }

                completedNum++;
                setProgress(100*completedNum/totalNum);
            }
        }
		zipFile.close();
		setProgress(100);
		return new Boolean(!hasError);
    }
}
