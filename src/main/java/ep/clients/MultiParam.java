/*
 * One part of a multipart/form-data body, holding either a text value or a file named by its path.
 * The part can be streamed by writeTo, copied into a preallocated array by getBytes, or measured
 * by getLength. MultipartRequest sizes its array with getLength before calling getBytes, so the
 * two must yield the same byte count. A file path that does not exist yields an empty part in all
 * three.
 */
package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * helper class for POST parammeters, represent string or file
 */
class MultiParam 
{
	static final String CRLF = "\r\n";
	
	/**
	 * ctor
	 */
	MultiParam(String name, String value, int type)
	{
	  m_paramName = name;
		m_paramValue = value;
	  m_paramType  = type;
	}
	
	public static long copyBytes(byte[] src, long srclength, byte[] dst, long dstoffset)
		throws IOException
	{
		// Null arrays, a count larger than the source and a copy that would run past the
		// destination each throw an IOException.
		if ((src == null) || (dst == null) || 
		  (srclength > src.length))
		{
		  throw new IOException();
		}
		
		if (dstoffset + srclength > dst.length)
		{
			throw new IOException();
		}

		long offset = dstoffset;
		
		for (int i = 0; i < srclength; i++)
		{
			// Returns the offset after the last byte written. Copying 3 bytes at offset 5 returns
			// 8, which the caller passes as the next start.
			dst[(int)(offset++)] = src[i];
		}
	
		return offset;
	}
	
	public static long copyBytes(byte[] src, byte[] dst, long dstoffset)
	  throws IOException
	{
		return copyBytes(src, src.length, dst, dstoffset);
	}

	
	/**
	 * write itself to stream
	 */
	void writeTo(OutputStream stream)
		throws IOException
	{
	  // Headers are written as UTF-8, a blank line separates them from the content, and the
	  // content ends with CRLF.
	  if (m_paramType == MultipartRequest.MP_FILE_PARAM)
	  {
	   File paramFile = new File(m_paramValue);
	  
	   if (paramFile.exists())
	   {
	     stream.write("Content-Disposition: form-data; name=\"".
	       getBytes("UTF8"));
	     stream.write(m_paramName.getBytes("UTF8"));
	     stream.write("\"; filename=\"".getBytes("UTF8"));
	     stream.write(paramFile.getName().getBytes("UTF8"));
	     stream.write("\"\r\n\r\n".getBytes("UTF8"));
	     
	   	FileInputStream fis = new FileInputStream(paramFile);
	   	byte[] buff = new byte[8192];
	   	int nRead = 0;
	   	
	   	// read returns -1 at end of file, which ends the loop. The file is copied in 8 KB chunks
	   	// and never held whole in memory.
	   	while(0 <= (nRead = fis.read(buff)))
	   	{
	   		stream.write(buff, 0, nRead);
	   	}
	   	
	   	fis.close();
	   	stream.write(CRLF.getBytes("UTF8"));
	  }
	  }
	  else
	 	{
	     stream.write("Content-Disposition: form-data; name=\"".
	        getBytes("UTF8"));
	     stream.write(m_paramName.getBytes("UTF8"));
	     stream.write("\"\r\n\r\n".getBytes("UTF8"));
	     stream.write(m_paramValue.getBytes("UTF8"));
	     stream.write(CRLF.getBytes("UTF8"));
	   }
  }
	
	/**
	 * get current state as a byte array
	 */
	long getBytes(byte[] buffer, long offset)
		throws IOException
	{
	   long currOffset = offset;
	  	
		if (m_paramType == MultipartRequest.MP_FILE_PARAM)
	   {
	      File paramFile = new File(m_paramValue);
	  
	      if (paramFile.exists())
	      {
	    	 String str = "Content-Disposition: form-data; name=\"" + m_paramName + "\";";
	  
	         str += " filename=\"" + paramFile.getName() + "\"" + CRLF;
	   	   str += CRLF;
	   	   
	   	 	currOffset = copyBytes(str.getBytes("UTF8"), buffer, currOffset);
	   	 	
	   	 	FileInputStream fis = new FileInputStream(paramFile);
	   	 	byte[] buff = new byte[2048];
	   	 	int nRead = 0;
	   		  	
	   		// Only the nRead bytes actually read are copied, and a chunk that would overflow the
	   		// buffer throws from copyBytes.
	   		while(0 <= (nRead = fis.read(buff)))
	   		{
	   			currOffset = copyBytes(buff, nRead, buffer, currOffset);
	   		}
	   		
	   		fis.close();
	   		currOffset = copyBytes(CRLF.getBytes("UTF8"), buffer, currOffset);
	   	}
	  	}
	  	else
	  	{
	  		String str = "Content-Disposition: form-data; name=\"" + 
	  			m_paramName + "\"" + CRLF;
	  		
			str += CRLF + m_paramValue + CRLF;
	   		currOffset = copyBytes(str.getBytes("UTF8"), buffer, currOffset);
	  	}
	   
	  	return currOffset; 
	}
	
	/**
	 * get current length
	 */
	long getLength()
		throws IOException
	{
	  	long l = 0;
	  	
	  	if (m_paramType == MultipartRequest.MP_FILE_PARAM)
  	    {
   	    	File paramFile = new File(m_paramValue);
   	  
   	    	if (paramFile.exists())
   	    	{
   	      		long len = paramFile.length();
   	  
   	    	l += ("Content-Disposition: form-data; name=\"" + m_paramName + "\"; filename=\"").
   	        	getBytes("UTF-8").length;
	   	 	
		   	l += paramFile.getName().getBytes("UTF-8").length;	       
			// ASCII-only pieces are counted with length(), while the name and filename are counted
			// as UTF-8 bytes to match getBytes. File content is counted with File.length(), so a
			// file that changes between measuring and copying makes the counts disagree.
			l += "\"\r\n".length();
		
		   	// blank line, file content and trailing crlf
		   	l += (CRLF.length() + len + CRLF.length());
		  	}
	    }
	    else
	 	{
	    	l += "Content-Disposition: form-data; name=\"".length();
	 	    l += m_paramName.getBytes("UTF-8").length;
	     	l += "\"\r\n".length();
	     
			l += CRLF.length() + 
				m_paramValue.getBytes("UTF-8").length + 
				CRLF.length();	   
	   
	   	}
		
		return l;
	}
	
	
	String m_paramName;
	String m_paramValue;
	
	int m_paramType;
}
