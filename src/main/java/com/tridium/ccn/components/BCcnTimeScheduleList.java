/*
 * Keeps schedule entries as child component slots, one slot for each distinct entry.
 * setTimeScheduleList replaces all children with copies of the given entries. getTimeScheduleList
 * reads them back from the children, not from the array field.
 */
package com.tridium.ccn.components;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnTimeScheduleList extends BComponent
{
  /*-
     class BCcnTimeScheduleList
     {
     }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnTimeScheduleList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BCcnTimeScheduleEntry[] timeScheduleList;

  public BCcnTimeScheduleList()
  {
    timeScheduleList = new BCcnTimeScheduleEntry[0];
  }

  public BCcnTimeScheduleList(BCcnTimeScheduleEntry[] list)
  {
    setTimeScheduleList(list);
  }

  public BCcnTimeScheduleEntry[] getTimeScheduleList()
  {
    BCcnTimeScheduleEntry[] timeScheduleList = null;
    // Returns the direct children of type BCcnTimeScheduleEntry in slot order.
    timeScheduleList = (BCcnTimeScheduleEntry[])getChildren(BCcnTimeScheduleEntry.class);
    return timeScheduleList;
  }

  public void setTimeScheduleList(BCcnTimeScheduleEntry[] timeSchList)
  {
    // Clears every existing child first, so the call replaces the list instead of appending to it.
    // An empty array leaves no entries, and a null array fails at length.
    removeAll();    
    for (int i=0;i < timeSchList.length; i++)
    {
      // Adds a copy, so the caller's entry is not attached, and the copy maps "24:00" to "00:00".
      // The slot name below is still built from the uncopied values.
      BCcnTimeScheduleEntry entry = new BCcnTimeScheduleEntry(timeSchList[i]);
      // slot name is built from all entry fields so duplicate entries are skipped
      String timeScheduleName =  timeSchList[i].getPeriodNo()
                                + timeSchList[i].getMon()
                                + timeSchList[i].getTues()
                                + timeSchList[i].getWed()
                                + timeSchList[i].getThur()
                                + timeSchList[i].getFri()
                                + timeSchList[i].getSat()
                                + timeSchList[i].getSun()
                                + timeSchList[i].getHoliday()
                                + timeSchList[i].getFrom()
                                + timeSchList[i].getTo();
      
      // Escaping makes characters such as ':' and spaces legal in a slot name. When two entries
      // produce the same name, the first one is kept.
      if (get(SlotPath.escape(timeScheduleName)) == null)
      {
        add(SlotPath.escape(timeScheduleName), entry);
      }
    }
  }
}
