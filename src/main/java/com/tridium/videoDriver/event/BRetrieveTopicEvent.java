package com.tridium.videoDriver.event;

import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Carries the parameters of a recall request together with the events it found, for firing on a
 * topic.
 */
public class BRetrieveTopicEvent extends BComponent
{

//////////////////////////////////////////////////////////////////////
//Property "retrieveParam"
//////////////////////////////////////////////////////////////////////

  /**
   * Slot for the retrieveParam property.
   * @see #getRetrieveParam @see #setRetrieveParam
   */
  public static final Property retrieveParam = newProperty(0, new BRetrieveActionParam(), null);

  public BRetrieveActionParam getRetrieveParam() { return (BRetrieveActionParam)get(retrieveParam); }
  public void setRetrieveParam(BRetrieveActionParam v) { set(retrieveParam, v, null); }

  
////////////////////////////////////////////////////////////////
//Property "eventList" 
////////////////////////////////////////////////////////////////

 /**
  * Slot for the <code>eventList</code> property.
  * List of events that match the recall
  * @see #getEventList
  * @see #setEventList
  */
 public static final Property eventList = newProperty(0, new BVector(), null);

 /**
  * Get the <code>eventList</code> property.
  * List of events that match the recall
  * @see #eventList
  */
 public BVector getEventList() { return (BVector)get(eventList); }

 /**
  * Set the <code>eventList</code> property.
  * List of events that match the recall
  * @see #eventList
  */
 public void setEventList(BVector v) { set(eventList, v, null); }
 

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

 @Override
 public Type getType() { return TYPE; }
 public static final Type TYPE = Sys.loadType(BRetrieveTopicEvent.class);
 
 public BVideoEvent[] getEventsArray ()
 {
    // Only BVideoEvent children are returned, and the result is in child order, so any other slot
    // in eventList is skipped.
    return (BVideoEvent[])getEventList().getChildren(BVideoEvent.class);
 }

 /**
  * Replaces the whole list, so events from an earlier call do not survive.
  */
 public void setEventsArray (BVideoEvent[] eventListArray)
 {
    BVector eventListVector = getEventList();
    // All slots are cleared first, so the "e"+i names below never clash with names left over from
    // a longer earlier list.
    eventListVector.removeAll();
    for (int i = 0; i < eventListArray.length; i++)
    {
       // Slots are named by index, for example e0, e1 and e2 for three events, which keeps them in
       // array order.
       eventListVector.add("e" + i, eventListArray[i]);
    }
 }
   
}
