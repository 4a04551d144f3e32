package ep.clients;

import javax.swing.event.ChangeEvent;

/**
 * Simple subclass of Change event that stores
 * the yearmonth value
 *
 */
public class MonthChangeEvent extends ChangeEvent {
	private static final long serialVersionUID = 1L;
	private int m_imonth;
	private int m_iyear;

	/**
	 * Constructs a MonthChangeEvent
	 * @param source the object on which the event occurred
	 * @param year Year shown on the calendar
	 * @param month Number of the month shown on the calendar
	 */
	public MonthChangeEvent(Object source, int year, int month) {
		// Year and month are stored as given, with no range check. The month numbering is the
		// creator's.
		super(source);
		m_imonth = month;
		m_iyear = year;
	}

	/**
	 * Gets the displayed month
	 *
	 * @return      Value of the displayed month
	 */

	public int getMonth() {
		return m_imonth;
	}

	public int getYear() {
		return m_iyear;
	}

}
