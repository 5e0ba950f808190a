/*
 * Holds the filter settings for a GetEnrollmentSummary request, plus the target device address, as
 * component properties whose defaults mean "no filtering". For each optional filter, an isXUsed
 * method compares the current value with the property's default. The matching getXFilter returns
 * the value only when it differs from that default, and otherwise returns null, or -1 for the
 * notification class. The acknowledgment filter has no such check, so its value is always returned
 * and always printed. toString gives a one-line form for the network's job context and an indented
 * multi-line form otherwise, and both list only the filters in use.
 */
package com.tridium.bacnetOws.datatypes;

import com.tridium.bacnet.datatypes.BPriorityFilter;
import com.tridium.bacnet.datatypes.BRequestConfig;
import com.tridium.bacnet.enums.BAcknowledgmentFilter;
import com.tridium.bacnet.enums.BEventStateFilter;
import com.tridium.bacnetOws.BBacnetOwsNetwork;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetRecipientProcess;
import javax.baja.bacnet.enums.BBacnetEventType;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Request parameters for a GetEnrollmentSummary job.  A filter is
 * only used when it differs from its default value.
 *
 */
public class BGetESummConfig extends BRequestConfig
{

  /**
   * Address of the device the request goes to; it is not a filter, so it has no used check and
   * toString leaves it out.
   */
  public final static Property deviceAddress =
    newProperty(4,
                BBacnetAddress.DEFAULT,
                null);

  public BBacnetAddress getDeviceAddress()
  {
    return (BBacnetAddress)get(deviceAddress);
  }

