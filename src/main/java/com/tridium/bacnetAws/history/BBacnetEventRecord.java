package com.tridium.bacnetAws.history;

import com.tridium.bacnet.datatypes.BTrendEvent;
import com.tridium.bacnet.history.BBacnetTrendRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BTrendFlags;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetEventRecord represents a BACnet Event Notification as a HistoryRecord.
 *
 */
public class BBacnetEventRecord extends BBacnetTrendRecord {

  //////////////////////////////////////////////////////////////////
  // Property "processId"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <Process Id>
   * @see #processId
   */
  public static final Property processId = newProperty(0,"",null);

  /**
   * Get the <process Id>
   * @see #processId
   */
  public String getProcessId() { return getString(processId); }
  
  /**
   * Set the <process Id>
   * @see #processId
   */
  public void setProcessId(String v) { setString(processId, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "initiatingDevice"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <initiatingDevice object id>
   * @see #initiatingDevice
   */
  public static final Property initiatingDevice = newProperty(0,"",null);
 
  /**
   * Get the <initiatingDevice object id>
   * @see #initiatingDevice
   */
  public String getInitiatingDevice() { return getString(initiatingDevice); }
  /**
   * Set the <initiatingDevice object id>
   * @see #initiatingDevice
   */
  public void setInitiatingDevice(String v) { setString(initiatingDevice, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "eventObject"
  //////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <eventObjId>
   * @see #eventObject
   */    
  public static final Property eventObject = newProperty(0,"",null);

  /**
   * Get the <eventObj id>
   * @see #eventObject
   */
  public String getEventObject() { return getString(eventObject); }

  /**
   * Set the <event object id>
   * @see #eventObject
   */
  public void setEventObject(String v) { setString(eventObject, v, null); }
 
  //////////////////////////////////////////////////////////////////
  // Property "timeStamp"
  //////////////////////////////////////////////////////////////////
   public static final Property timeStamp = newProperty(0,"",null);

  /**
   * Get the timeStamp
   * @see #timeStamp
   */
  public String getTimeStamp() { return getString(timeStamp); }
    
   /**
   * Set the timeStamp
   * @see #timeStamp
   */
  public void setTimeStamp(String v) { setString(timeStamp, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "notificationClass"
  //////////////////////////////////////////////////////////////////
   public static final Property notificationClass = newProperty(0,"",null);
 
  /**
   * Get the notificationClass
   * @see #notificationClass
   */
  public String getNotificationClass() { return getString(notificationClass); }
  
  /**
   * Set the notification class 
   * @see #notificationClass
   */
  public void setNotificationClass(String v) { setString(notificationClass, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "priority"
  //////////////////////////////////////////////////////////////////
  public static final Property priority = newProperty(0,"",null);
  
  /**
   * Get the priority
   * @see #priority
   */
  public String getPriority() { return getString(priority); }
  
  /**
   * Set the priority 
   * @see #priority
   */
  public void setPriority(String v) { setString(priority, v, null); }
    
  //////////////////////////////////////////////////////////////////
  // Property "eventType"
  //////////////////////////////////////////////////////////////////
  
    public static final Property eventType = newProperty(0,"",null);
  
  /**
   * Get the eventType
   * @see #eventType
   */  
  public String getEventType() { return getString(eventType); }
  
  /**
   * Set the eventType
   * @see #eventType
   */
  public void setEventType(String v) { setString(eventType, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "messageText"
  //////////////////////////////////////////////////////////////////
  public static final Property messageText = newProperty(0,"",null);

  /**
   * Get the messageText
   * @see #messageText
   */
  public String getMessageText() {return getString(messageText); }
  
  /**
   * Set the messageText
   * @see #messageText
   */
  public void setMessageText(String v) { setString(messageText, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "notifyType"
  //////////////////////////////////////////////////////////////////
    public static final Property  notifyType = newProperty(0,"",null);

  /**
   * Get the notifyType
   * @see #notifyType
   */
  public String getNotifyType() {return getString(notifyType); }

  /**
   * Set the notify Type
   * @see #notifyType
   */
  public void setNotifyType(String v) { setString(notifyType, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "ackRequired"
  //////////////////////////////////////////////////////////////////
    public static final Property ackRequired = newProperty(0,"",null);

  /**
   * Get the ack required 
   * @see #ackRequired
   */
  public String getAckRequired() {return getString(ackRequired); }

  /**
   * Set the ack Required
   * @see #ackRequired
   */
  public void setAckRequired(String v) { setString(ackRequired, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "fromState"
  //////////////////////////////////////////////////////////////////
    public static final Property fromState = newProperty(0,"",null);

  /**
   * Get the from state 
   * @see #fromState
   */
  public String getFromState() {return getString(fromState); }

  /**
   * Set the from state
   * @see #fromState
   */
  public void setFromState(String v) { setString(fromState, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "toState"
  //////////////////////////////////////////////////////////////////
    public static final Property toState = newProperty(0,"",null);

  /**
   * Get the to state 
   * @see #toState
   */
  public String getToState() {return getString(toState); }

  /**
   * Set the to state
   * @see #toState
   */
  public void setToState(String v) { setString(toState, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "eventValues"
  //////////////////////////////////////////////////////////////////
  public static final Property eventValues = newProperty(0,"",null);
  
  /**
   * Get the eventValues string
   * @see #eventValues
   */
  public String getEventValues() { return getString(eventValues); }
  
  /**
   * Set the eventValues string
   * @see #eventValues
   */
  public void setEventValues(String v) { setString(eventValues, v, null); }
  
  /**
   * A no-argument constructor is needed for the type system to create empty records before they
   * are read back.
   */
  public BBacnetEventRecord()
  {

  }
  
  @Override
  public Type getType() {return TYPE;  }
  public static final Type TYPE = Sys.loadType(BBacnetEventRecord.class);

  /**
   * The event type string serves as the record's value column.
   */
  @Override
  public Property getValueProperty()
  {
    return eventType;
  }
  
  /**
   * The string fields vary in length, so the record cannot be treated as fixed size.
   */
  @Override
  public boolean isFixedSize()
  {
    return false;
  }

  /**
   * Only base trend fields are set here; the event string fields keep their current values and
   * must be filled separately.
   */
  public BBacnetTrendRecord set(BAbsTime timestamp, BStatus status, long seqNum, BTrendEvent event, BTrendFlags trendFlags)
  {
    setTimestamp(timestamp);
    setStatus(status);
    setSequenceNumber(seqNum);
    setLogEvent(event);
    setTrendFlags(trendFlags);
    
    return this;
  }

  /**
   * Only the status of the given value is stored; its value part is not copied into any field.
   */
  public BBacnetTrendRecord set(BAbsTime timestamp, BStatusValue out, long seqNum, BTrendEvent event, BTrendFlags trendFlags)
  {
    setTimestamp(timestamp);
    setStatus(out.getStatus());
    setSequenceNumber(seqNum);
    setLogEvent(event);
    setTrendFlags(trendFlags);
    
    return this;
  }

  
  /**
   * The read order must match doWriteTrend exactly, field by field after the superclass data, or
   * stored records decode into the wrong fields.
   */
  @Override
  protected void doReadTrend(DataInput in)
      throws IOException
    {
      super.doReadTrend(in);

      setProcessId(in.readUTF());
      setInitiatingDevice(in.readUTF());
      setEventObject(in.readUTF());
      // This string time stamp is separate from the record's own timestamp set by the superclass.
      setTimeStamp(in.readUTF());
      setNotificationClass(in.readUTF());
      setPriority(in.readUTF());
      setEventType(in.readUTF());
      setMessageText(in.readUTF());
      setNotifyType(in.readUTF());
      setAckRequired(in.readUTF());
      setFromState(in.readUTF());
      setToState(in.readUTF());
      
      setEventValues(in.readUTF());
    }

    /**
     * Each field is written with writeUTF, so a null getter result would throw and a string longer
     * than 65535 encoded bytes cannot be stored.
     */
    @Override
    protected void doWriteTrend(DataOutput out)
      throws IOException
    {
      // Superclass trend data comes first so that older readers of the base layout still line up.
      super.doWriteTrend(out);
      
      out.writeUTF(getProcessId());
      out.writeUTF(getInitiatingDevice());
      out.writeUTF(getEventObject());
      out.writeUTF(getTimeStamp());
      out.writeUTF(getNotificationClass());
      out.writeUTF(getPriority());
      out.writeUTF(getEventType());
      out.writeUTF(getMessageText());
      out.writeUTF(getNotifyType());
      out.writeUTF(getAckRequired());
      out.writeUTF(getFromState());
      out.writeUTF(getToState());
      out.writeUTF(getEventValues());
    }

    /**
     * Fields are joined with commas after the base text, in the same order as they are serialized.
     */
    @Override
    public String toString(Context ctx)
    {
      // The initial capacity is only a hint; the buffer grows to fit all thirteen fields.
      StringBuffer sb = new StringBuffer(32);

      sb.append(super.toString(ctx));
      sb.append(",").append(getProcessId());
      sb.append(",").append(getInitiatingDevice());
      sb.append(",").append(getEventObject());
      sb.append(",").append(getTimeStamp());
      sb.append(",").append(getNotificationClass());
      sb.append(",").append(getPriority());
      sb.append(",").append(getEventType());
      sb.append(",").append(getMessageText());
      sb.append(",").append(getNotifyType());
      sb.append(",").append(getAckRequired());
      sb.append(",").append(getFromState());
      sb.append(",").append(getToState());
      sb.append(",").append(getEventValues());
      return sb.toString();
    }

}
