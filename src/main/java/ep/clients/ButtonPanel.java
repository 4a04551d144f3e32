package ep.clients;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows one button in the middle of the applet.
 */
class ButtonPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	ButtonPanel(JButton button) {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		// the applet's own colour shows around the button
		setOpaque(false);
		add(Box.createVerticalGlue());
		add(button);
		add(Box.createVerticalGlue());
	}
}
