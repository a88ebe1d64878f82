/*
 * Date-time value stored as a LONG DataField, with two flags saying whether the date part and the
 * time part are meaningful. copy carries over the value and both flags.
 */
package com.beldevex.commands;

public class CustomDateTimeField extends DataField {

	private static final long serialVersionUID = 1L;

	boolean m_dateStored;
	public boolean isDateStored() {
		return m_dateStored;
	}

	public void setDateStored(boolean dateStored) {
		m_dateStored = dateStored;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isTimeStored() {
		return m_timeStored;
	}

	public void setTimeStored(boolean timeStored) {
		m_timeStored = timeStored;
	}

	boolean m_timeStored;

	/**
	 * The no-argument form takes the current time and marks both parts as stored.
	 */
	protected CustomDateTimeField() {
		super(System.currentTimeMillis());
		m_dateStored = true;
		m_timeStored = true;
	}

	public CustomDateTimeField(long date, boolean dateStored, boolean timeStored) {
		super(date);
		m_dateStored = dateStored;
		m_timeStored = timeStored;
	}

	@Override
	public DataField copy() {
		return new CustomDateTimeField(getAsLong(), isDateStored(), isTimeStored());
	}


}
