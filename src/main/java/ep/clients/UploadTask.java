/*
 * Uploads one local file to a server URL as a multipart POST on a SwingWorker background thread
 * and returns the path the server reports back. doInBackground builds the body from the file
 * parameter, the paired name/value lists and any Properties parameters. It sends the body with the
 * caller's headers plus a Content-Type and follows up to ten 3xx redirects itself. Progress goes
 * 0, 10, 90, 100 through SwingWorker's progress property, and any failure is logged and yields
 * null.
 */
package ep.clients;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingWorker;

public class UploadTask extends SwingWorker<String, Void> {

	String m_url;
	String m_fileName;
	DebugFrame m_debug;
	Properties m_uploadParams;
	/**
	 * Parallel lists paired by index; they stay null unless the list constructor is used, and then
	 * no pairs are added to the body.
	 */
	List<String> m_paramNames = null;
	List<String> m_paramValues = null;
	String m_fileParamName;

	Properties m_httpHeaders;

	public UploadTask(String url, String fileName,
			DebugFrame debug, String fileParamName,
			Properties httpHeaders)
	{
		m_url = url; // The server url for uploading
		m_fileName = fileName; // The temp filename with full path
		m_debug = debug; 
		m_fileParamName = fileParamName; // file parameter name in multiparts
		m_uploadParams = null;
		m_httpHeaders = httpHeaders;
	}
	
	public UploadTask(String url, String fileName,
			DebugFrame debug, String fileParamName,
			List<String> paramNames, List<String> paramValues,
			Properties httpHeaders)
	{
		m_url = url; // The server url for uploading
		m_fileName = fileName; // The temp filename with full path
		m_debug = debug; 
		m_fileParamName = fileParamName; // file parameter name in multiparts
		m_uploadParams = null;
		m_paramNames = paramNames;
		m_paramValues = paramValues;
		m_httpHeaders = httpHeaders;
	}

	public UploadTask(String url, String fileName,
			DebugFrame debug, String fileParamName,
			Properties uploadParams, Properties httpHeaders)
	{
		m_url = url; // The server url for uploading
		m_fileName = fileName; // The temp filename with full path
		m_debug = debug; 
		m_fileParamName = fileParamName; // file parameter name in multiparts
		m_uploadParams = uploadParams; // other parameters to be put into multipart body
		m_httpHeaders = httpHeaders;
	}
	
	// create URL connection with the given http headers
	private static URLConnection getConnection(URL url, Properties requestHeaders)
	throws IOException {

		// The cast means only http or https URLs work here; every name from propertyNames,
		// defaults included, is set as a request header.
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();

		if (requestHeaders != null) {
			Enumeration<?> e = requestHeaders.propertyNames();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				String value = requestHeaders.getProperty(name);
				conn.setRequestProperty(name, value);
			}
		}

