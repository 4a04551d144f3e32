/*
 * Holds a scan's base filename, its extension and the number of files produced, as returned by
 * ScanTask.
 */
package ep.clients;

public class ScanResult {
	private String m_filename;
	private String m_fileext;
	private int m_num; //number of files

	public ScanResult(String mFilename, String mFileext, int mNum) {
		super();
		m_filename = mFilename;
		m_fileext = mFileext;
		m_num = mNum;
	
	}
	public String getFileext() {
		return m_fileext;
	}
	public void setFileext(String mFileext) {
		m_fileext = mFileext;
	}
	public String getFilename() {
		return m_filename;
	}
	public void setFilename(String mFilename) {
		m_filename = mFilename;
	}
	public int getNum() {
		return m_num;
	}
	public void setNum(int mNum) {
		m_num = mNum;
	}
	
}
