/*
 * A read-only date field with a "..." button that opens the modal picker from JCalendar.selectDate
 * and keeps the chosen date in m_year, m_month and m_day. Every change goes through setTextValue,
 * which rebuilds both the internal string and the visible text from those three fields. Months are
 * zero-based throughout, as setValue(String) shows by subtracting one.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JCalendarField extends JPanel {
	private static final long serialVersionUID = 1L;

	JCalendar calendar;
	JTextField textfield;
	JButton button;
	
	/**
	 * Holds Helper.formatDate of the current fields; setTextValue refreshes it and setEmpty sets
	 * it to "".
	 */
	String m_internalDate;
	int m_day, m_month, m_year;
	
	public JCalendarField() {
		initGUI();
	}

	private void initGUI() {
		BorderLayout myLayout = new BorderLayout(2,2);
		this.setLayout(myLayout);
		textfield = new JTextField(8);
		button = new JButton("...");
		button.setMargin(new Insets(1,1,1,1));
		
		// This JCalendar only supplies the starting day, month and year; the button opens a
		// separate dialog calendar.
		calendar = new JCalendar(new GregorianCalendar(),Locale.getDefault());
		
		this.add(textfield, BorderLayout.CENTER);
		this.add(button, BorderLayout.EAST);
		
		//Protect textfield from input
		textfield.setEditable(false);
		
		//init internal vars
		m_day=calendar.getDay();
		m_month=calendar.getMonth();
		m_year=calendar.getYear();
		
		System.out.println(""+m_day+" "+m_month+" "+m_year);
		

		//show calendar on button press
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				long[] dates=JCalendar.selectDate(JCalendarField.this,m_year,m_month,m_day);
				// selectDate leaves year at 0 when the dialog closes without a pick, so only a
				// positive year replaces the stored date.
				if (dates[0]>0){
					m_day=(int)dates[2];
					m_month=(int)dates[1];
					m_year=(int)dates[0];
					setTextValue();
				}
				
			}
		});
		
		setTextValue();
	}
	
	public String getText(){
		return this.textfield.getText();
	}
	
	public String getInternalDate(){
		return this.m_internalDate;
	}
	
	void setTextValue(){
		this.m_internalDate=Helper.formatDate(m_year, m_month, m_day);
		
		//TODO: make compatible to language
		this.textfield.setText(
			Helper.formatHumanReadableDate(m_year, m_month, m_day)
		);
	}
	
	
	/**
	 * sets a new date as internal value
	 */
	void setValue(int year,int month,int day){
		this.m_year=year;
		this.m_month=month;
		this.m_day=day;
		this.setTextValue();
	}
	
	
	/**
	 * sets a new date as internal value
	 * @format yyyymmdd
	 */
	void setValue(String internalDate){
		try{
			this.m_year=Integer.parseInt(internalDate.substring(0,4));
			// Characters 0-3 are the year, 4-5 the one-based month and 6-7 the day, so a month
			// part of "01" is stored as 0.
			this.m_month=Integer.parseInt(internalDate.substring(4,6))-1; //January = 0!!
			this.m_day=Integer.parseInt(internalDate.substring(6,8));
			this.setTextValue();
		}catch(Exception e){
			// A null, short or non-numeric string lands here; any fields parsed before the failure
			// stay changed and the text is not refreshed.
			Scanner.m_debugFrame.append("EXCEPTION in Calendar Field setValue, date is:"+internalDate+" eception:"+Helper.throwable2String(e));
		}
	}



	/**
	 * sets all vars (internal and visual) to "" 
	 */
	void setEmpty() {
		// The date fields are left as they were, so the next dialog opens on the previous date.
		this.textfield.setText("");
		this.m_internalDate="";
	}
}
