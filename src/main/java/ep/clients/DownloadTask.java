/*
 * Downloads one URL in a background worker into a new temporary file in the given directory and
 * returns that file. The file name suffix comes from the Content-Disposition header when present
 * and otherwise from the text after the URL's last slash. Progress is reported as a percentage
 * only when the server sends a content length.
 */
package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingWorker;

public class DownloadTask extends SwingWorker<File, Void>
{
	String m_url;
	File m_dir;
	String m_prefix = null;
	
	public DownloadTask(String url, File dir)
	{
		m_url = url;
		m_dir = dir;
		m_prefix = null;
	}
	
	public DownloadTask(String url, File dir, String prefix)
	{
		m_url = url;
		m_dir = dir;
		m_prefix = prefix;
	}
	
	/**
	 * Takes the text after filename= up to the next semicolon or the end, trims it, and strips one
	 * pair of matching double or single quotes. For example, attachment; filename="a.zip"; size=9
	 * gives a.zip. Returns null when the header or filename= is missing.
	 */
	String getNameFromContentDisposition(String contentDisposition)
	{
		if(contentDisposition == null)
			return null;
		
		int p = contentDisposition.indexOf("filename=");
		if(p == -1)
			return null;
		
		try
		{
			int p2 = contentDisposition.indexOf(';', p);
			String fname = (p2 == -1 ? contentDisposition.substring(p + 9) : contentDisposition.substring(p + 9, p2));
			fname = fname.trim();
			if(fname.startsWith("\"") && fname.endsWith("\""))
				return fname.substring(1, fname.length() - 1);
			if(fname.startsWith("'") && fname.endsWith("'"))
				return fname.substring(1, fname.length() - 1);
			return fname;
		}
		catch(Throwable th)
		{
			return null;
		}
	}
	
	protected File doInBackground() throws Exception
	{
		URL url = new URL(m_url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		long contentLength = conn.getContentLength(); //may be -1
		
		setProgress(0);
		
		InputStream is = conn.getInputStream();
		
		String fileName = getNameFromContentDisposition(conn.getHeaderField("Content-Disposition"));
		if(fileName == null)
		{
			int p = m_url.lastIndexOf('/');
			fileName = m_url.substring(p+1);
		}
		// createTempFile puts a unique part between prefix and name, so repeated downloads of the
		// same name get separate files, and the chosen name becomes the suffix.
		String prefix = (m_prefix == null ? "temp" : m_prefix);
		File f = File.createTempFile(prefix, fileName, m_dir);
		
		FileOutputStream out = new FileOutputStream(f);
		byte[] buffer = new byte[16192];
		
        long curLength = 0;
        for(int nRead = 0; 0 <= (nRead = is.read(buffer)); )
        {
            out.write(buffer, 0, nRead);
            curLength += nRead;
            if(contentLength != -1)
            	setProgress((int)(100*curLength/contentLength));
        }

        out.close();
        is.close();
        
        conn.disconnect();
        
        return f;
	}
}
