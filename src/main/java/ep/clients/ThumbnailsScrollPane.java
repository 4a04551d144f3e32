/*
 * Scroll pane sized from the wrapped view's preferred and minimum sizes, with the horizontal
 * scroll bar's height added so the bar does not cover the view.
 */
package ep.clients;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

public class ThumbnailsScrollPane extends JScrollPane 
{
	private Component m_panel;
	private static final long serialVersionUID = -1074846281178761663L;

	public ThumbnailsScrollPane(java.awt.Component view)
	{
		super(view);
		m_panel = view;
		setBorder(null);
	}

	public Dimension getPreferredSize() 
	{
		if (m_panel == null)
			return new Dimension(0,0);
		Dimension size = m_panel.getPreferredSize();
		if (getHorizontalScrollBar() != null) {
			// This is the bar's current laid-out height, so before the first layout it adds 0.
			int sy = getHorizontalScrollBar().getHeight();
			size.height += sy;
		}
		return size;
	}

	public Dimension getMinimumSize() {
		if (m_panel == null)
			return new Dimension(0,0);
		Dimension size = m_panel.getMinimumSize();
		if (getHorizontalScrollBar() != null) {
			int sy = getHorizontalScrollBar().getHeight();
			size.height += sy;
		}
		return size;
	}
}
