/*
 * Keeps an array of alarm history entries in a plain Java field rather than as child slots, so the
 * entries stay outside the component tree. getAlarmHistoryList and setAlarmHistoryList read and
 * replace that array.
 */
package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A basic list of BCcnAlarmHistoryEntry objects
 *
 */
public class BCcnAlarmHistoryList extends BComponent
{

   public Type getType()  {   return TYPE;  }
   public static final Type TYPE = Sys.loadType(BCcnAlarmHistoryList.class);
   
   /**
    * Starts as an empty array in the default constructor; the other constructor and the setter
    * store the given reference as it is.
    */
   private BCcnAlarmHistoryEntry[] alarmHistoryList;
 
   public BCcnAlarmHistoryList()
   {
      this.alarmHistoryList = new BCcnAlarmHistoryEntry[0]; 
   }
   
   public BCcnAlarmHistoryList(BCcnAlarmHistoryEntry[] list)
   {
      alarmHistoryList = list;
   }
   
   public BCcnAlarmHistoryEntry[] getAlarmHistoryList()
   {
      return alarmHistoryList;
   }
   
   public void setAlarmHistoryList(BCcnAlarmHistoryEntry[] alarmList)
   {
      this.alarmHistoryList = alarmList;
   }
   
}
