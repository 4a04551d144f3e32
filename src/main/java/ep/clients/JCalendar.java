package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  A Date picker (JCalendar) contains a month chooser and a calendar view for 
 *  graphical picking a date. A date can be chosen by selecting a single day 
 *  in the calendar view.
 *
 *  Also dates can be selected programmatically by
 *  @see JCalendar#setSelectedDate(int, int, int)
 */

public class JCalendar extends JPanel implements ChangeListener {
	private static final long serialVersionUID = 1L;
	
	CalendarView m_calendarView;
	MonthPickerPlain m_monthPicker;
	GregorianCalendar m_calendar;



	/**
	 * Picker and view are built on the same calendar object. The day of month is read before they
	 * are created and applied at the end, so the view opens with that day selected.
	 */
	public JCalendar(GregorianCalendar calendar, Locale locale) {
		super(new BorderLayout(0,5));
		this.m_calendar = calendar;
		this.setLocale(locale);
		int today=calendar.get(Calendar.DAY_OF_MONTH);
		m_monthPicker = new MonthPickerPlain(calendar, locale);
		m_calendarView = new CalendarView(calendar, locale);
		this.m_calendarView.setPicker(m_monthPicker);
		this.add(m_calendarView, BorderLayout.CENTER);
		this.add(m_monthPicker, BorderLayout.NORTH);
		this.m_monthPicker.addMonthPickerStateListener(m_calendarView);
		this.m_monthPicker.addMonthPickerStateListener(this);

		this.setBackground(new Color(204,204,204));
		this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		this.setSelectedDay(today);
	}
	
	/**
	 * Returns early when year, month and day all equal the view's current selection. Month uses
	 * the same numbering that getMonth() returns.
	 */
	public void setSelectedDate(int year, int month, int date){
		//daten sind gleich lohnt sich nicht
		if (this.m_calendarView.getSelectedDay() == date &&
			this.m_calendarView.getSelectedMonth() == month &&
			this.m_calendarView.getSelectedYear() == year) {
			return;
		}
		
		// The picker is moved to the target month first, so the view shows that month when the day
		// is selected.
		this.m_monthPicker.setDisplayMonth(year, month);
		this.m_calendarView.setSelectedDate(year,month,date);
	}
	
	/**
	 * Re-applies the selected day number to the month and year now shown by the picker. After
	 * paging to another month, this moves the selection there.
	 */
	public void select(){
		int today=this.m_calendarView.getSelectedDay();		
		setSelectedDay(today);
	}
	
	
	void setSelectedDay(int date){
		// Year and month come from the picker, not from the view's current selection.
		this.m_calendarView.setSelectedDate(
			this.m_monthPicker.getYear(),
			this.m_monthPicker.getMonth(),
			date
		);
	}


	/**
	* Adds <code>listener</code> as listener to date selection events.
	* @param listener the <code>DateSelectionListener</code> to add to the CalendarView
	*/

	public void addDateSelectionListener(DateSelectionListener listener) {
		// Listeners are kept in the view's list, so selection events are fired by the view.
		this.m_calendarView.m_listenerList.add(DateSelectionListener.class, listener);
	}

	/**
	* Removes <code>listener</code>.
	* @param listener the <code>DateSelectionListener</code> to remove
	*/
	public void removeDateSelectionListener(DateSelectionListener listener) {
		this.m_calendarView.m_listenerList.remove(DateSelectionListener.class, listener);
	}

	/**
	 * Registered on the picker in the constructor but does nothing.
	 */
	public void stateChanged(ChangeEvent e) {
	}
	
	public int getYear(){
		return this.m_calendarView.getSelectedYear();
	}
	
	public int getMonth(){
		return this.m_calendarView.getSelectedMonth();
	}
	
	public int getDay(){
		return this.m_calendarView.getSelectedDay();
	}

	/**
	 * Shows a modal dialog for picking a date.
	 * @param year
	 * @param month
	 * @param day
	 * @return {year,month,day,millis}; year stays 0 if no date was selected
	 */
	public static long[] selectDate(Component relative,int year,int month,int day){
		// A final array lets the anonymous listener hand values back. If the dialog is closed
		// without picking, all four entries stay 0.
		final long[] result=new long[4];
		
		final JDialog dialog=new JDialog();
				
		final JCalendar calendar=new JCalendar(new GregorianCalendar(),java.util.Locale.getDefault());
		
		calendar.setSelectedDate(year,month,day);

		calendar.addDateSelectionListener(new DateSelectionListener(){
			public void dateSelected(DateSelectionEvent e){
				result[0]=e.getYear();
				result[1]=e.getMonth();
				result[2]=e.getDay();
				// The millis are read from the calendar shared with the view at the moment the
				// event arrives.
				result[3]=calendar.m_calendar.getTimeInMillis();
				// Hiding the modal dialog makes setVisible(true) below return.
				dialog.setVisible(false);
				// Removes itself so later selections on this calendar write nothing more into
				// result.
				calendar.removeDateSelectionListener(this);
			}
		});

		dialog.getContentPane().add(calendar);
		dialog.pack();
		dialog.setLocationRelativeTo(relative);
		dialog.setModal(true);
		// Blocks here until the dialog is hidden or closed.
		dialog.setVisible(true);
		dialog.dispose();
		
		return result;
	}
	
}
