/*
 * A panel titled "Properties" that hosts a PropertyHandler form without an OK button and passes
 * the getters, check and fill straight through to the handler.
 */
package ep.clients;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PropertyPanel extends JPanel{
	private static final long serialVersionUID = -7522989995112212542L;
	boolean m_isOK = false;
	private PropertyHandler m_handler;
	public PropertyPanel( 
			DoctypeData docTypeData,
			String scheduledDate, 
			String scheduledTime,
			boolean isOrder){
		m_handler  = new PropertyHandler(docTypeData, scheduledDate, scheduledTime, isOrder);
		createGUI();
	}
	
	private  void createGUI(){
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Properties"));
		// Passes itself as parent after switching to BorderLayout, which the handler's CENTER and
		// SOUTH placement needs. false and null leave out the OK button, so only Reset appears.
		m_handler.createGUI(this, false, null);
	}
	

	public String getModality(){
		return m_handler.getModality();
	}
	
	public String getHub(){
		return m_handler.getHub();
	}
	
	public String getStudyDate(){
		return m_handler.getStudyDate();
	}
	
	public String getStudyTime(){
		return m_handler.getStudyTime();
	}
	
	/**
	 *  @return false if any of the time fields was invalid
	 */
	boolean check(){ 
		return m_handler.check();
	}
	
	void fill(){
		m_handler.fill();
	}
	
}
