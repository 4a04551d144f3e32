package ep.clients;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Month grid with eight rows of equal height: the weekday header, six week rows, and a bottom line
 * showing today's date. Cells of the neighbouring months are shown greyed and can be clicked.
 */
public class CalendarView extends JComponent implements ChangeListener {
	
	private static final long serialVersionUID = 1L;
    public final static SelectionMode ONE_DAY = new SelectionMode(1);
    public final static SelectionMode WEEK_5 = new SelectionMode(5);
    public final static SelectionMode WEEK_7 = new SelectionMode(7);

    /** Default font for calendar headers */ 
    private final static Font DEFAULTHEADERFONT = new Font("Arial", Font.BOLD, 12);
    /** Default font for calendar dates */ 
    private final static Font DEFAULTDATESFONT = new Font("Arial", Font.BOLD, 12);
    /** Default font for current date */ 
    private final static Font DEFAULTTODAYFONT = new Font("Arial", Font.BOLD, 12);
    /** Default color for current date */ 
    private final static Color DEFAULTTODAYCOLOR = Color.RED;

    private final static Color DEFAULTOVERDAYBACKGROUNDCOLOR = new Color(0xcc, 0xcc, 0xcc, 102);
    
    /**
     * Default background color for the selected week.
     */ 
    private final static Color DEFAULTSELECTEDWEEKBACKGROUNDCOLOR = new Color(0xae, 0xca, 0xff, 102);
    private final static Color DEFAULTSELECTEDDAYBACKGROUNDCOLOR = new Color(0x90, 0xac, 0xf8);
    private final static Color DEFAULTSELECTEDDAYBORDERCOLOR = new Color(0x78, 0x96, 0xdc);
    
    /**
     * Indexed by 0-based month. February is 28 here, and resetCalendar adds the leap day.
     */
    private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Short weekday names, starting with Sunday.
     */
    private final String[] m_localeWeekdays = new String[7];
    
    //today's date
    int m_itodayDay;
    /**
     * Months are 0-based (0 is January), as in Calendar.MONTH, because they index DAYS_IN_MONTH
     * directly.
     */
    int m_itodayMonth;
    int m_itodayYear;
    
    //the currently displayed month
    int m_idisplayMonth; 
    int m_idisplayYear; 
    
    //selected day
    int m_iselectedDay; 
    int m_iselectedMonth;
    int m_iselectedYear; 
    
    //mouse is over the day
    int m_ioverDay; 
    
    /**
     * Offset that marks days of the neighbouring months in m_days. It is 32 because real days run
     * from 1 to 31. A previous-month day d is stored as -(d+32), so 30 becomes -62. A next-month
     * day d is stored as d+32, so 3 becomes 35.
     */
    int m_imagicMonth = 32; 
    
