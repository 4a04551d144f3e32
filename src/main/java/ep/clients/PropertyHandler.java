/*
 * Builds a Swing form for editing a document type's modality, study date and time, and target hub,
 * then writes the user's choices back into the DoctypeData it was given. Each section is built
 * only when its editable flag is "yes". createGUI must run before resetToDefault, check, fill,
 * getStudyDate or getStudyTime, because those use the combo boxes and text fields it creates.
 * Choosing a study-date option calls setDateTimeSelected, which fills the date and time fields
 * from the clock, from the scheduled values, or with blanks. check validates the time fields, and
 * fill stores the selections, including a StudyDateFieldsDescriptor that a later createGUI
 * restores.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PropertyHandler {


	/**
	 * Keys passed to LocalizedHandler.getSimpleMessage to get the labels shown in the study-date
	 * combo box.
	 */
	public static final String STUDYDATE_EMPTY = "SCANNER_APPLET_STUDYDATE_EMPTY";
	public static final String STUDYDATE_CURRENT = "SCANNER_APPLET_STUDYDATE_CURRENT";
	public static final String STUDYDATE_SCHEDULED = "SCANNER_APPLET_STUDYDATE_SCHEDULED";
	public static final String STUDYDATE_SCHEDULED_ORDER = "SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER";
	/**
	 * Untranslated labels; resetToDefault matches getStudyDateDefault against these, and
	 * setDateTimeSelected also accepts STUDYDATE_SCHEDULED_COMMON as the scheduled option.
	 */
	public static final String STUDYDATE_EMPTY_ORIGINAL = "Empty";
	public static final String STUDYDATE_CURRENT_ORIGINAL = "Current Date";
	public static final String STUDYDATE_SCHEDULED_COMMON = "Scheduled Procedure Date/Study Date";
	
	/**
	 * Shared by all instances and filled lazily by the first constructor. Entry 1 is rewritten by
	 * every createGUI according to its order flag. Indices follow OPTIONSORIGINAL: 0 empty, 1
	 * scheduled, 2 current.
	 */
	public static String[] OPTIONS = null;
	/**
	 * Kept in the same order as OPTIONS, so an index found here selects the matching localized
	 * entry in the combo box.
	 */
	public static String[] OPTIONSORIGINAL = {
			STUDYDATE_EMPTY_ORIGINAL,
			STUDYDATE_SCHEDULED_COMMON,
			STUDYDATE_CURRENT_ORIGINAL
	};

	/**
	 * The order here must match OPTIONSORIGINAL, because resetToDefault and the stored descriptor
	 * work with indices rather than labels.
	 */
	public static void fillOptions(){
		OPTIONS = new String[]{
				LocalizedHandler.getSimpleMessage(STUDYDATE_EMPTY),
				LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED),
				LocalizedHandler.getSimpleMessage(STUDYDATE_CURRENT)
		};
	}
	private DoctypeData m_docTypedata = null;
	private		JComboBox	m_modalityBox = null;
	
	private JCalendarField m_calendarField = null;
	private String	m_modalityDefault = null;
	private String	m_modalityCurrent = null;
	
	/**
	 * Passed to JCalendarField.setValue when the scheduled option is chosen; an empty string
	 * clears the calendar instead.
	 */
	private String m_scheduledDate = "";
	/**
	 * Read as HHMMSS by setDateTimeSelected, so "143005" gives hour 14, minute 30 and second 05.
	 */
	private String m_scheduledTime = "";
	
	JComboBox m_studyDateBox = null;
	
	private JTextField m_hourField = null;
	private JTextField m_minField = null;
	private JTextField m_secField = null;
	
	private		JComboBox	m_hubBox = null;
	private String	m_hubDefault = null;
	private String	m_hubCurrent = null;
	
	/**
	 * Selects which localized label is used for the scheduled option.
	 */
	private boolean m_isOrder = false;

	JButton 		m_okButton = new JButton("OK");
	JButton 		m_resetButton = new JButton("Reset");
	
	public PropertyHandler(DoctypeData docTypeData, 
			String scheduledDate, 
			String scheduledTime,
			boolean isOrder){
		// Fills OPTIONS only while it is still null, so the labels are fetched once and then
		// reused by later instances.
		if(OPTIONS == null){
			fillOptions();
		}
		m_docTypedata = docTypeData;
		m_scheduledDate = scheduledDate;
		m_scheduledTime = scheduledTime;
		m_isOrder = isOrder;
		
	}


	/**
	 * parent needs a BorderLayout, since the form goes in CENTER and the buttons go in SOUTH.
	 * okNeeded adds an OK button, wired to okListener when it is not null. The Reset button is
	 * always added.
	 */
	public  void createGUI(JPanel parent, boolean okNeeded, ActionListener okListener){
		JPanel	mainPanel = new JPanel();
		JPanel	controlPanel = new JPanel();
		parent.add(mainPanel, BorderLayout.CENTER);
		parent.add(controlPanel, BorderLayout.SOUTH);
	// main panel
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		// modality
		if("yes".equals(m_docTypedata.getModalityEditable())){
			m_modalityDefault = m_docTypedata.getModalityDefault();
			m_modalityCurrent = m_docTypedata.getModalityCurrent();
			
			JPanel modPanel = new JPanel();
			modPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			mainPanel.add(modPanel);
			modPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			modPanel.add(new JLabel("Modality:"));
			String[] modalities = 	m_docTypedata.getModalities();
			m_modalityBox = new JComboBox(modalities);
			// Falls back to the first entry when the current modality is not in the list. For
			// example, modalities {"CT","MR"} with current "MR" selects index 1.
			int defind = 0;
			for(int i = 0; i < modalities.length; i++){
				if(modalities[i].equals(m_modalityCurrent)){
					defind = i; break;
				}
			} // iterate over all modalities
			m_modalityBox.setSelectedIndex(defind);
			modPanel.add(m_modalityBox);
		} // modality is editable
		//Study Date
		if("yes".equals(m_docTypedata.getStudyDateEditable())){
			JPanel datePanel = new JPanel();
			datePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			datePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			mainPanel.add(datePanel);
			datePanel.add(new JLabel("Study Date:"));
			if(m_isOrder){
				// This writes to the shared array before the combo box is built from it.
				OPTIONS[1] = LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED_ORDER);
			} else {
				OPTIONS[1] = LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED);
			}
			m_studyDateBox = new JComboBox(OPTIONS);
			// The listener fills the date and time fields on every selection change, so those
			// fields must exist before any index is selected.
			m_studyDateBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					setDateTimeSelected(m_studyDateBox.getSelectedItem().toString());
				}
			});
			datePanel.add(m_studyDateBox);
			// second line
			JPanel datePanel2 = new JPanel();
			datePanel2.setLayout(new FlowLayout(FlowLayout.LEFT));
			datePanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
			mainPanel.add(datePanel2);
			datePanel2.add(new JLabel("   "));
			// Created before the stored state or the defaults are applied below, because both
			// write into these fields.
			m_calendarField = new JCalendarField();
			datePanel2.add(m_calendarField);
			datePanel2.add(new JLabel("  "));
			m_hourField = new JTextField(2);
			datePanel2.add(m_hourField);
			datePanel2.add(new JLabel(":"));
			m_minField = new JTextField(2);
			datePanel2.add(m_minField);
			datePanel2.add(new JLabel(":"));
			m_secField = new JTextField(2);
			datePanel2.add(m_secField);
			// Non-null when an earlier fill saved a snapshot. The index is set first and the
			// stored date and time are applied afterwards, so they override whatever the selection
			// listener filled in.
			StudyDateFieldsDescriptor sdfd = m_docTypedata.getStudyDateFieldsDescriptor();
			if(sdfd != null){
				m_studyDateBox.setSelectedIndex(sdfd.m_dtType);
				m_calendarField.setValue(sdfd.m_dtDate);
				m_hourField.setText(sdfd.m_dtHour);
				m_minField.setText(sdfd.m_dtMin);
				m_secField.setText(sdfd.m_dtSec);
			} else { // no stored study date state - use the defaults
				// Resets only the study date; modality and hub were already set to their current
				// values above.
				resetToDefault(true,false, false);
			}
		}
		// HUB 
		if("yes".equals(m_docTypedata.getHubEditable())){
			String[] hubs = 	m_docTypedata.getHubs();
			if(hubs != null){
				m_hubDefault = m_docTypedata.getHubDefault();
				m_hubCurrent = m_docTypedata.getHubCurrent();
				JPanel hubPanel = new JPanel();
				hubPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
				mainPanel.add(hubPanel);
				hubPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				hubPanel.add(new JLabel("Target HUB:"));
				m_hubBox = new JComboBox(hubs);
				// Falls back to the first hub when the current hub is missing from the list.
				int defind = 0;
				for(int i = 0; i < hubs.length; i++){
					if(hubs[i].equals(m_hubCurrent)){
						defind = i; break;
					}
				} // iterate over hubs
				m_hubBox.setSelectedIndex(defind);
				hubPanel.add(m_hubBox);
			} else 
				Scanner.m_debugFrame.append("PROBLEM: hubs is NULL in PropertyDialog");
		} // hub is editable

		// Control Panel Bottom
		if(okNeeded){
			controlPanel.add(m_okButton);
			if(okListener != null)
				m_okButton.addActionListener(okListener);
		}
		controlPanel.add(m_resetButton);
		m_resetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){ 
				resetToDefault(true, true, true);
			}
		});
		
	}
	
	/* Reset to default depending on editable/noneditable*/
	public void resetToDefault(boolean resetDT, boolean resetModality, boolean resetHub){
		// Matches the untranslated default against OPTIONSORIGINAL and uses the index to pick the
		// localized entry. For example, a default of "Current Date" selects index 2.
		if(resetDT && "yes".equals(m_docTypedata.getStudyDateEditable())){
			int defind = 0;
			for(int i = 0; i < OPTIONSORIGINAL.length; i++){
				if(OPTIONSORIGINAL[i].equals(m_docTypedata.getStudyDateDefault())){
					defind = i; break;
				}
			} // iterate over study date options
			m_studyDateBox.setSelectedIndex(defind);
			setDateTimeSelected(m_docTypedata.getStudyDateDefault());
		}
		// Restores m_modalityDefault, which was captured in createGUI rather than re-read from the
		// data.
		if(resetModality && "yes".equals(m_docTypedata.getModalityEditable())){
			String[] modalities = 	m_docTypedata.getModalities();
			int defind = 0;
			for(int i = 0; i < modalities.length; i++){
				if(modalities[i].equals(m_modalityDefault)){
					defind = i; break;
				}
			} // iterate over all modalities
			m_modalityBox.setSelectedIndex(defind);
		} // modality is editable
		if(resetHub && "yes".equals(m_docTypedata.getHubEditable())){
			String[] hubs = 	m_docTypedata.getHubs();
			if(hubs != null){
				int defind = 0;
				for(int i = 0; i < hubs.length; i++){
					if(hubs[i].equals(m_hubDefault)){
						defind = i; break;
					}
				} // iterate over hubs
				m_hubBox.setSelectedIndex(defind);
			}
		} // hub is editable
		
	}
	/** Validates the hour/min/sec fields, clearing invalid ones.
	 *  returns false if any of them was invalid
	 */
	boolean check(){ 
		// When there is no data or the study date is not editable, the fields were never built and
		// the check passes.
		if(m_docTypedata != null && "yes".equals(m_docTypedata.getStudyDateEditable())){
			boolean ret = true;
			String hour = m_hourField.getText();
			// A blank field is accepted as unset. A value such as "24" or "ab" clears the field
			// and makes the result false, but the remaining fields are still checked, so every
			// invalid field is cleared in one pass.
			if(hour == null) {
				ret = false;
			} else if(!"".equals(hour)){
				try{
					int val = Integer.parseInt(hour);
					if(val < 0 || val > 23){
						m_hourField.setText("");
						ret = false;
					}
				}
				catch(Exception e){
					m_hourField.setText("");
					ret = false;
				}
			}
			// min
			String min = m_minField.getText();
			if(min == null) {
				ret = false;
			} else if(!"".equals(min)){
				try{
					int val = Integer.parseInt(min);
					if(val < 0 || val > 59){
						m_minField.setText("");
						ret = false;
					}
				}
				catch(Exception e){
					m_minField.setText("");
					ret = false;
				}
			}
			// sec
			String sec = m_secField.getText();
			if(sec == null) {
				ret = false;
			} else if(!"".equals(sec)){
				try{
					int val = Integer.parseInt(sec);
					if(val < 0 || val > 59){
						m_secField.setText("");
						ret = false;
					}
				}
				catch(Exception e){
					m_secField.setText("");
					ret = false;
				}
			}
			return ret;
		}
		return true;
		}


	/**
	 * Each section is copied only when it is editable, because only then does its combo box exist.
	 * This also updates m_modalityCurrent and m_hubCurrent, so getModality and getHub return the
	 * final choices.
	 */
	void fill(){
		if(m_docTypedata != null){
			if("yes".equals(m_docTypedata.getModalityEditable())){
				m_modalityCurrent = (String) m_modalityBox.getSelectedItem();
				m_docTypedata.setModalityCurrent(m_modalityCurrent);
				Scanner.m_debugFrame.append("Final modality is:" + m_modalityCurrent);
			}
			if("yes".equals(m_docTypedata.getHubEditable())){
				m_hubCurrent = (String) m_hubBox.getSelectedItem();
				m_docTypedata.setHubCurrent(m_hubCurrent);
				Scanner.m_debugFrame.append("Final hub is:" + m_hubCurrent);
			}
			if("yes".equals(m_docTypedata.getStudyDateEditable())){
				m_docTypedata.setStudyDateFieldsDescriptor(
					new StudyDateFieldsDescriptor(
						m_studyDateBox.getSelectedIndex(),
						m_calendarField.getInternalDate(), 
						m_hourField.getText(), 
						m_minField.getText(), 
						m_secField.getText()));
			}
		} // docTypData != null
	}

	
	/**
	 * An immutable snapshot of the study-date inputs. m_dtType is the combo index, in OPTIONS
	 * order, and is fed back through setSelectedIndex when the form is rebuilt.
	 */
	class StudyDateFieldsDescriptor{ 
		public final int m_dtType;
		public final String m_dtDate;
		public final String m_dtHour;
		public final String m_dtMin;
		public final String m_dtSec;
		StudyDateFieldsDescriptor(int type, String date, String hour, String min, String sec){
			m_dtType = type;
			m_dtDate = date;
			m_dtHour = hour;
			m_dtMin = min;
			m_dtSec = sec;
		}
	   
	}

	public String getModality(){
		return m_modalityCurrent;
	}
	
	public String getHub(){
		return m_hubCurrent;
	}
	
	/**
	 * Needs the study-date section to have been built by createGUI.
	 */
	public String getStudyDate(){
		return m_calendarField.getInternalDate();
	}
	
	/**
	 * Joins the three parts after Helper.fillToLength2 and returns an empty string only when all
	 * three are blank, so a partly filled time is still joined.
	 */
	public String getStudyTime(){
		String hour = m_hourField.getText();
		String min = m_minField.getText();
		String sec = m_secField.getText();
		if(hour == null || min == null || sec == null){
			return "";
		}
		if("".equals(hour) && "".equals(min) && "".equals(sec)) {
			return "";
		}
		return Helper.fillToLength2(hour) + Helper.fillToLength2(min) + Helper.fillToLength2(sec); 
		
	}
	
	/**
	 * Compares the label against the localized texts and the untranslated scheduled label. Any
	 * other text, including the empty option, clears the date and all three time fields.
	 */
	void setDateTimeSelected(String selected){
		if(selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_CURRENT))){
			// Calendar.MONTH is zero-based and is passed to setValue unchanged.
			GregorianCalendar now = new GregorianCalendar();
			m_calendarField.setValue(
					now.get(Calendar.YEAR), 
					now.get(Calendar.MONTH), 
					now.get(Calendar.DATE));
			m_hourField.setText(Helper.fillToLength2(now.get(Calendar.HOUR_OF_DAY)));
			m_minField.setText(Helper.fillToLength2(now.get(Calendar.MINUTE)));
			m_secField.setText(Helper.fillToLength2(now.get(Calendar.SECOND)));
			
		} else if(selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED)) 
				|| selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED_ORDER)) 
				|| selected.equals(STUDYDATE_SCHEDULED_COMMON)){
			if("".equals(m_scheduledDate))
					m_calendarField.setEmpty();
			else
				m_calendarField.setValue(m_scheduledDate);
			if("".equals(m_scheduledTime)){
				m_hourField.setText("");
				m_minField.setText("");
				m_secField.setText("");
			} else {
				// A time shorter than six characters throws partway through. The exception is
				// logged, and fields set before the failure keep their new values: "1430" sets
				// hour 14 and minute 30 but leaves the seconds field unchanged.
				try{ 
					m_hourField.setText(m_scheduledTime.substring(0, 2));
					m_minField.setText(m_scheduledTime.substring(2, 4));
					m_secField.setText(m_scheduledTime.substring(4, 6));
				}
				catch(Exception e){
					Scanner.m_debugFrame.append("EXCEPTION in setting hour/min/sec, time is:" + m_scheduledTime + " eception:" + Helper.throwable2String(e));
				}
			}
		} else { // Empty
			m_calendarField.setEmpty();
			m_hourField.setText("");
			m_minField.setText("");
			m_secField.setText("");
		}
		
	
	}
	
}
