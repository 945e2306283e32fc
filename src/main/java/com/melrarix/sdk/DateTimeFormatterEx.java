package com.melrarix.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFormatterEx {
	
	/**
	 * Z expects an offset such as +0000 with no colon, which is why getCalendar rewrites its input
	 * before parsing.
	 */
	static final String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";	
	
	/**
	 * Current time in UTC, so the string ends in +0000.
	 */
	public static String getCalendarInISO() {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdf = new SimpleDateFormat(ISO8601DATEFORMAT);
		sdf.setTimeZone(utc);
		String s = sdf.format(new Date());  
		return s;
	}
	
	public static Calendar getCalendarFromISO(String date){
		return getCalendar(ISO8601DATEFORMAT, date);
	}
	
	/**
	 * Returns null for null arguments or a parse failure. Before parsing, a colon after the last
	 * '+' is removed, so "+05:30" becomes "+0530", and a trailing Z becomes "+0000".
	 */
	public static Calendar getCalendar(String format, String date){
		if(format == null || date == null) return null;
		Integer startIndex = date.lastIndexOf('+');
		Integer endIndex = date.lastIndexOf(':');
		if(startIndex > 0 && (endIndex > startIndex)) date = new StringBuilder(date).replace(endIndex, endIndex + 1, "").toString();
		endIndex = date.lastIndexOf('Z');
		if(endIndex > 0){
			date = new StringBuilder(date).replace(endIndex, endIndex + 1 , "+0000").toString();
		}
		
		// The parsed instant is expressed in the default time zone and locale.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		
		try {
			Date parsed = sdf.parse(date);
			parsed.setHours(parsed.getHours());
			cal.setTime(parsed);
			return cal;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static final String FORMAT_HOURS = "HH:mm";
    public static final String FORMAT_DAY = "EEE HH:mm";
    public static final String FORMAT_MONTH = "EEE MMM dd HH:mm";
    public static final String FORMAT_YEAR = "yyyy MMM dd HH:mm";
    public static final String FORMAT_YEAR_NUMBER_MONTH = "yyyy MM dd HH:mm";
	
    /**
     * Formats in the default time zone and locale.
     */
    public static String getTime(String format, Calendar calendar){
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(calendar.getTime());
    }

}
