package ep.clients;

import javax.swing.SwingWorker;

/**
 * implements a task that waits for a specified interval of time
 * 
 */
public class WaitTask extends SwingWorker<String, Void> 
{
	long m_millis;

	public WaitTask (long millis)
	{
		m_millis = millis;
	}

	/**
	 * Always returns null; cancelling with interruption ends the sleep early with an exception.
	 */
	@Override
	protected String doInBackground() throws Exception 
	{
		Thread.sleep(m_millis);
		return null;
	}

}
