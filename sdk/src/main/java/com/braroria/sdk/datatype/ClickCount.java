/*
 * Keeps a per-day counter tied to the start of the current GMT day. getCount, increaseCount and
 * check each reset the count to zero once the day has moved on, so a stored instance rolls over on
 * its next use rather than on a timer.
 */
package com.braroria.sdk.datatype;

import com.braroria.sdk.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

public class ClickCount{

	@SerializedName(value="date")
	private long date;
	
	@SerializedName(value="count")
	private int count;

	private final static long ONE_DAY = (24 * 60 * 60 * 1000);
	
	public ClickCount(){
		date = getCurrentDate();
	}

	public long getDate() {
		return date;
	}
	
	public int getCount() {
		checkDateChange();
		return count;
	}
	
	public void increaseCount(){
		checkDateChange();
		count++;
	}

	/**
	 * 
	 * @param maxCount
	 * @return 오늘 Count가 maxCount 미만으로 Count전송해도 된다면 true, 아니면 false
	 */
	public boolean check(int maxCount){
		checkDateChange();
        if(count >= maxCount){
			return false;
		}
		return true;
	}
	
	private void checkDateChange(){
		long currentDate = getCurrentDate();
		// The stored date is always a GMT midnight, so the next midnight is exactly ONE_DAY
		// (86,400,000 ms) later, and the first call on the new day resets the count and moves the
		// date forward.
		if(currentDate - date >= ONE_DAY){
			date = currentDate;
			count = 0;
		}
	}

	private long getCurrentDate(){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		return cal.getTimeInMillis();
	}
}
