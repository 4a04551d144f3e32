package ep.clients;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 *
 *  Help class for Mime Multipart request
 */
public class MultipartRequest 
{
	// Multipart param type
	public static final int MP_STRING_PARAM = 0;
	public static final int MP_FILE_PARAM   = 1;
	
	private static final String CRLF = "\r\n";
		
	/**
	 * The first five digits of the millisecond time, then 20 random chars, then the remaining
	 * digits. A 13-digit time gives 33 chars. Random chars come from 0-9, a-x and A-T.
	 */
	private static String generateBoundary()
	{
		Random rnd = new Random();
		
		//string representation of current time in milliseconds
		String time = String.valueOf(System.currentTimeMillis());
		
		//first 5 symbols of the time
		String strBoundary = time.substring(0, 5);
		
		for (int i = 0; i < 20; i++)		
		{
			int ch = rnd.nextInt(54);
			
			/*
			 * creates "random" boundary string
			 */
			if (ch < 10)
			{
				strBoundary += (char) ('0' + ch); 
			}
			else if (ch < 34)
			{
				strBoundary += (char) ('a' + ch - 10);
			}
			else
			{
				strBoundary += (char) ('A' + ch - 34);
			}		
		}
		
		//for remaining symbols
		strBoundary += time.substring(5);
		
		return strBoundary;
	}
	
	
	
	
	
	public MultipartRequest()
	{
		m_boundary = generateBoundary();
	}
	
	/**
	 * Used for both the content type and the body. It must not occur inside any part's data.
	 */
	public void setBoundary(String boundary)
	{
		m_boundary = boundary;
	}
		
	public void addParam(String name, String value, int type)
	{
	  	MultiParam mp = new MultiParam(name, value, type);
	  				
	  	m_params.add(mp);
	}
	
	
	/**
	 * Every part with the same name and type gets the new value. The same name with a different
	 * type counts as a separate part.
	 */
	public void addOrReplaceParam(String name, String value, int type)
	{
	  	//boolean value, showing if we already have the paramater in m_params
	  	boolean found = false;
	  	
	  	//get the number of parameters
	  	int mapSize = m_params.size();
	  	
	  	for(int i=0; i < mapSize; i++)
	  	{
	  	  //get the ith "parameter"
	  	  MultiParam mp = m_params.get(i);

	  	  //if both parameters are with the same name and type
	  	  if(
	  	          //parameter name is the same
		      name.equals(mp.m_paramName) &&
		      
	              //parameter type is the same
	  	      type == mp.m_paramType
	  	  )
	  	  {
	  	    mp.m_paramValue =  value;
	  	    found = true;
	  	  }
	  	}
	  	
	  	//if we didn't found such a "parameter"
	  	if(found == false)
	  	{	  	  
	          //create new MultiParam with given name, value and type
	          MultiParam mp = new MultiParam(name, value, type);
	          
	  	  //add the new MultiParam 
	  	  m_params.add(mp);
	  	}
	}
	
	/**
	 * The header must be sent with a body built with this same boundary; changing it in between
	 * breaks the pairing.
	 */
	public String getContentType()
	{
		return "multipart/form-data; boundary=" + m_boundary;
	}

	/**
	 * Each part is preceded by "--boundary" CRLF. The body ends with "--boundary--" CRLF.
	 */
	public void writeMultipartBodyTo(OutputStream stream)
		throws IOException
	{

		String delimiter = "--" + m_boundary + CRLF;
		String closeDelimiter = "--" + m_boundary + "--" + CRLF;

		byte[] byteDelim = delimiter.getBytes("UTF8");
	
		for(int i = 0; i < m_params.size(); i++)
		{
			MultiParam mp = m_params.get(i);
		  	
			stream.write(byteDelim);
			mp.writeTo(stream);
		}
	
		stream.write(closeDelimiter.getBytes("UTF8"));
	}

	/**
	 * Delimiter lengths are counted in chars, which equals bytes only for an ASCII boundary. The
	 * generated boundary is always ASCII.
	 */
	public int getBodyLength()
		throws IOException
	{
		String delimiter = "--" + m_boundary + CRLF;
		String closeDelimiter = "--" + m_boundary + "--" + CRLF;

		int delimLength = delimiter.length();
		int length = 0;
		
		for (int i = 0; i < m_params.size(); i++)
		{
			MultiParam mp = m_params.get(i);
			
			length += delimLength;
			length += mp.getLength();
		}
	
		length += closeDelimiter.length();	
		return length;
	}
	
	public byte[] getMultipartBody()
		throws IOException
	{
		String delimiter = "--" + m_boundary + CRLF;
		String closeDelimiter = "--" + m_boundary + "--" + CRLF;

		// The array is sized exactly. Any part producing more bytes than getLength counted makes
		// copyBytes throw.
		int length = getBodyLength();
		
		byte[] postData = new byte[length];
	 
		byte[] byteDelim = delimiter.getBytes("UTF8");
		
		long currPos = 0;
		for (int i = 0; i < m_params.size(); i++)
		{
			MultiParam mp = m_params.get(i);
			
			currPos = MultiParam.copyBytes(byteDelim, postData, currPos);
			currPos = mp.getBytes(postData, currPos); 
		}
	
		// The returned offset is not needed; the closing delimiter fills the array to its end.
		MultiParam.copyBytes(closeDelimiter.getBytes("UTF8"), postData, currPos);
		
		return postData;
	}
	
	Vector<MultiParam> m_params = new Vector<MultiParam>();
	String     m_boundary;
}