		return conn;
	}

	@Override
	protected String doInBackground() throws Exception 
	{			
		String response = "";

		setProgress(0);

		MultipartRequest mp = new MultipartRequest();	
		// add the file first

		mp.addParam(m_fileParamName, m_fileName, MultipartRequest.MP_FILE_PARAM);
		if ( (m_paramNames != null) && (m_paramValues != null) ) {
		    // Pairs are taken by index up to the shorter list, so 3 names and 2 values give 2
		    // fields; a pair with a null name or value is skipped.
		    for (int i = 0; i < Math.min(m_paramNames.size(),m_paramValues.size()); i++) {
			String name = m_paramNames.get(i);
			String value = m_paramValues.get(i);
			if (name != null && value != null) {
			mp.addParam(name, value, MultipartRequest.MP_STRING_PARAM);
			m_debug.append("multi param added, name:" + name + " ,value:" + value);
		    }
		    }
		  }
		mp.addParam(m_fileParamName, m_fileName, MultipartRequest.MP_STRING_PARAM);

		// add the additional parameters
		if (m_uploadParams != null)
		{
			// Properties keys come in hashtable order, so these fields follow no fixed order.
			Enumeration<?> params = m_uploadParams.keys();
			while (params.hasMoreElements())
			{
				String param = (String) params.nextElement();
				String value = m_uploadParams.getProperty(param);
				mp.addParam(param, value, MultipartRequest.MP_STRING_PARAM);
				m_debug.append("param added:" + param + " value:" + value);
			}
		}

		setProgress(10);

		URL url = new URL(m_url);

		// Initiate a http connection with all our http headers
		HttpURLConnection conn = null;
		int nRedirects = 0;
		try {
			// A fresh Properties holds the headers so that adding Content-Type does not change the
			// caller's m_httpHeaders.
			Properties reqHeaders = new Properties();

			// add all the specified headers to the request properties
			reqHeaders.putAll(m_httpHeaders);
			reqHeaders.setProperty("Content-Type", mp.getContentType());

			// Each pass re-sends the whole body to the current URL; after the tenth redirect
			// nRedirects is 10 and the ProtocolException below ends the upload with null.
			while (nRedirects < 10) {
				// open a connection with the request headers
				conn = (HttpURLConnection) getConnection(url, reqHeaders);

				int nResponseCode = 0;
				String location = null;
				try
				{
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);

					// set the request body to exactly the size of the multipart body
					m_debug.append("MP LENGTH:" + mp.getBodyLength()); 
					m_debug.append("Default charset: " + Charset.defaultCharset().displayName());
					m_debug.append("getLength(" + m_fileName + "):          " + m_fileName.length());
					m_debug.append("getLength(" + m_fileName + ", ? ):      " + m_fileName.getBytes().length);
					m_debug.append("getLength(" + m_fileName + ", UTF-8 ):  " + m_fileName.getBytes("UTF-8").length);
					m_debug.append("MP LENGTH:" + mp.getBodyLength()); 
					// Fixed-length streaming sends the body without buffering it, so exactly
					// getBodyLength() bytes must be written, and the connection cannot replay the
					// body on a redirect.
					conn.setFixedLengthStreamingMode(mp.getBodyLength());

					OutputStream os = conn.getOutputStream();

					mp.writeMultipartBodyTo(os);
					os.close();
					
					m_debug.append("Before 90");
					setProgress(90);
					m_debug.append("After 90");
					
					nResponseCode = conn.getResponseCode();
					location = conn.getHeaderField("Location");
					m_debug.append("Response code:" + nResponseCode);

				}
				catch (HttpRetryException hrEx) {
					// HttpRetryException is thrown when the post request
					// can't be resent to the redirected URL.
					m_debug.append("Uploading exception:" + Helper.throwable2String(hrEx));
					// Because the body cannot be replayed, a redirect surfaces here; its code and
					// Location are taken from the exception and handled by the loop like a normal
					// response.
					nResponseCode = hrEx.responseCode();
					location = hrEx.getLocation();
					m_debug.append("Response code:" + nResponseCode + " location:" + location);
				}

				// Integer division picks out any 3xx code, e.g. 302 / 100 == 3; an absolute
				// Location replaces the URL, while a relative one such as /up resolves against the
				// current URL.
				if (nResponseCode / 100 == 3 && location != null)
				{
					conn.disconnect();
					if (location.startsWith("http://")
							|| location.startsWith("https://"))
						url = new URL(location);
					else
						url = new URL(url, location);

					++nRedirects;
					m_debug.append("redirect:" + nRedirects);
				}
				else {
					break;
				}
			}

			if (nRedirects >= 10) {
				throw new ProtocolException("Server redirected too many "
						+ "times (" + nRedirects + ")");
			}

			// A non-200 code is only logged; for codes of 400 and above getInputStream throws, and
			// the catch turns that into a null result.
			if (conn.getResponseCode() != 200) {
				m_debug.append("HTTP request returned " + conn.getResponseCode()
						+ " response code for " + url);
			}


			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int nReadBytes = 0;
			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			m_debug.append("Response start");
			// The whole buffer is decoded again after every chunk, so response always holds the
			// full body read so far.
			while ((nReadBytes = inStream.read(buffer)) > 0)
			{
				responseBytes.write(buffer, 0, nReadBytes);
				response = responseBytes.toString("UTF8");
				m_debug.append("Response:" + response);
			}

			inStream.close();
			m_debug.append("Response end");

			setProgress(100);
			// release http connection
			conn.disconnect();
		}
		catch (Throwable th) {
			if (conn != null) {
				// close the http connection so the socket is released
				conn.disconnect();
			}		
			
			m_debug.append("Bu - An exception has been caught while requesting " + url + ": " + 
					Helper.throwable2String(th));
			System.err.println("An exception has been caught while requesting " + url + ": " +
					Helper.throwable2String(th));
			
			return null;
		}

		// response starts as an empty string, so it is never null here; "FILE:/tmp/a.zip\n" trims
		// to /tmp/a.zip, while an empty body or any other text yields null.
		if (response != null)
		{
			response = response.trim();
			if (response.startsWith("FILE:"))
				response = response.substring(5);
			else
				response = null;
		}

		return response;
	}
}
