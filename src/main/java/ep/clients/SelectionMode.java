/*
 * Holds a fixed day count, which is read through getDays.
 */
package ep.clients;

class SelectionMode {
	private final int m_days;
	SelectionMode(int days){
		super();
		m_days = days;
	}
	public int getDays() {
		return m_days;
	}
}
