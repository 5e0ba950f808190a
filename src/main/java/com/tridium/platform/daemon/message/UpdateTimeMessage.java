/*
 * Builds the daemon query that sets the system time and, optionally, the OS time zone with its
 * daylight-saving rules. Each input is optional. A null time omits the time parameter, and a null
 * OS zone omits every zone field. With addTzData false, only the zone ids are affected: bajaTzId
 * is dropped and tzId alone is sent. DST rules are first converted to wall-time rules, then
 * flattened into separate hour, minute, month, day and week parameters.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;

public class UpdateTimeMessage extends XmlResponseMessage {
	
	public UpdateTimeMessage(BAbsTime time, String bajaTimeZoneId, BTimeZone osTz, boolean addTzData) {
		message.append("time?update=true");
		
		// The time is sent as epoch milliseconds.
		if (time != null) message.append("&time=").append(time.getMillis());

		// bajaTzId needs both addTzData and a non-null id.
		if (addTzData && bajaTimeZoneId != null) {
			message.append("&bajaTzId=");
	    	message.append(HttpUtil.encodeUrl(bajaTimeZoneId));
		}
		
		// Add data from OS Timezone
		// collect OS-facing TZ info
		if (osTz != null) {
    		// tzId is sent whenever an OS zone is given, even when addTzData is false.
    		message.append("&tzId=");
        	message.append(HttpUtil.encodeUrl(osTz.getId()));
        	
    		if (addTzData) {
	    		message.append("&tzUtcOffset=");
	    		// Milliseconds become whole minutes by integer division; for example, -18000000 ms
	    		// gives -300.
	    		if (time != null) message.append(String.valueOf(osTz.getUtcOffset()/60000));
	    		else message.append(String.valueOf(osTz.getUtcOffset()/60000));
	    		message.append("&dstOffset=");
	    		// The DST adjustment is converted the same way; for example, 3600000 ms gives 60.
	    		if (time != null) message.append(String.valueOf(osTz.getDaylightAdjustment()/60000));
	    		else message.append(String.valueOf(osTz.getDaylightAdjustment()/60000));
	    		// The start rule is converted with argument 0 and the end rule with 1. A null
	    		// result skips that whole block of parameters.
	    		DstRule startRule = DstRule.getWallTimeRule(osTz.getDaylightStartRule(), 0, osTz);
	        	if (startRule != null) {
	        		message.append("&dstStartHour=");
	        		message.append(String.valueOf(startRule.getTime().getHour()));
	        		message.append("&dstStartMinute=");
	        		message.append(String.valueOf(startRule.getTime().getMinute()));
	        		message.append("&dstStartMonth=");
	        		// Month and weekday are sent as enum ordinals, while day, day mode and week
	        		// are sent as their raw numbers.
	        		message.append(String.valueOf(startRule.getMonth().getOrdinal()));
	        		message.append("&dstStartDay=");
	        		message.append(String.valueOf(startRule.getDay()));
	        		message.append("&dstStartDayMode=");
	        		message.append(String.valueOf(startRule.getDayMode()));
	        		message.append("&dstStartWeek=");
	        		message.append(String.valueOf(startRule.getWeek()));
	        		// A rule without a weekday omits the weekday parameter instead of sending an
	        		// empty value.
	        		if (startRule.getWeekday() != null) {
		        		message.append("&dstStartWeekDay=");
		        		message.append(String.valueOf(startRule.getWeekday().getOrdinal()));
	        		}
	        	}
	        	
	        	DstRule endRule = DstRule.getWallTimeRule(osTz.getDaylightEndRule(), 1, osTz);
	        	if (endRule != null) {
	        		message.append("&dstEndHour=");
	        		message.append(String.valueOf(endRule.getTime().getHour()));
	        		message.append("&dstEndMinute=");
	        		message.append(String.valueOf(endRule.getTime().getMinute()));
	        		message.append("&dstEndMonth=");
	        		message.append(String.valueOf(endRule.getMonth().getOrdinal()));
	        		message.append("&dstEndDay=");
	        		message.append(String.valueOf(endRule.getDay()));
	        		message.append("&dstEndDayMode=");
	        		message.append(String.valueOf(endRule.getDayMode()));
	        		message.append("&dstEndWeek=");
	        		message.append(String.valueOf(endRule.getWeek()));
	        		if (endRule.getWeekday() != null) {
		        		message.append("&dstEndWeekDay=");
		        		message.append(String.valueOf(endRule.getWeekday().getOrdinal()));
	        		}
	        	}
    		} // end adding tz storage data
		} // end collecting osTz stuff
	}
	
	public String getMessageString 		  () { return message.toString(); }
	public boolean isStateChangeMessage    () { return true; }
	
	/**
	 * This is initialized before the constructor body runs, so the appends there are safe.
	 */
	private StringBuffer message = new StringBuffer();
}
