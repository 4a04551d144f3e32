/*
 * Checks the date field and its calendar. One test shows the field in a frame, opens the calendar
 * with "...", presses a day cell and compares the field's stored and shown dates with Helper's
 * formats. The other builds a JCalendar on March 2024 and reads its day grid with a Sunday week
 * start, then a Monday one.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The date picker of the Properties panel and dialog. */
class JCalendarFieldTest {

    @AfterEach
    void close() throws Exception {
        // An anonymous subclass, since AppletTestSupport is abstract and closeWindows is an
        // instance method; no server is started for this class.
        new AppletTestSupport() { }.closeWindows();
    }

    @Test
    void aClickedDaySetsTheField() throws Exception {
        JCalendarField field = new JCalendarField();
        AppletTestSupport.onEdt(() -> {
            JFrame frame = new JFrame();
            frame.add(field);
            frame.pack();
            frame.setVisible(true);
        });
        AppletTestSupport.click(AppletTestSupport.await(JButton.class, "..."));
        CalendarView view = AppletTestSupport.await(CalendarView.class, null);
        // Cell sizes are zero until the view has been painted, and the click position below needs
        // them.
        AppletTestSupport.await("painted", () -> view.m_icwidth > 0);
        int row = 2, column = 3;
        int day = view.m_days[row][column];
        // Aims at the cell centre after a 3-pixel offset. For example, with a cell width of 30 and
        // column 3, x is 3 + 90 + 15 = 108; y also skips the header height m_ihheight.
        int x = 3 + column * view.m_icwidth + view.m_icwidth / 2;
        int y = 3 + view.m_ihheight + row * view.m_icheight + view.m_icheight / 2;
        // Only a press is sent; the test expects the view to act on it.
        AppletTestSupport.mouse(view, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);

        // Polled until the stored date ends with Helper.fillToLength2(day), showing the press has
        // been handled.
        AppletTestSupport.await("date set", () -> field.getInternalDate().endsWith(Helper.fillToLength2(day)));
        AppletTestSupport.onEdt(() -> { // after the whole click, as the text is set after the date
            assertEquals(Helper.formatDate(view.getSelectedYear(), view.getSelectedMonth(), day), field.getInternalDate());
            assertEquals(Helper.formatHumanReadableDate(view.getSelectedYear(), view.getSelectedMonth(), day), field.getText());
        });
    }

    @Test
    void marchOfALeapYearIsMeasuredAndNumberedBeforeAndAfterItsWeekStarts() throws Exception {
        AppletTestSupport.onEdt(() -> {
            JCalendar calendar = new JCalendar(new GregorianCalendar(), Locale.US);
            calendar.getPreferredSize();
            calendar.setSelectedDate(2024, Calendar.MARCH, 15);
            CalendarView view = calendar.m_calendarView;
            // Friday 1 March: the week starts on Sunday 25 February, Thursday is the 29th
            assertEquals(-29 - view.m_imagicMonth, view.m_days[0][4]);
            assertEquals(1, view.m_days[0][5]);
            // With a German calendar the week starts on Monday, so the Friday 1 March is expected
            // to move one column left, to column 4.
            view.changeCalendar(new GregorianCalendar(Locale.GERMANY), Locale.GERMANY);
            assertEquals(1, view.m_days[0][4]);
        });
    }
}
