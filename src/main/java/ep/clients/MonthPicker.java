package ep.clients;

/**
 * The month chooser of the calendar: the month shown and its change.
 */
public interface MonthPicker {

	public int getMonth();

	public int getYear();

	public void setDisplayMonth(int year, int month);

	/**
	 * Moves the shown month by the given count; getMonth and getYear then report the month now
	 * shown.
	 */
	public void roll(int monthes);
}
