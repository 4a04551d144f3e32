/*
 * A panel that shows a message label followed by optional buttons in one centered row, with
 * vertical glue above and below keeping the row in the vertical middle. Each setResult call
 * replaces the previous contents.
 */
package ep.clients;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ResultPanel extends JPanel 
{
	private static final long serialVersionUID = -4045406517479579735L;
	
	JPanel 					m_content;
	
	ResultPanel() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(Box.createVerticalGlue());
		m_content = new JPanel();
        m_content.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));
		m_content.setAlignmentY(0.5f);
        add(m_content);
 		add(Box.createVerticalGlue());
	}
	
	void setResult(
			String text, 
			JButton[] buttons) 
		{
		m_content.removeAll();

		// Copies this panel's colors so the content row blends into the surrounding glue area.
		m_content.setBackground(getBackground());
		m_content.setForeground(getForeground());

		JLabel label = new JLabel(text);
		label.setAlignmentY(0.5f);
		m_content.add(label);
		
		if (buttons != null) 
			{
			for (int idx = 0; idx < buttons.length; idx++) 
				{
				buttons[idx].setAlignmentY(0.5f);
				m_content.add(buttons[idx]);
				}
			}
		
		// Takes the width from this panel and the height from the row's minimum, so the row spans
		// the panel while BoxLayout does not stretch it vertically. If the panel has not been laid
		// out yet, its width is 0.
		Dimension d = m_content.getMinimumSize();
		d.setSize(getWidth(), d.getHeight());
		
		m_content.setPreferredSize(d);
		m_content.setMaximumSize(m_content.getPreferredSize());
		m_content.revalidate();
		repaint();
		}
	
	}
