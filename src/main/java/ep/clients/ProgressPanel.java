/*
 * A two-row panel with a text label above a progress bar that shows its value as text; callers
 * update both after construction.
 */
package ep.clients;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

class ProgressPanel extends JPanel
{
	private static final long serialVersionUID = 1965261668999038802L;

	ProgressPanel(String label, int min, int max)
	{
		setLayout(new GridLayout(2, 0));
		
		// create label
		m_label = new JLabel(label, SwingConstants.LEFT);
		m_label.setHorizontalAlignment(SwingConstants.LEFT);
		m_label.setVerticalAlignment(SwingConstants.CENTER);
		
		// create pb
		m_progressBar = new JProgressBar(min, max);
		// Starts at 0 even when min is higher, and JProgressBar clamps the value into its range.
		m_progressBar.setValue(0);
		m_progressBar.setStringPainted(true);	
			
		add(m_label);
		add(m_progressBar);
	}
	
	void setLabel(String label, Color foreColor)
	{
		m_label.setText(label);
		m_label.setBackground(getBackground());
		
		if (foreColor != null)
		{
			m_label.setForeground(foreColor);
		}
		else
		{
			// A null colour resets the label to the panel's own foreground.
			m_label.setForeground(getForeground());
		}
	}	
	
	void setLabel(String label)
	{
		setLabel(label, null);
	}
	
	void setProgress(int progress)
	{
		m_progressBar.setValue(progress);	
	}
	
	JLabel       m_label;
	JProgressBar m_progressBar;
}
