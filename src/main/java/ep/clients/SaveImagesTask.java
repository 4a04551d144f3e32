/*
 * A background worker that encodes each image as JPEG at the given quality and writes it to its
 * own numbered file. It reports progress as each file is written. It returns the page count on
 * success and 0 when there are no images, the filename has no underscore, or any step throws.
 */
package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

public class SaveImagesTask extends SwingWorker<Integer, Void>{
	DebugFrame m_debugFrame;
	String m_filename;
	String m_fileext;
	int m_numPages;
	PlanarImage[] m_images;
	int m_compression;
	public SaveImagesTask(	
			DebugFrame debug, 
			String filename, 
			String fileext,
			PlanarImage[] images,
			int compression
			){
		m_debugFrame = debug;
		m_filename = filename;
		m_fileext = fileext;
		m_images = images;
		m_numPages = m_images.length;
		m_compression = compression;
		// Clamps the quality percentage to 0 through 100; for example, 150 becomes 100, which is a
		// quality of 1.0.
		if(m_compression < 0)
			m_compression = 0;
		else if(m_compression > 100)
			m_compression = 100;
						
	}

	@Override
	protected Integer doInBackground() throws Exception {
		setProgress(0);
		int ret = 0;
		try{
		    if(m_numPages == 0){
		    	m_debugFrame.append("SaveImages: No images to upload!");
		    	return 0;
		    } // numPages == 0
	    	// filename is <something>_<number>

		    for(int i = 0; i < m_numPages ; i++){
		    	// s-id is left unchanged, but number is now replaced 
		    	int underline = m_filename.lastIndexOf("_");
		    	// m_filename keeps everything up to its last underscore on each rewrite, so later
		    	// iterations find the same underscore.
		    	if(underline == -1){
		    		m_debugFrame.append("SaveImages: no _ in filename:" + m_filename);
		    		return 0;
		    	}
		    	// Replaces the number after the last underscore with the page index, so "scan_7"
		    	// becomes "scan_0", then "scan_1", and so on.
		    	m_filename = m_filename.substring(0,underline+1) + i;
		    	
		    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		    	JPEGEncodeParam jep = new JPEGEncodeParam();
		    	// Converts the percentage to the 0 to 1 range that setQuality takes; for example,
		    	// 75 becomes 0.75.
		    	float compF = m_compression / 100.0f;
		    	m_debugFrame.append("comp float:" + compF);
		    	jep.setQuality(compF);
		    	JAI.create("encode", m_images[i], out, "JPEG", jep  );

			    // Copies the encoded bytes into the file in chunks of 4096 bytes.
			    byte[] data = new byte[4096];
				ByteArrayInputStream in = new ByteArrayInputStream( out.toByteArray());
				File outFile = new File(m_filename + "." + m_fileext);
				FileOutputStream outStream = new FileOutputStream(outFile);
				int count;
				while((count = in.read(data, 0,4096)) != -1){
					outStream.write(data, 0, count);
					}
				outStream.flush();
				outStream.close();
				in.close();

		    	
		    	// For three pages, progress goes to 33, 66 and then 100.
		    	setProgress(100 * (i+1) / m_numPages);
		    } // each file 
		} catch(Exception e){
			m_debugFrame.append("EXCEPTION in SaveImages:" + Helper.throwable2String(e));
			// ret is still 0 here, so a failure reports 0 even when earlier files were already
			// written.
			return ret;
		}
		return m_numPages;
	}


}
