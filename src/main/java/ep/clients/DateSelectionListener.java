package ep.clients;

import java.util.EventListener;

/**
 * Listens to the dates picked in a CalendarView.
 */
public interface DateSelectionListener extends EventListener {

	/**
	 * Called for each date picked in the calendar view; the event holds the pick.
	 */
	public void dateSelected(DateSelectionEvent e);
}
