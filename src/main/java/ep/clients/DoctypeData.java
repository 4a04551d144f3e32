/*
 * Holds the settings of one document type: its name and behavior, and for modality, hub and study
 * date the editable setting and default as read from the database, plus the user's chosen modality
 * and hub. The arrays of selectable modalities and hubs are fixed at construction, and everything
 * else is filled in afterwards through setters. The current modality and hub fall back to their
 * defaults until a choice is set.
 */
package ep.clients;

public class DoctypeData
{
	private String	m_name;
	private String	m_behavior = null;	//original behavior from db
	private String	m_modalityEditable = null; //original editable information from db
	private String	m_modalityDefault = null; //original default modality from db
	private String	m_modalityCurrent = null; //possibly modified by user
	private String  m_studyDateEditable = null;
	private String  m_studyDateDefault = null;
	/**
	 * Study date keeps no current value here, only its editable setting, its default and this
	 * descriptor of its fields.
	 */
	private PropertyHandler.StudyDateFieldsDescriptor m_studyDateFieldsDesc = null;
	private String	m_hubEditable = null; //original editable information from db
	private String	m_hubDefault = null; //original default hub from db
	private String	m_hubCurrent = null; //possibly modified by user
	private boolean	m_anyEditable = false; //any of the fields editable?
	/**
	 * Fixed at construction and handed out as the same array by getModalities, so a caller's
	 * changes to its elements are seen here.
	 */
	private final String [] m_modalities;
	private final String [] m_hubs;
	
	public DoctypeData(String name, String[] mods, String[] hubs)
	{
		m_name = name;
		m_modalities = mods;
		m_hubs = hubs;
	}


	public String getName() {
		return m_name;
	}


	public void setName(String mName) {
		m_name = mName;
	}


	public String getBehavior() {
		return m_behavior;
	}


	public void setBehavior(String mBehavior) {
		m_behavior = mBehavior;
	}


	public String getModalityEditable() {
		return m_modalityEditable;
	}


	public void setModalityEditable(String mModalityEditable) {
		m_modalityEditable = mModalityEditable;
	}


	public String getModalityDefault() {
		return m_modalityDefault;
	}
	
	/**
	 * Returns the user's choice if one was set and otherwise the database default, so setting the
	 * current value back to null restores the default.
	 */
	public String getModalityCurrent()
	{
		return m_modalityCurrent == null ? m_modalityDefault : m_modalityCurrent;
	}


	public String [] getModalities() {
		return m_modalities;
	}


	public void setModalityDefault(String mModalityDefault) {
		m_modalityDefault = mModalityDefault;
	}


	public void setModalityCurrent(String modalityCurrent) {
		m_modalityCurrent = modalityCurrent;
	}


	public String getHubEditable() {
		return m_hubEditable;
	}


	public void setHubEditable(String mHubEditable) {
		m_hubEditable = mHubEditable;
	}


	public String getHubDefault() {
		return m_hubDefault;
	}
	
	/**
	 * Uses the same fallback as modality: a null current hub yields the default hub.
	 */
	public String getHubCurrent()
	{
		return m_hubCurrent == null ? m_hubDefault : m_hubCurrent;
	}


	public String [] getHubs() {
		return m_hubs;
	}


	public void setHubDefault(String mHubDefault) {
		m_hubDefault = mHubDefault;
	}


	public void setHubCurrent(String HubCurrent) {
		m_hubCurrent = HubCurrent;
	}


	public String getStudyDateEditable() {
		return m_studyDateEditable;
	}


	public void setStudyDateEditable(String mStudyDateEditable) {
		m_studyDateEditable = mStudyDateEditable;
	}


	public String getStudyDateDefault() {
		return m_studyDateDefault;
	}


	public void setStudyDateDefault(String mStudyDateDefault) {
		m_studyDateDefault = mStudyDateDefault;
	}


	public PropertyHandler.StudyDateFieldsDescriptor getStudyDateFieldsDescriptor() {
		return m_studyDateFieldsDesc;
	}


	public void setStudyDateFieldsDescriptor(
			PropertyHandler.StudyDateFieldsDescriptor studyDateFieldsDesc) {
		m_studyDateFieldsDesc = studyDateFieldsDesc;
	}


	public boolean isAnyEditable() {
		return m_anyEditable;
	}


	public void setAnyEditable(boolean mAnyEditable) {
		m_anyEditable = mAnyEditable;
	}


}
