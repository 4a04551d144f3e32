/*
 * A clickable month header bar that draws "<<", " <", the month name with year, "> " and ">>"
 * across one row and moves a shared Calendar when a zone is pressed. paintComponent measures the
 * header font and stores the button and label widths. getOverButton later reads those widths to
 * turn a mouse x into a zone from 1 to 5, and mousePressed maps zones 1, 2, 4 and 5 to roll(-12),
 * roll(-1), roll(1) and roll(12). roll changes the calendar, notifies the ChangeListeners
 * registered through listenerList and repaints. The year zones draw blanks and ignore presses
 * unless the picker is year-sensitive.
 */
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MonthPickerPlain extends JPanel implements MonthPicker
{
	private static final long serialVersionUID = 1L;

	private static final Font DEFAULTHEADERFONT = new Font("Arial", Font.BOLD, 12);
	private static final Color DEFAULTBACKGROUNDCOLOR = new Color(144, 172, 248);
    private static final Color DEFAULTFOREGROUNDCOLOR = new Color(0, 0, 0);

    private Color m_backgroundColor;
    private Color m_foregroundColor;

    private Font m_headerFont;
    private FontMetrics m_headerFM;

    /**
     * Indexed by Calendar.MONTH, with 0 for January. The constructor's setLocale call fills it
     * through fillMonthes, so paintComponent can index it directly.
     */
    private final String[] m_months = new String[12];
    
    /**
     * Calendar shared with the caller: roll and setDisplayMonth change it in place, and
     * changeCalendar swaps it for another.
     */
    private Calendar m_calendar;

    private Dimension m_prefDimension;
    private int m_iminHeight;
    private int m_iminWidth;
    
    /**
     * The button under the mouse
     */
    int m_ioverButton;
    
    
    private int m_ipadding;
    /**
     * Both widths start at -1 and are set on each paint. Before the first paint getOverButton
     * compares x against these placeholders, so with padding 2 any x above 12 counts as zone 5.
     */
    private int m_ibuttonWidth;
    private int m_ilabelButtonWidth;
    
    /**
     * When false, zones 1 and 5 draw two spaces and presses on them leave the calendar unchanged.
     */
    private boolean m_byearSensitive;

    
    boolean isYearSensitive()
    {
      return m_byearSensitive;
    }
    
    /**
     * 
     * Constructor 
     * @param calendar
     * @param locale
     */
    public MonthPickerPlain(Calendar calendar, Locale locale, boolean yearSensitive)
    {
    
      super();
    	m_calendar = calendar;
    	m_byearSensitive = yearSensitive;
    	setBorder(BorderFactory.createLineBorder(Color.black));
    	setLocale(locale);
    	m_ipadding       = 2;
    	m_ibuttonWidth     = -1;
    	m_ilabelButtonWidth = -1;
    	
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
       
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e) 
            {
            	// The zone comes from the widths saved by the last paint and only x is compared,
            	// so the full height of the component is clickable.
            	m_ioverButton = getOverButton(e.getPoint().x);
            	
            	switch(m_ioverButton)
  			    {
  				// prev year button
  				case 1:
  				{
  				  if(isYearSensitive())
  				  {
  					  roll(-12);
  				  }
  					break;
  				}
  				
  				// prev month button
  				case 2:
  				{
  					roll(-1);
					break;
  				}
				
			    // next month button
			    case 4:
  				{
  				  roll(1);
  					break;
  				}
				
			    // next year button
			    case 5:
  				{
  				  if(isYearSensitive())
    				{
    					roll(12);
  					}
  					break;
  				}
				
			    // Zone 3, the month-year label, does nothing when pressed.
			    default:
				  break;
			  }
            }
            
            public void mouseExited(MouseEvent e)
            {
            	//set the button under mouse to "nothing"
               m_ioverButton = -1;
               
               //redraw the component
               repaint();
            }
        });
        
        addMouseMotionListener(new MouseMotionAdapter() 
        {
        	//called when the mouse moves (w\o pressing a key)
        	public void mouseMoved(MouseEvent e) 
	        {
        		m_ioverButton = getOverButton(e.getPoint().x);
	        	
	        	//redraw the component
	        	repaint();
	  		}
		});
    }

    public MonthPickerPlain(Calendar calendar, Locale locale)
    {
      this(calendar, locale, false);
    }
    
    public String getMonthName(int month) 
    {
        // Wraps month into 0..11 for inputs from -12 upward, so -1 gives 11 and 13 gives 1. A
        // value below -12 leaves a negative index and throws ArrayIndexOutOfBoundsException.
        int m = (month + 12) % 12;
        return m_months[m];
    }

   
    public void roll(int monthes)
    {
    	// Calendar.add carries into the year, so January 2020 rolled by -1 becomes December 2019.
    	m_calendar.add(Calendar.MONTH, monthes);
    	
    	// The event carries the year and month read after the change, and listeners run before the
    	// repaint.
    	firePickerStateChanged(new MonthChangeEvent(this, getYear(), getMonth()));
    	
    	repaint();
    }
    
    /**
     * Returns the area under x: 1 prev year, 2 prev month, 3 label,
     * 4 next month, 5 next year
     */
    int getOverButton(int x)
    {

      
        // Each button slot is the button width plus padding on both sides. With button width 20,
        // padding 2 and label width 100, the zone limits are x ≤ 24, 48, 152 and 176, and anything
        // further is zone 5.
        if(x <= m_ibuttonWidth + m_ipadding*2)
        {
          return 1;
        }
        else if(x <= 2*m_ibuttonWidth + m_ipadding*4)
        {
          return 2;
        }
        else if(x <= (2*m_ibuttonWidth)+m_ilabelButtonWidth+m_ipadding*6)
        {
          return 3;
        }
        else if(x <= (3*m_ibuttonWidth)+m_ilabelButtonWidth+m_ipadding*8)
  		  {
  			  return 4;
  		  }
		    else
    		{
    			return 5;     
    		}     
    }
    
    
    void changeCalendar(GregorianCalendar c, Locale l)
    {
            // No change event is fired here, and setLocale refills the month names.
            m_calendar = c;
            setLocale(l);
            repaint();
    }
    
    private void fillMonthes(Locale locale)
    {
    	// The names are fixed English strings, and the locale argument does not affect them.
    	m_months[0] = "January";
    	m_months[1] = "February";
    	m_months[2] = "March";
    	m_months[3] = "April";
    	m_months[4] = "May";
    	m_months[5] = "June";
    	m_months[6] = "July";
    	m_months[7] = "August";
    	m_months[8] = "September";
    	m_months[9] = "October";
    	m_months[10] = "November";
    	m_months[11] = "December";
    }

  public void addMonthPickerStateListener(ChangeListener l)
    {
        listenerList.add(ChangeListener.class, l);
    } 
    
    public void removeMonthStateListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }

    
    public void firePickerStateChanged(ChangeEvent e) 
    {
        Object[] listeners = listenerList.getListenerList();
        // listenerList stores alternating class and listener entries, so the loop steps by two
        // from the end and notifies the most recently added listener first.
        for (int i = listeners.length-2; i>=0; i-=2) 
        {
            if (listeners[i]==ChangeListener.class) 
            {
                ((ChangeListener)listeners[i+1]).stateChanged(e);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see ep.clients.MonthPicker#getMonth()
     */
    public int getMonth()
    {
    	return m_calendar.get(Calendar.MONTH);
    }

    /* (non-Javadoc)
     * @see ep.clients.MonthPicker#getYear()
     */
    public int getYear()
    {
    	return m_calendar.get(Calendar.YEAR);
    }

    /* (non-Javadoc)
     * @see ep.clients.MonthPicker#setDisplayMonth(int, int)
     */
    public void setDisplayMonth(int year, int month)
    {
    	// Month is set before year, the day of month is kept, and no listener is notified, only a
    	// repaint. On a lenient calendar a day such as 31 set into a 30-day month normalises into
    	// the following month when fields are next read.
    	m_calendar.set(Calendar.MONTH, month);
    	m_calendar.set(Calendar.YEAR, year);
    	repaint();
    }
    
    protected Font getHeaderFont()
    {
      // A null field falls back to the class default, and the two colour getters below work the
      // same way.
      return m_headerFont == null ? DEFAULTHEADERFONT : m_headerFont;
    }
  
      
    protected Color getBackgroundColor()
	  {
	    return m_backgroundColor == null ? DEFAULTBACKGROUNDCOLOR : m_backgroundColor;
    }
    

    
    protected Color getForegroundColor()
    {
      return m_foregroundColor == null ? DEFAULTFOREGROUNDCOLOR : m_foregroundColor;
    }
    
       
    /**
     * Paint the componenet
     */
    protected void paintComponent(Graphics g)
    {
          // Every paint fills the whole area with the background colour, so the component marks
          // itself opaque and Swing need not paint what lies beneath it.
          if (!isOpaque()) 
          {
              setOpaque(true);
          }

          Graphics2D g2d = (Graphics2D)g;

          Font hf = getHeaderFont();
          
          m_headerFM = g2d.getFontMetrics(hf);

          //the width of the component
          int width = getWidth();
          
          int height = getHeight();
          
          Insets insets = getInsets();
          
          //the button's width is the with of "ww" - this will be enought for
          //both buttons and arrows that way half of the button are surrounding 
          //the arrow 
          m_ibuttonWidth = m_headerFM.stringWidth("ww");
              
          //the width that will be held by the month - year label
          
          m_ilabelButtonWidth = width - insets.left - insets.right - 4*m_ibuttonWidth - 10*m_ipadding;
          
          // The label width set just above is the inner width less four button widths and ten
          // paddings: width 300, insets 1 each, button width 20 and padding 2 give 300-2-80-20 =
          // 198. Each string below is centred by adding half of its slot's spare width to the
          // slot's left edge.
          g2d.setColor(getBackgroundColor());
          g2d.fillRect(0, 0, width, height);
          
          g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         
          g2d.setColor(getForegroundColor());
          g2d.setFont(hf);
          
          int month = m_calendar.get(Calendar.MONTH);
          int year = m_calendar.get(Calendar.YEAR);
          
          //the current x position the x of the first button
          int currXPosition = insets.left + m_ipadding;
          
          // The baseline sits one ascent plus the padding below the top inset, so the tallest
          // glyphs start at the padding line.
          int currYPosition = insets.top + m_headerFM.getAscent() + m_ipadding;
          
          //paint the prev year button
          g2d.drawString(isYearSensitive() ? "<<" : "  ", currXPosition + (m_ibuttonWidth - m_headerFM.stringWidth("<<")) / 2, currYPosition);
          
          //paint the prev month button
          currXPosition += m_ibuttonWidth + m_ipadding*2;
          // Each step of currXPosition adds a slot width plus two paddings, matching the zone
          // limits in getOverButton.
          g2d.drawString(" <", currXPosition + (m_ibuttonWidth - m_headerFM.stringWidth(" <")) / 2, currYPosition);

          currXPosition += m_ibuttonWidth + m_ipadding*2;
          
          String str = m_months[month] + ", " + year;
          
          //paint the label
          g2d.drawString(str, currXPosition + (m_ilabelButtonWidth - m_headerFM.stringWidth(str)) / 2, currYPosition);
          
          //paint the next month button
          currXPosition += m_ilabelButtonWidth + m_ipadding*2;
          g2d.drawString("> ", currXPosition + (m_ibuttonWidth - m_headerFM.stringWidth("> ")) / 2, currYPosition);
          
          //paint the next year button 
          currXPosition += m_ibuttonWidth + m_ipadding*2;
          
          g2d.drawString(isYearSensitive() ? ">>" : "  ", currXPosition + (m_ibuttonWidth - m_headerFM.stringWidth(">>")) / 2, currYPosition);        
    }
    
    
    private int maxMonthWidth()
    {
    	int max = 0;
    	
    	//get the month (namely, for each month)
    	for (int i = 0; i < m_months.length; i++)
    	{
    		// Counts characters, not pixels, and getPreferredSize converts the count using the
    		// width of "w".
    		max = Math.max(max, m_months[i].length());
    	}
    	
    	// Adds six characters, the length of a comma, a space and a four-digit year; "September"
    	// gives 9 + 6 = 15.
    	return max + 6;
    }
    
    public void setLocale(Locale locale)
    {
    	super.setLocale(locale);
    	// The constructor calls this, so the month names exist before the first paint.
    	fillMonthes(locale);
    }
    
    public Dimension getMinimumSize()
    {
      // Returns the same cached Dimension object as getPreferredSize, so the component is never
      // laid out below its preferred size.
      return getPreferredSize();
    }
    
    public Dimension getPreferredSize()
    {
    	//lazy init
    	if (m_iminWidth == -1 || m_iminHeight == -1 || m_prefDimension == null)
    	{
    	  
    	  Insets insets = getInsets();
    		
    		FontMetrics fm = getFontMetrics(getFont());
    		
    		// Sized with getFont rather than the header font. With "September" the label gets 15
    		// widths of "w", plus four "ww" buttons and the left and right insets.
    		m_iminWidth  = fm.stringWidth("w") * maxMonthWidth() + fm.stringWidth("ww") * 4 + insets.left + insets.right;
    		m_iminHeight = fm.getAscent() + 2 + insets.top + insets.bottom;
    		
    		// Adds ten paddings across, two per slot, and two down. The result is cached after the
    		// first call, so later font or inset changes do not resize it.
    		m_prefDimension = new Dimension(m_iminWidth + m_ipadding*5*2, m_iminHeight + m_ipadding * 2);
    	}
    	
  		return m_prefDimension;
    }

}