    SelectionMode m_selectionMode;

    
    /** Container for day values */
    int m_days[][] = { 
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0}
        };
    
    protected EventListenerList m_listenerList = new EventListenerList();

    /**
     * Font for calendar headers; DEFAULTHEADERFONT is used while null
     *
     * @see #getDefaultHeaderFont
     * @see #getHeaderFont
     * @see #setHeaderFont
     */
    private Font m_headerFont;

    /**
     * Font for calendar dates; DEFAULTDATESFONT is used while null
     *
     * @see #getDefaultDatesFont
     * @see #getDatesFont
     * @see #setDatesFont
     */
    private Font m_datesFont;

    /**
     * Font for current date; DEFAULTTODAYFONT is used while null
     *
     * @see #getDefaultTodayFont
     * @see #getTodayFont
     * @see #setTodayFont
     */
    private Font m_todayFont;

    private FontMetrics m_headerFM;
    private FontMetrics m_datesFM;
    private FontMetrics m_todayFM;
    
	private GregorianCalendar m_calendar;
    
    /**
     * Minimum height of this component, cached for performance.
     */
    private int m_iminHeight;
    private int m_iminWidth;
    private Dimension m_minDimension;
    private Dimension m_prefDimension;
    
    MonthPicker m_picker;

    private final Insets m_insets = new Insets(3, 3, 3, 3);
    
    /**
     * Set on every paint from the component size. getCell and getRow use the values from the last
     * paint.
     */
    int m_icwidth, m_icheight, m_ihheight;
    
    void setSelectionMode(SelectionMode sm) {
    	m_selectionMode = sm;
    	repaint();
    }

    void setPicker(MonthPicker picker) {
    	m_picker = picker;
    }
    
    void changeCalendar(GregorianCalendar c, Locale l) {
    	m_calendar = c;
    	this.setLocale(l);
    	// the days of the shown month move to the new calendar's first weekday
    	m_calendar.set(m_idisplayYear, m_idisplayMonth, 1);
    	resetCalendar();
    	repaint();
    }
    
    /**
     * Refills the header names on every locale change. fillWeekdays writes the same names for any
     * locale, with index 0 for Sunday, which is what the header rotation in paintComponent relies
     * on.
     */
    public void setLocale(Locale locale) {
    	super.setLocale(locale);
    	fillWeekdays(locale);
    }

    private void fillWeekdays(Locale locale) {
    	m_localeWeekdays[0] = "Sun";
    	m_localeWeekdays[1] = "Mon";
    	m_localeWeekdays[2] = "Tue";
    	m_localeWeekdays[3] = "Wed";
    	m_localeWeekdays[4] = "Thu";
    	m_localeWeekdays[5] = "Fri";
    	m_localeWeekdays[6] = "Sat";
    }

    public CalendarView(GregorianCalendar calendar )  {
    	this(calendar, Locale.getDefault());
    }
    	
    public CalendarView(GregorianCalendar calendar , Locale locale )  {
    	super();
        setBorder(BorderFactory.createLineBorder(Color.black));
        
        this.m_calendar  = calendar ;
        m_itodayDay = m_calendar.get(Calendar.DAY_OF_MONTH);
        m_itodayMonth = m_calendar.get(Calendar.MONTH);
        m_itodayYear = m_calendar.get(Calendar.YEAR);
        m_iselectedDay = m_itodayDay;
        m_iselectedMonth = m_itodayMonth;
        m_iselectedYear = m_itodayYear;
        
        m_selectionMode = CalendarView.ONE_DAY;
        
        //Initialize cached values to invalid/unknown
        m_iminHeight = -1;
        m_iminWidth = -1;
        
        fillWeekdays(locale);
        resetCalendar(m_itodayYear, m_itodayMonth);
        
    	addMouseListener(new MouseAdapter() {

    		public void mousePressed(MouseEvent e) {
    			// Row 6 is the today line below the six week rows. Clicking it shows and selects
    			// today. Encoded neighbour-month cells go to setSelectedDate, which rolls the
    			// picker, so m_picker must be set before such clicks.
    			int c = getCell(e.getX()), r = getRow(e.getY());
    			if (r >= 0 && r < m_days.length && c>=0 && c < m_days[0].length) {
    				if (m_days[r][c] != 0) {
    					setSelectedDate(m_idisplayYear, m_idisplayMonth, m_days[r][c]);
    				}
    			}
    			if (r == 6) {
    				m_picker.setDisplayMonth(m_itodayYear, m_itodayMonth);
					setSelectedDate(m_itodayYear, m_itodayMonth, m_itodayDay);
    			}
    		}
    		
			@Override
			public void mouseExited(MouseEvent e) {
				// No cell holds -1, so nothing is drawn as hovered.
				m_ioverDay = -1;
				repaint();
			}
    	});   
    	
    	addMouseMotionListener(new MouseMotionAdapter() {
    		
    		public void mouseMoved(MouseEvent e) {
    			int c = getCell(e.getX()), r = getRow(e.getY());
    			// The hover value is the raw cell value, encoded or not, so only the exact cell
    			// under the mouse matches in isMouseOverDay.
    			m_ioverDay = -1;
    			Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    			if (r >= 0 && r < m_days.length && c>=0 && c < m_days[0].length) {
    				if (m_days[r][c] != 0) {
    					m_ioverDay = m_days[r][c];
						cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    				}
    			}
    			if (r == 6) {
					cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    			}
    			CalendarView.this.setCursor(cursor);
    			repaint();
    		}
    	});   
    }
    
    /**
     * Returns the cell column for this point's x coordinate.
     *
     * @param x
     * @return int | returns -1 for no cell
     */
    int getCell(int x) {
        // Returns a column from 0 to 6. For example, with a cell width of 30, x=100 gives 97/30 =
        // 3.
        x -= m_insets.left;
        if (x >= 0) {
            int c = x / m_icwidth;
            if (c >= 0 && c < m_days[0].length) 
            	return c;
        }
        return -1;
    }

    /**
     * Returns the cell row for this point's y coordinate.
     *
     * @param y
     * @return int | returns -1 for no cell
     */
    int getRow(int y) {
        // Skips the top inset and the header row. Results run from 0 to 6, where 6 is the today
        // line, so m_days.length+1 values are accepted.
        y = y - m_insets.top - m_ihheight;
        if (y >= 0) {
            int r = y / m_icheight;
            if (r >= 0 && r < (m_days.length+1)) 
            	return r;
        }
        return -1;
    }

    /**
     * Returns the minimum size of this component, cached after the first call.
     *
     * @return Dimension
     */
    public Dimension getMinimumSize() {
        if ((m_iminWidth == -1) || (m_iminHeight == -1) || (m_minDimension == null)) {
            Insets insets = getInsets();
            FontMetrics fm = getFontMetrics(getFont());
            m_iminWidth = ((fm.stringWidth("www.") + 2) * 7) + (insets.left + insets.right);
            m_iminHeight = ((fm.getAscent() + 2) * 8) + (insets.top + insets.bottom);
            m_minDimension = new Dimension(m_iminWidth, m_iminHeight);
        }
        return m_minDimension;
    }

    /**
     * Returns the preferred size of this component, cached after the first call.
     *
     * @see javax.swing.JComponent#getPreferredSize()
	 * @return Dimension
     */
    public Dimension getPreferredSize() {
        // Shares m_iminWidth and m_iminHeight with getMinimumSize and overwrites them using
        // ascent+4 rows. The null check on m_prefDimension still forces one computation of its
        // own.
        if ((m_iminWidth == -1) || (m_iminHeight == -1) || (m_prefDimension == null)) {
            Insets insets = getInsets();
            FontMetrics fm = getFontMetrics(getFont());
            m_iminWidth = ((fm.stringWidth("www.") + 2) * 7) + (insets.left + insets.right);
            m_iminHeight = ((fm.getAscent() + 4) * 8) + (insets.top + insets.bottom);
            
            m_prefDimension = new Dimension(m_iminWidth + 12, m_iminHeight + 12);
        }
        return m_prefDimension;
    }

    /**
     * Draws the calendar.
     * 
     * Value meaning in m_days[][] 
     * 0 					none
     * 1->31				actual month day
     * -1*(1->31)-magicMonth previous month day
     * 1->31+magicMonth 	next month day
     * 
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(Graphics g) {
        // The whole area is filled white below, so the component can report itself opaque.
        if (! isOpaque()) {
            setOpaque(true);
        }
        
        //Cast a Graphics to a Graphics2D for better fonts and colors.
        Graphics2D g2d = (Graphics2D) g;
        Font hf = getHeaderFont();
        Font df = getDatesFont();
        Font tf = getTodayFont();
        m_headerFM = g2d.getFontMetrics(hf);
        m_datesFM = g2d.getFontMetrics(df);
        m_todayFM = g2d.getFontMetrics(tf);
        int width = getWidth();
        int height = getHeight();

        RenderingHints rh = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHints(rh);
        
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, width, height);

        //Calc cell width and height.
        m_icwidth = (width - m_insets.left - m_insets.right) / 7;
        m_icheight = (height - m_insets.top - m_insets.bottom) / 8;
        m_ihheight = m_icheight;

        
        //Draw blue bar at top
        {
            g2d.setColor(DEFAULTSELECTEDDAYBACKGROUNDCOLOR);
            // The bar covers the top inset and the header row.
            g2d.fillRect(0, 0, width-1, m_insets.top+m_icheight-1);
        }

        
        //Draw the calendar headers 
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setColor(Color.BLACK);
        g2d.setFont(hf);
        int firstDayOfWeek = m_calendar.getFirstDayOfWeek();
        for (int i = 0; i < m_localeWeekdays.length; i++) {
            // Rotates the names so column 0 is the calendar's first weekday. Calendar constants
            // run from 1 (Sunday) to 7. With Monday (2), column 0 gets index 1 and column 6 gets
            // 7%7 = 0, which is Sunday.
            int index = (i + firstDayOfWeek - 1) % 7;
            g2d.drawString(m_localeWeekdays[index], m_insets.left + m_icwidth * i + (m_icwidth - m_headerFM.stringWidth(m_localeWeekdays[index])) / 2,
                m_insets.top + m_headerFM.getAscent());
        }

        //Draw the calendar dates
        g2d.setColor(Color.BLACK);
        g2d.setFont(df);
        String ds;
        boolean selectedWeek = false;

        for (int i = 0; i < m_days.length; i++) {
        	selectedWeek = false;
        	for (int j = 0; j < m_days[i].length; j++) {
    			// Values from 1 to 31 belong to the displayed month. Everything else is an encoded
    			// neighbour-month day.
    			if (m_days[i][j] > 0 && m_days[i][j]<m_imagicMonth) {
            		int dayValue = m_days[i][j];
            		ds = String.valueOf(dayValue); 
            		int stringWidth = m_todayFM.stringWidth(ds);
                	if (isSelected(m_days[i][j])) {
                		selectedWeek = true;
                		g2d.setColor(DEFAULTSELECTEDDAYBACKGROUNDCOLOR);
            			// Row i is drawn at i+1 to leave room for the header row.
            			g.fillRect(m_insets.left + m_icwidth * j, m_insets.top + m_icheight * (i + 1), m_icwidth, m_icheight);
                		g2d.setColor(DEFAULTSELECTEDDAYBORDERCOLOR);
            			g.drawRect(m_insets.left + m_icwidth * j, m_insets.top + m_icheight * (i + 1), m_icwidth-1, m_icheight-1);
                		g2d.setColor(Color.BLACK);
            		}
        	        if (isToday(dayValue)) {
                		g2d.setColor(DEFAULTTODAYCOLOR);
                		g2d.setFont(tf);
            			g2d.drawString(ds, m_insets.left + m_icwidth * j + (m_icwidth - stringWidth) / 2,
                                m_insets.top + m_icheight * (i + 1) + m_todayFM.getAscent() + (m_icheight - m_todayFM.getHeight()) / 2);
        	        	g2d.setColor(Color.BLACK);
        	        	g2d.setFont(df);
        	        } else {
                		g2d.setColor(Color.BLACK);
            			g2d.drawString(ds, m_insets.left + m_icwidth * j + (m_icwidth - stringWidth) / 2,
                                m_insets.top + m_icheight * (i + 1) + m_datesFM.getAscent() + (m_icheight - m_datesFM.getHeight()) / 2);
        	        }
    			} else {
    				// Decodes the neighbour-month day: -62 gives 30 and 35 gives 3.
    				int dayValue = m_days[i][j]<0 ? -1*m_days[i][j]-m_imagicMonth : m_days[i][j]-m_imagicMonth;
            		ds = String.valueOf(dayValue); 
            		g2d.setColor(Color.LIGHT_GRAY);
        			g2d.drawString(ds, m_insets.left + m_icwidth * j + (m_icwidth - m_todayFM.stringWidth(ds)) / 2,
                            m_insets.top + m_icheight * (i + 1)  + m_datesFM.getAscent() + (m_icheight - m_datesFM.getHeight()) / 2);
    			}
        	    // Drawn last in the cell, so the translucent grey lies over the number and any
        	    // selection fill.
        	    if (isMouseOverDay(m_days[i][j])) {
            		g2d.setColor(DEFAULTOVERDAYBACKGROUNDCOLOR);
        			g.fillRect(m_insets.left + m_icwidth * j, m_insets.top + m_icheight * (i + 1), m_icwidth, m_icheight);
            		g2d.setColor(Color.BLACK);
        			g.drawRect(m_insets.left + m_icwidth * j, m_insets.top + m_icheight * (i + 1), m_icwidth-1, m_icheight-1);
        	    }
    		}
        	// The band is drawn after the whole row, in translucent colour, over the cells.
        	// ONE_DAY draws no band.
        	if (selectedWeek) {
        		g2d.setColor(DEFAULTSELECTEDWEEKBACKGROUNDCOLOR);
        		
        		if (m_selectionMode.equals(CalendarView.WEEK_7))
        			g.fillRect(0, m_insets.top + m_icheight + (m_icheight*i), width, m_icheight);
        		else if (m_selectionMode.equals(CalendarView.WEEK_5))
        		{
        			// Shades five columns. With a Monday start they begin at column 0, otherwise
        			// at column 1, skipping the first column.
        			int start = (firstDayOfWeek==Calendar.MONDAY) ? 0 : 1;
        			g.fillRect(m_icwidth*start, m_insets.top + m_icheight + (m_icheight*i), 5*m_icwidth, m_icheight);
        		}
        		g2d.setColor(Color.BLACK);
        	}
        }

        {
            //draw a date string under the calendar
            String s = Helper.formatHumanReadableDate(m_itodayYear, m_itodayMonth, m_itodayDay);
            g2d.setColor(DEFAULTTODAYCOLOR);
            g2d.setFont(tf);
            g2d.drawString(s, m_insets.left + (width - m_todayFM.stringWidth(s)) / 2,
                    m_insets.top + m_icheight*7 + m_todayFM.getAscent() + (m_icheight - m_todayFM.getHeight()) / 2);
        }

    }

    /**
     * Is param day 'today' in the displayed month?
     * 
     * @param day
     * @return true if 'day' is same as today (day, month and year).
     */
    private boolean isToday(int day) {
        // Callers pass only in-month values (1 to 31), so the month and year compared are the
        // displayed ones.
        if (m_itodayDay != day) 
        	return false;
        if (m_itodayMonth != m_idisplayMonth) 
        	return false;
        if (m_itodayYear != m_idisplayYear) 
        	return false;
        return true;
    }

    private boolean isSelected(int day) {
        if (m_iselectedDay != day) 
        	return false;
        if (m_iselectedMonth != m_idisplayMonth) 
        	return false;
        if (m_iselectedYear != m_idisplayYear) 
        	return false;
        return true;
    }

    private boolean isMouseOverDay(int day) {
        if (m_ioverDay != day) 
        	return false;
        return true;
    }

    /*
     * Selects the given date; days of the previous or next month roll the picker
     */
    public void setSelectedDate(int year, int month, int day) {
    	
    	// Values from 1 to 31 are days of the given year and month. Other values are encoded
    	// neighbour-month days: year and month are then ignored, the picker rolls one month, and
    	// the selection takes the picker's month and year. For example, -62 selects day 30 of the
    	// previous month.
    	if (day > 0 && day<m_imagicMonth) {
	    	m_iselectedDay   = day;
	    	m_iselectedMonth = month;
	    	m_iselectedYear  = year;
    	}
    	else {
    		m_iselectedDay = day<0 ? -1*day-m_imagicMonth : day-m_imagicMonth;
    		// After re-layout the new day is in-month, so setting the hover to the plain day keeps
    		// the hover on the clicked cell.
    		m_ioverDay = m_iselectedDay;
    		if (day < 0)
    			m_picker.roll(-1);
    		else
    			m_picker.roll(1);
    		m_iselectedMonth = m_picker.getMonth();
    		m_iselectedYear  = m_picker.getYear();
    	}
    	resetCalendar(m_iselectedYear, m_iselectedMonth);
        // Fired on every call, even when the date is unchanged.
        fireDateChanged(new DateSelectionEvent(this, m_iselectedYear, m_iselectedMonth, m_iselectedDay));
        repaint();
    }
    
    private void resetCalendar(int year, int month) {
        // Moves m_calendar to the 1st only on a change. resetCalendar() relies on m_calendar
        // already being on day 1 of the displayed month.
        if (m_idisplayMonth != month || m_idisplayYear != year) {
        	m_calendar.set(year, month, 1);
        	m_idisplayMonth = month;
        	m_idisplayYear = year;
        }
        resetCalendar();
    }

    /**
     * Rebuilds all 42 cells. It requires m_calendar to be set to the 1st of m_idisplayMonth and
     * m_idisplayYear.
     */
    private void resetCalendar() {
    	for (int i=0;i<m_days.length;i++) {
    		Arrays.fill(m_days[i], 0);
    	}
    	
    	int leadGap = m_calendar.get(Calendar.DAY_OF_WEEK) - m_calendar.getFirstDayOfWeek();
    	// Number of previous-month cells before day 1. For example, a 1st falling on Sunday (1)
    	// with a Monday start (2) gives -1, then (6)%7 = 6.
    	leadGap = (leadGap + 7) % 7;
    	int daysInMonth = DAYS_IN_MONTH[m_idisplayMonth];
    	int daysInPrevMonth = DAYS_IN_MONTH[((m_idisplayMonth - 1) + 12) % 12];
        // m_calendar's year equals the displayed year here. Month 1 is February, and month 2
        // (March) has February as its previous month.
        if(m_calendar.isLeapYear(m_calendar.get(Calendar.YEAR)) && m_idisplayMonth == 1)
            daysInMonth++;
        if(m_calendar.isLeapYear(m_calendar.get(Calendar.YEAR)) && m_idisplayMonth == 2)
            daysInPrevMonth++;
    	int row = 0, col = 0;

    	//leading
    	for (int i=0;i<leadGap;i++) {
    		// These are the last leadGap days of the previous month. With 31 days and leadGap 2
    		// they are 30 and 31, stored as -62 and -63.
    		m_days[row][i] = -1*(daysInPrevMonth-leadGap+i+1) + -1*m_imagicMonth;
    		col++;
    	}

    	//actual month
    	for (int i=1;i<=daysInMonth;i++) {
    		m_days[row][col] = i;
    		// True when the cell just written was column 6, so the next day starts a new row.
    		if (((leadGap+i)%7)==0) {
    			row++;
    			col = 0;
    		}
    		else
    			col++;
    	}
    	
    	//following
    	for (int i=1;i<=(42-daysInMonth-leadGap);i++) {
    		m_days[row][col] = i + m_imagicMonth;
    		if (((leadGap+daysInMonth+i)%7)==0) {
    			row++;
    			col = 0;
    		}
    		else
    			col++;
    	}
    	
    }
    
    
    /**
     * Only a month change re-lays out the grid. The selection stays as it is.
     */
    public void stateChanged(ChangeEvent e) {
        if (e instanceof MonthChangeEvent) {
        	MonthChangeEvent mce = (MonthChangeEvent) e;
        	resetCalendar(mce.getYear(), mce.getMonth());
        	repaint();
        }
    }
    
    /**
     * Unlike m_localeWeekdays, this array is indexed by the Calendar weekday constants (1 is
     * Sunday).
     */
    protected static String[] getWeekdays() {
        return new DateFormatSymbols(Locale.US).getShortWeekdays();
    }
    
    /**
     * Returns font used for calendar date numbers.
     *
     * @return Font
     */
    public Font getDatesFont() {
        return m_datesFont == null ? DEFAULTDATESFONT : m_datesFont;
    }

    /**
     * Sets font to be used for calendar date numbers.
     *
     * @param datesFont The 
     * datesFont to set
     */
    public void setDatesFont(Font datesFont) {
        this.m_datesFont = datesFont;
        repaint();
    }

    /**
     * Returns font to be used for 'today' date number.
     *
     * @return Font
     */
    public Font getTodayFont() {
        return m_todayFont == null ? DEFAULTTODAYFONT : m_todayFont;
    }

    
    /**
     * Sets font for 'today' date string.
     */
    public void setTodayFont(Font todayFont) {
        this.m_todayFont = todayFont;
        repaint();
    }

    /**
     * Returns font to be used for calendar header (days of week)
     */
    public Font getHeaderFont() {
        return m_headerFont == null ? DEFAULTHEADERFONT : m_headerFont;
    }

    /**
     * Sets font for calendar header (days of week).
     */
    public void setHeaderFont(Font headerFont) {
        this.m_headerFont = headerFont;
        repaint();
    }

    /**
     * Default font for calendar date numbers.
     */
    public static Font getDefaultDatesFont() {
        return DEFAULTDATESFONT;
    }

    /**
     * Default font for calendar header (days of week).
     *
     * @return Font
     */
    public static Font getDefaultHeaderFont() {
        return DEFAULTHEADERFONT;
    }

    /**
     * Default font for 'today' date display.
     *
     * @return Font
     */
    public static Font getDefaultTodayFont() {
        return DEFAULTTODAYFONT;
    }

    /**
     * Adds a dateSelectionListener.
     *
     * @param listener
     */
    public void addDateSelectionListener(DateSelectionListener listener) {
    	m_listenerList.add(DateSelectionListener.class, listener);
    }

    /**
     * remove a dateSelectionListener.
     *
     * @param listener The listener to remove
     */
    public void removeDateSelectionListener(DateSelectionListener listener) {
    	m_listenerList.remove(DateSelectionListener.class, listener);
    }

    /**
     * Notify all the dateSelectionListeners of a date change.
     *
     * @param e
     */
    public void fireDateChanged(DateSelectionEvent e) {
        // Listeners run synchronously on the caller's thread, before the repaint.
        Object[] listeners = m_listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DateSelectionListener.class) {
                ((DateSelectionListener) listeners[i + 1]).dateSelected(e);
            }
        }
    }

	public String toString() {
		// The month is 0-based.
		return "[" + this.getClass() + " ] " + m_iselectedYear + "/" + m_iselectedMonth + "/" + m_iselectedDay;
	}

	public int getSelectedDay() {
		return m_iselectedDay;
	}

	public int getSelectedMonth() {
		return m_iselectedMonth;
	}

	public int getSelectedYear() {
		return m_iselectedYear;
	}

}
