/*
 * Turns ISO-8601-style date strings into UTC Dates. parse picks a
 * DateTimeParser$Iso8601DateTimeType from the string's length and any trailing 'Z', then reads it
 * with a matching SimpleDateFormat. For numeric zone forms, it parses the local part as UTC and
 * shifts it by the offset that parseOffsetMillis computes. Every failure, including null input,
 * surfaces as DateTimeParser$DateTimeParseException.
 */
package com.braneria.sdk.utils;

import static com.braneria.sdk.utils.DateTimeParser$Iso8601DateTimeType.*;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeParser {
	
	private static Date parseWithPattern(final String dateTime, final String pattern) throws ParseException {
		final DateFormat format = new SimpleDateFormat(pattern);
		// Using UTC makes the date-only forms and literal 'Z' forms land on UTC instants rather
		// than on the device's zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(dateTime);
	}
	
    /**
     * For example, "05:30" gives (0*10+5)*3600 + (3*10+0)*60 = 19800 seconds, returned as
     * 19,800,000 ms. The regex allows hours 00–23 and minutes 00–59 only.
     */
    private static long parseOffsetMillis(final String hoursAndMinutes) throws DateTimeParser$DateTimeParseException{
    	// Null raises an unchecked IllegalArgumentException here, not the checked parse exception;
    	// inside parse, the catch wraps it anyway.
    	if(hoursAndMinutes==null)
    		throw new IllegalArgumentException("hh:mm is null bro");
    	if(!hoursAndMinutes.matches("^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$"))throw new DateTimeParser$DateTimeParseException("Failed to parse hour and minutes offset. Is it in the form 'hh:mm'? = " + hoursAndMinutes);
    	try{
    		final long result = (((long)(hoursAndMinutes.charAt(0)-'0')*10 + (hoursAndMinutes.charAt(1)-'0'))*3600 + 
    				((int)(hoursAndMinutes.charAt(3)-'0')*10 + (hoursAndMinutes.charAt(4) - '0'))*60)*1000;
    		return result;
    	}catch(final Exception e){
    		throw new DateTimeParser$DateTimeParseException("Failed to parse hour and minutes offset. Is it in the form 'hh:mm'? = " + hoursAndMinutes + ", exception: " + e.getMessage());
    	}
    }

	public final Date parse(final String dateTime) throws DateTimeParser$DateTimeParseException {
		try {
			final int dateTimeLength = dateTime.length();
			final DateTimeParser$Iso8601DateTimeType type;
			// Order matters: exact date-only lengths are tested first, then a 'Z' suffix, then
			// length for the offset forms. Any other length falls through to the
			// minutes-with-offset form.
			if(dateTimeLength == YYYY.length)
				type = YYYY;
			else if(dateTimeLength == YYYY_MM.length)
				type = YYYY_MM;
			else if(dateTimeLength == YYYY_MM_DD.length)
				type = YYYY_MM_DD;
			else if(dateTime.charAt(dateTimeLength-1)=='Z')
				type = dateTimeLength == YYYY_MM_DD_T_HH_MM_SS_Z.length?YYYY_MM_DD_T_HH_MM_SS_Z:YYYY_MM_DD_T_HH_MM_Z;
			else if(dateTimeLength == YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS.length)
				type = YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS;
			else
				type = YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS;
			final Date result;
			switch(type){
			case YYYY_MM_DD_T_HH_MM_SS_Z:
				result = parseWithPattern(dateTime, "yyyy-MM-dd'T'HH:mm:ss'Z'");
				break;
			case YYYY_MM_DD_T_HH_MM_Z:
				result = parseWithPattern(dateTime, "yyyy-MM-dd'T'HH:mm'Z'");
				break;
			case YYYY_MM:
				result = parseWithPattern(dateTime, "yyyy-MM");
				break;
			case YYYY_MM_DD:
				result = parseWithPattern(dateTime, "yyyy-MM-dd");
				break;
			case YYYY:
				result = parseWithPattern(dateTime, "yyyy");
				break;
			case YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS:
			case YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS:{
				final boolean withSeconds = type == YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS;
				final SimpleDateFormat format = withSeconds ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
				// The sign position comes from the chosen type's fixed length, not from scanning
				// the string, so the text before it is taken as the date-time part.
				final int tzSignIndex = type.length - ZONE.length - 1;
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				// For example, local 10:00 with "+02:00" becomes 08:00 UTC, and with "-02:00"
				// becomes 12:00 UTC.
				final Date parsed = format.parse(dateTime.substring(0, tzSignIndex));
				// a '+' zone is ahead of UTC, so its offset is subtracted to get UTC
				result = dateTime.charAt(tzSignIndex) == '+' ? 
						new Date(parsed.getTime() - parseOffsetMillis(dateTime.substring(tzSignIndex + 1))) :
						new Date(parsed.getTime() + parseOffsetMillis(dateTime.substring(tzSignIndex + 1)));
				break;
			}
			default:
				result = null;
			}
			return result;
		} catch( final Exception e) {
			// Only the caught exception's message is carried into the new exception.
			throw new DateTimeParser$DateTimeParseException("Opps!!! "+e.getMessage()); 
		}
	}
	
}
