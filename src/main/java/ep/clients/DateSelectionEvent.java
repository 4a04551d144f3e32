package ep.clients;

import java.util.EventObject;

/**
 * Month is 0-based as in Calendar. Day is always a plain day of month, never an encoded
 * neighbour-month value.
 */
public class DateSelectionEvent extends EventObject {
	
	private static final long serialVersionUID = 1L;
	
	private int m_iday;
	private int m_imonth;
	private int m_iyear;

    public int getDay() {
        return m_iday;
    }

    public int getMonth() {
        return m_imonth;
    }

    public int getYear() {
		return m_iyear;
	}

	/**
     * @param    _source           The event source object.
     */
    public DateSelectionEvent(Object _source, int year, int month, int day) {

        super(_source);
        m_iday = day;
        m_imonth = month;
        m_iyear = year;
    }
    
    /**
     * Returns a String describing this DateSelectionEvent.
     *
     * @return a String describing this DateSelectionEvent.
     */
    public String toString() {
    	return super.toString() + " : " + m_iyear + "/" + m_imonth + "/" + m_iday;
    }
}
