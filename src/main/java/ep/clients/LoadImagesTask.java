/*
 * Loads scanned page images off the event thread with the JAI "stream" operator and reports
 * progress as it goes. In test mode it reads two fixed JPG files from java.io.tmpdir. Otherwise it
 * builds each page's file name by replacing everything after the last underscore in m_filename
 * with the page index, then adding the extension. Zero pages, a name with no underscore, or any
 * Throwable all give a null result.
 */
package ep.clients;

import com.sun.media.jai.codec.SeekableStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

public class LoadImagesTask extends SwingWorker<PlanarImage[], Void> {
	DebugFrame m_debugFrame;

	String m_filename, m_fileext;
	int m_numPages;
	boolean m_isTest;
	
	/**
	 * this returns the value of loaded image files (pages)
	 */
	public LoadImagesTask(DebugFrame debug,boolean isTest,String filename,String fileext,int numPages) {
		m_debugFrame=debug;
		m_isTest=isTest;
		m_filename=filename;
		m_fileext=fileext;
		m_numPages=numPages;
	}



	@Override
	protected PlanarImage[] doInBackground() throws Exception {
		
		setProgress(0);

		try{
			//take test images
			if (m_isTest){
				Properties sp=System.getProperties();
				String tempdir=sp.getProperty("java.io.tmpdir");
				this.m_debugFrame.append("tempdir:"+tempdir);
				
				//this is for test images
				InputStream in1 = new BufferedInputStream(new FileInputStream(tempdir+"/eRadScanTest_0.JPG"),1024);
				// Passing true makes the stream seekable backwards, which JAI needs in order to
				// decode from a plain InputStream.
				SeekableStream s1 = SeekableStream.wrapInputStream(in1,true);
				PlanarImage image1 = JAI.create("stream",s1);

				// Half of the two test images are loaded at this point.
				setProgress(50);


				m_debugFrame.append("image1 created, width:"+image1.getWidth()+" height:"+image1.getHeight());

				InputStream in2 = new BufferedInputStream(new FileInputStream(tempdir+"/eRadScanTest_1.JPG"),1024);
				SeekableStream s2 = SeekableStream.wrapInputStream(in2,true);
				PlanarImage image2 = JAI.create("stream",s2);
				this.m_debugFrame.append("image2 created, width:"+image2.getWidth()+" height:"+image2.getHeight());


				setProgress(100);
				m_debugFrame.append("load images finished");
				return new PlanarImage[] {image1, image2};
			}else{//real use
				int underline;
				if (this.m_numPages==0){
					m_debugFrame.append("NUMBER of PAGES is 0 in loadimages!");
					return null;
				}
				
				List<PlanarImage> imList=new ArrayList<PlanarImage>();
				
				for (int i=0;i<this.m_numPages;i++){
					//page files are named <prefix>_<pageIndex>.<ext>
					underline = this.m_filename.lastIndexOf("_");
					if (underline==-1){
						m_debugFrame.append("EXCEPTION in load images: no _ in filename:"+this.m_filename);
						return null;
					}
					// For "scan_7" with three pages this gives scan_0, scan_1 and scan_2; the
					// reassigned name keeps the same last underscore on the next pass.
					m_filename=this.m_filename.substring(0,underline+1) + i;

					InputStream in = new BufferedInputStream(new FileInputStream(m_filename+"."+this.m_fileext),1024);
					SeekableStream s = SeekableStream.wrapInputStream(in,true);
					PlanarImage image = JAI.create("stream",s);

					// A null image is skipped, so the returned array can be shorter than
					// m_numPages.
					if (image!=null){
						imList.add(image);
					}
					
					// Integer division; with three pages the progress goes 33, 66, 100.
					setProgress(100*(i+1)/m_numPages);
				}
				return imList.toArray(new PlanarImage[0]);
			}
		}catch(Throwable th){
			// Catching Throwable turns even Errors from JAI or file access into a logged null
			// result.
			m_debugFrame.append("EXCEPTION in load images:"+Helper.throwable2String(th));
			return null;
		}
	}
}
