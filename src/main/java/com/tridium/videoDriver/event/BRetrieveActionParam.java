package com.tridium.videoDriver.event;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 *  Parameter object used to gather the required information reference to an event fired by a video provider.  
 */
public class BRetrieveActionParam extends BStruct
{

//////////////////////////////////////////////////////////////////////
//Property "timeIndex"
//////////////////////////////////////////////////////////////////////

  /**
   * Slot for the timeIndex property.
   * @see #getTimeIndex @see #setTimeIndex
   */
  public static final Property timeIndex = newProperty(0, BAbsTime.NULL, null);

  /**
   * A BAbsTime.NULL value is the default and means no time index has been set.
   */
  public BAbsTime getTimeIndex() { return (BAbsTime)get(timeIndex); }
  public void setTimeIndex(BAbsTime v) { set(timeIndex, v, null); }

  
////////////////////////////////////////////////////////////////
//Property "numEvents" Number of events the request is for. 
////////////////////////////////////////////////////////////////

 /**
  * Slot for the <code>numEvents</code> property.
  * Number of events the request is for.
  * @see #getNumEvents
  * @see #setNumEvents
  */
 public static final Property numEvents = newProperty(0, 0, null);

 /**
  * Get the <code>numEvents</code> property.
  * Number of events the request is for.
  * @see #numEvents
  */
 public int getNumEvents() { return getInt(numEvents); }

 /**
  * Set the <code>numEvents</code> property.
  * Number of events the request is for.
  * @see #numEvents
  */
 public void setNumEvents(int v) { setInt(numEvents, v, null); } 
 
//////////////////////////////////////////////////////////////////////
//Property "clientSessionId"
////////////////////////////////////////////////////////////////

 /**
  * Slot for the <code>clientSessionId</code> property.
  * A unique number that describes the specific CSC request the recall is for. 
  * This allows a specific CSC to receive events back from only the recalls sourced by them
  * @see #getClientSessionId
  * @see #setClientSessionId
  */
 public static final Property clientSessionId = newProperty(0, String.valueOf(Integer.MIN_VALUE), null);

 /**
  * Get the <code>clientSessionId</code> property.
  * A unique number that describes the specific CSC request the recall is for. 
  * This allows a specific CSC to receive events back from only the recalls sourced by them
  * @see #clientSessionId
  */
 public String getClientSessionId() { return getString(clientSessionId); }

 /**
  * Set the <code>clientSessionId</code> property.
  * A unique number that describes the specific CSC request the recall is for.
  * @see #clientSessionId
  */
 public void setClientSessionId(String v) { setString(clientSessionId, v, null); }
 
 ////////////////////////////////////////////////////////////////
 // Property "faultCause" - indicates jobs that may have been aborted. 
 ////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>faultCause</code> property.
 * Indicates jobs that may have been aborted.
 * @see #getFaultCause
 * @see #setFaultCause
 */
public static final Property faultCause = newProperty(0, BFormat.DEFAULT, null);

/**
 * Get the <code>faultCause</code> property.
 * Indicates jobs that may have been aborted.
 * @see #faultCause
 */
public BFormat getFaultCause() { return (BFormat)get(faultCause); }

/**
 * Set the <code>faultCause</code> property.
 * Indicates jobs that may have been aborted.
 * @see #faultCause
 */
public void setFaultCause(BFormat v) { set(faultCause, v, null); } 


////////////////////////////////////////////////////////////////
//Type
///////////////////////////////////////////////////////////////

 @Override
 public Type getType() { return TYPE; }
 /**
  * Registers the struct type with the framework, so it can be used as an action argument.
  */
 public static final Type TYPE = Sys.loadType(BRetrieveActionParam.class);
   
}
