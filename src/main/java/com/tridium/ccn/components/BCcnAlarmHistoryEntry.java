package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * A basic class that defines a BCcnAlarmHistoryEntry
 *
 */
public class BCcnAlarmHistoryEntry extends BComponent
{
////////////////////////////////////////////////////////////////
// AlarmTextSummary
////////////////////////////////////////////////////////////////

   /**
    * Returns the alarmTextSummary property
    * @return java.lang.String representation of alarmTextSummary.
    */
   public String getAlarmTextSummary() {  return getString(alarmTextSummary);  }

   /**
    * Sets the alarmTextSummary property
    * @param value - String representing AlarmTextSummary
    */
   public void setAlarmTextSummary(String value) {  setString(alarmTextSummary,value,null);  }

   /**
    * This defines a property for the alarmTextSummary.
    */
   public static final Property alarmTextSummary = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// AlarmTextDetail
////////////////////////////////////////////////////////////////

   /** 
    * Returns the alarm property, which holds the alarm text detail
    * @return java.lang.String representation of the alarm property
    */
   public String getAlarm()  {    return getString(alarm);  }
   
   /**
    * Sets the alarm property
    * @param value - String representation of the alarm property
    */
   public void setAlarm(String value)  {   setString(alarm, value, null);  }
   
   /**
    * This defines a property for the alarm text detail.
    */
   public static final Property alarm = newProperty(0, "", null);


////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

   /**
    * Return the Type for this instance.
    * @return Type - BCcnAlarmHistoryEntry.class
    */
   public Type getType()  {   return TYPE;  }
   /**
    * The Type is loaded once per class and shared by every instance through getType().
    */
   public static final Type TYPE = Sys.loadType(BCcnAlarmHistoryEntry.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

   /**
    * Public constructor
    */
    public BCcnAlarmHistoryEntry()
    {
        // Both properties are set explicitly to their declared default of "", so a new entry
        // starts with empty text rather than relying on the slot default.
        setAlarm("");
        setAlarmTextSummary("");
    }
    
    /**
     * Constructor for an Alarm Object that takes String arguments used for the alarmTextSummary and alarmTextDetail parameters
     * @param alarmTextSummary - String that contains an alarm summary
     * @param alarmTextDetail - String that contains alarm details
     */
    public BCcnAlarmHistoryEntry(String alarmTextSummary, String alarmTextDetail) {
      // The summary goes to alarmTextSummary and the detail goes to the alarm property, so the
      // order of the two arguments matters.
      setAlarmTextSummary(alarmTextSummary);
      setAlarm(alarmTextDetail);
    }
}