  public void setDeviceAddress(BBacnetAddress v)
  {
    set(deviceAddress, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Acknowledgement
  ////////////////////////////////////////////////////////////////

  public final static Property acknowledgment =
    newProperty(0,
                BAcknowledgmentFilter.all,
                null);

  public BAcknowledgmentFilter getAcknowledgment()
  {
    return (BAcknowledgmentFilter)get(acknowledgment);
  }

  public void setAcknowledgment(BAcknowledgmentFilter v)
  {
    set(acknowledgment, v, null);
  }

  /**
   * Unlike the other filter getters there is no default check here, so even the default value all
   * is returned.
   */
  public BAcknowledgmentFilter getAcknowledgmentFilter()
  {
    return getAcknowledgment();
  }


  ////////////////////////////////////////////////////////////////
  // Enrollment
  ////////////////////////////////////////////////////////////////

  public final static Property enrollment =
    newProperty(0,
                new BBacnetRecipientProcess(),
                null);

  public BBacnetRecipientProcess getEnrollment()
  {
    return (BBacnetRecipientProcess)get(enrollment);
  }

  public void setEnrollment(BBacnetRecipientProcess v)
  {
    set(enrollment, v, null);
  }


  public BBacnetRecipientProcess getEnrollmentFilter()
  {
    // Yields null while the enrollment still matches the default empty BBacnetRecipientProcess, so
    // the caller can omit the optional field.
    return isEnrollmentUsed() ? getEnrollment() : null;
  }

  public boolean isEnrollmentUsed()
  {
    // The comparison is against the default given to newProperty, not against a reference, so a
    // newly built recipient process with default content still counts as unused.
    return !(enrollment.isEquivalentToDefaultValue(getEnrollment()));
  }

  ////////////////////////////////////////////////////////////////
  // Event State
  ////////////////////////////////////////////////////////////////

  public final static Property eventState =
    newProperty(0,
                BEventStateFilter.all,
                null);

  public BEventStateFilter getEventState()
  {
    return (BEventStateFilter)get(eventState);
  }

  public void setEventState(BEventStateFilter v)
  {
    set(eventState, v, null);
  }

  public BEventStateFilter getEventStateFilter()
  {
    // Returns null when the event state is still the default all.
    return isEventStateUsed() ? getEventState() : null;
  }
  public boolean isEventStateUsed()
  {
    return !(eventState.isEquivalentToDefaultValue(getEventState()));
  }

  ////////////////////////////////////////////////////////////////
  // Event Type
  ////////////////////////////////////////////////////////////////

  public final static Property eventType =
    newProperty(0,
                BDynamicEnum.make(
                  -1,
                  BEnumRange.make(
                    BBacnetEventType.TYPE,
                    new int[] {-1},
                    new String[] {"all"})),
                null);

  /**
   * The default is a dynamic enum of ordinal -1 whose range adds a tag "all" at -1 to the
   * BBacnetEventType range; choosing any event type ordinal other than -1 makes isEventTypeUsed
   * true.
   */
  public BEnum getEventType()
  {
    return (BEnum)get(eventType);
  }

  public void setEventType(BEnum v)
  {
    set(eventType, v, null);
  }


  public BEnum getEventTypeFilter()
  {
    // Null while the event type is still the -1 "all" default.
    return isEventTypeUsed() ? getEventType() : null;
  }

  public boolean isEventTypeUsed()
  {
    return !(eventType.isEquivalentToDefaultValue(getEventType()));
  }

  ////////////////////////////////////////////////////////////////
  // Priority
  ////////////////////////////////////////////////////////////////

  public final static Property priority =
    newProperty(0,
                new BPriorityFilter(),
                null);

  public BPriorityFilter getPriority()
  {
    return (BPriorityFilter)get(priority);
  }

  public void setPriority(BPriorityFilter v)
  {
    set(priority, v, null);
  }


  public BPriorityFilter getPriorityFilter()
  {
    // Null while the priority filter matches a default-constructed BPriorityFilter.
    return isPriorityUsed() ? getPriority() : null;
  }

  public boolean isPriorityUsed()
  {
    return !(priority.isEquivalentToDefaultValue(getPriority()));
  }

  ////////////////////////////////////////////////////////////////
  // Notification Class
  ////////////////////////////////////////////////////////////////

  public final static Property notificationClass =
    newProperty(0,
                -1L,
                null);

  public long getNotificationClass()
  {
    return getLong(notificationClass);
  }

  public void setNotificationClass(long v)
  {
    setLong(notificationClass, v, null);
  }


  public long getNotificationClassFilter()
  {
    // A long cannot be null, so -1, the same as the property default, marks "unused"; for example
    // a stored 5 is returned as 5, and a stored -1 is returned as -1.
    return isNotificationClassUsed() ? getNotificationClass() : -1;
  }

  public boolean isNotificationClassUsed()
  {
    // Passes get(notificationClass) rather than the primitive from getNotificationClass, because
    // the default comparison takes the stored value object.
    return !(notificationClass.isEquivalentToDefaultValue(get(notificationClass)));
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BGetESummConfig.class);

  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    StringBuffer sb = new StringBuffer();
    // An identity check against BBacnetOwsNetwork.jobContext picks the compact form, for example
    // "ack:" followed by the acknowledgment value and "; priorityFilter:" followed by the priority
    // value when only priority is set; any other context, null included, takes the else branch.
    if (cx == BBacnetOwsNetwork.jobContext) {
      sb.append("ack:").append(getAcknowledgment());
      if (isEnrollmentUsed()) {
        sb.append("; enrollment:").append(getEnrollment());
      }
      if (isEventStateUsed()) {
        sb.append("; eventState:").append(getEventState());
      }
      if (isEventTypeUsed()) {
        sb.append("; eventTypeFilter:").append(getEventType());

      }
      if (isPriorityUsed()) {
        sb.append("; priorityFilter:").append(getPriority());

      }
      if (isNotificationClassUsed()) {
        sb.append("; notificationClassFilter:").append(getNotificationClass());
      }
    }
    else {
      // Each entry starts with a newline and two spaces, so the text reads as a list when it
      // follows a label such as "Criteria:".
      sb.append("\n  ackFilter:" + getAcknowledgment());
      if (isEnrollmentUsed()) {
        sb.append("\n  enrollmentFilter:").append(getEnrollment());
      }
      if (isEventStateUsed()) {
        sb.append("\n  eventStateFilter:").append(getEventState());
      }
      if (isEventTypeUsed()) {
        sb.append("\n  eventTypeFilter:").append(getEventType());

      }
      if (isPriorityUsed()) {
        sb.append("\n  priorityFilter:").append(getPriority());

      }
      if (isNotificationClassUsed()) {
        sb.append("\n  notificationClassFilter:").append(getNotificationClass());
      }
    }
    return sb.toString();
  }
}
