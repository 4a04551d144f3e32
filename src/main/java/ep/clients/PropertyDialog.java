/*
 * A modal "Edit Properties" dialog whose form a PropertyHandler builds inside a padded panel.
 * Pressing OK runs the handler's check; on success the dialog records OK, has the handler fill its
 * values and hides. The getters then read those values from the handler.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PropertyDialog extends JDialog
{
	private static final long serialVersionUID = -7522989995112212542L;
	boolean m_isOK;
    private PropertyHandler m_handler;
			
	public PropertyDialog(DoctypeData docTypeData, String scheduledDate,
		String scheduledTime, boolean isOrder)
	{
		m_isOK = false;
		m_handler = new PropertyHandler(docTypeData, scheduledDate, scheduledTime, isOrder);
		
		createGUI();
	}
	
	private void createGUI()
	{
        setBackground(new Color(204, 204, 204));
        setFont(new Font("Tahoma", Font.BOLD, 11));
        // Application modal, so setVisible(true) blocks the caller until the dialog is hidden, and
        // isOK then tells whether OK succeeded.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        
        JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());
    	panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(panel);
        setTitle("Edit Properties");
               
        ActionListener okListener = new ActionListener()
        {
        	public void actionPerformed(ActionEvent ae)
        	{
        		// A failed check leaves the dialog open and m_isOK false.
        		if (m_handler.check())
        		{
        		  m_isOK = true;
                  m_handler.fill();
        		  setVisible(false);
        		}
        	}
        };
        
        // create form
        m_handler.createGUI(panel, true, okListener);
	}
	
	public boolean isOK()
	{
		return m_isOK;
	}
	
	public String getModality()
	{
		return m_handler.getModality();
	}
	
	public String getHub()
	{
		return m_handler.getHub();
	}
	
	public String getStudyDate()
	{
		return m_handler.getStudyDate();
	}
	
	public String getStudyTime()
	{
		return m_handler.getStudyTime();
	}
	
	 /**
     *  Set the background
     */
    public void setBackground(Color c)
    {
    	// Only direct children of the content pane receive the colour, and components nested
    	// inside them keep their own. When createGUI calls this the panel has not yet been added,
    	// so the call reaches no children at that point. setFont below works the same way.
    	int count = getContentPane().getComponentCount();
    	
    	for(int i = 0; i < count; i++)
    	{
    		getContentPane().getComponent(i).setBackground(c);	
    	}  	
    	
    	super.setBackground(c);
    }
    
    /**
     *  Set Font
     */
    public void setFont(Font f)
    {
    	int count = getContentPane().getComponentCount();
    	
    	for(int i = 0; i < count; i++)
    	{
    		getContentPane().getComponent(i).setFont(f);
    	}
    	
    	super.setFont(f);
    }
	
}
