/*
 * Shows one labelled value as a read-only line: a left-aligned label beside a borderless,
 * non-editable text field, so the value reads like plain text but can still be selected. The panel
 * takes its minimum and preferred sizes from its two children.
 */
package ep.clients;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DemographicsTextPanel extends JPanel
{
	private static final long serialVersionUID = 5828306194968666444L;
	private JLabel m_label;
	private JTextField m_field;
	
	DemographicsTextPanel(String label, String text)
	{
		setLayout(new FlowLayout(FlowLayout.LEFT));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		
		m_label = new JLabel(label);
		m_label.setHorizontalAlignment(SwingConstants.LEFT);
		add(m_label);
		
		m_field = new JTextField(text);
		m_field.setHorizontalAlignment(SwingConstants.LEFT);
		m_field.setEditable(false);
		m_field.setBorder(null);
		add(m_field);
	}
	
	public Dimension getMinimumSize()
	{
		// Width is the two children side by side and height is the taller one; e.g. a label 40
		// wide and 16 high beside a field 100 wide and 20 high gives 140 by 20.
		Dimension	d = new Dimension(0,0);
		
		d.width	= m_label.getMinimumSize().width + m_field.getMinimumSize().width;
		d.height = Math.max(m_label.getMinimumSize().height, m_field.getMinimumSize().height);	
		
		return d;
	}
	
	public Dimension getPreferredSize()
	{
		Dimension	d = new Dimension(0,0);
		
		d.width	= m_label.getPreferredSize().width + m_field.getPreferredSize().width;
		d.height = Math.max(m_label.getPreferredSize().height, m_field.getPreferredSize().height);	
		
		return d;
	}
}
