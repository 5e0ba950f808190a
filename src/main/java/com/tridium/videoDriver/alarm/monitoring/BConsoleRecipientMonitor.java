package com.tridium.videoDriver.alarm.monitoring;

import com.tridium.alarm.BConsoleRecipient;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This class is used for creation of an Alarm Popup Settings component within BTV300
 */
public class BConsoleRecipientMonitor extends BMonitor
{
  /**
   * Slot for the source to display.  Defaults to the alarm service.
   */
  public BOrd getSourceToMonitor()
  {
    return (BOrd)get(sourceToMonitor);
  }
  public void setSourceToMonitor(BOrd value)
  {
    set(sourceToMonitor, value, null);
  }

// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*! DO NOT EDIT THIS SECTION !*/
  
  public static final Property sourceToMonitor = newProperty(0, BOrd.make("service:alarm:AlarmService"), null);
    
  //////////////////////////////////////////////////////////////////////////
  // alarmTypeToMonitor Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the alarm type to be display.  Can be all or video alarm.
   * @see #getAlarmTypeToMonitor
   * @see #setAlarmTypeToMonitor
   */
  public static final Property alarmTypeToMonitor = newProperty(0, BAlarmTypeEnum.allAlarms, null);
    
  /**
   * Get the alarm type to display.  Can be all or video alarm.
   * @see #alarmTypeToMonitor
   */
  public BAlarmTypeEnum getAlarmTypeToMonitor() { return (BAlarmTypeEnum)get(alarmTypeToMonitor); }
    
  /**
   * Set the alarm type to display.  Can be all or video alarm.
   * @see #alarmTypeToMonitor
   */
  public void setAlarmTypeToMonitor(BAlarmTypeEnum v) { set(alarmTypeToMonitor,v,null); }
    
  //////////////////////////////////////////////////////////////////////////
  // alarmState Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the alarm state to display.
   * @see #getAlarmState
   * @see #setAlarmState
   */
  public static final Property alarmState = newProperty(0, BAlarmTransitionBits.DEFAULT, null);
    
  /**
   * Get the alarm state to display.
   * @see #alarmState
   */
  public BAlarmTransitionBits getAlarmState() { return (BAlarmTransitionBits)get(alarmState); }
    
  /**
   * Set the alarm state to display.
   * @see #alarmState
   */
  public void setAlarmState(BAlarmTransitionBits v) { set(alarmState,v,null); }
    
  //////////////////////////////////////////////////////////////////////////
  // ackState Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the alarm acknowledgement state to display.  Can be aknowledged,
   * un-aknowledged or both.
   * @see #getAckState
   * @see #setAckState
   */
  public static final Property ackState = newProperty(0, BAckState.unacked, null);
    
  /**
   * Get the alarm acknowledgement state to display.  Can be aknowledged,
   * un-aknowledged or both.
   * @see #ackState
   */
  public BAckState getAckState() { return (BAckState)get(ackState); }
    
  /**
   * Set the alarm acknowledgement state to display.  Can be aknowledged,
   * un-aknowledged or both.
   * @see #ackState
   */
  public void setAckState(BAckState v) { set(ackState,v,null); }
    
  //////////////////////////////////////////////////////////////////////////
  // alarmConsoleType Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Use the generic alarm console or video version
   * @see #getAlarmConsoleType
   * @see #setAlarmConsoleType
   */
  public static final Property alarmConsoleType = newProperty(0, BAlarmConsoleTypeEnum.alarmConsole, null);
    
  /**
   * Get what resultant alarm console to use when notification is raised
   * @see #alarmConsoleType
   */
  public BAlarmConsoleTypeEnum getAlarmConsoleType() { return (BAlarmConsoleTypeEnum)get(alarmConsoleType); }
    
  /**
   * Set what resultant alarm console to use when notification is raised
   * @see #alarmConsoleType
   */
  public void setAlarmConsoleType(BAlarmConsoleTypeEnum v) { set(alarmConsoleType,v,null); }
    
  //////////////////////////////////////////////////////////////////////////
  // dialogScaleFactor Property
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the scale factor for pop up alarm notification dialog
   * @see #getDialogScaleFactor
   * @see #setDialogScaleFactor
   */
  public static final Property dialogScaleFactor = newProperty(0, BAlarmDialogScaleFactorEnum.seventy, null);
    
  /**
   * Get the scale factor for pop up alarm notification dialog
   * @see #dialogScaleFactor
   */
  public BAlarmDialogScaleFactorEnum getDialogScaleFactor() { return (BAlarmDialogScaleFactorEnum)get(dialogScaleFactor); }
    
  /**
   * Set the scale factor for pop up alarm notification dialog
   * @see #dialogScaleFactor
   */
  public void setDialogScaleFactor(BAlarmDialogScaleFactorEnum v) { set(dialogScaleFactor,v,null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BConsoleRecipientMonitor.class);

  //////////////////////////////////////////////////////////////////////////////////
  // Lifecycle
  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    if (!isRunning()) return;

    // relink signalNotification to the routeAlarm action of the new source
    if (property.equals(sourceToMonitor))
    {
      if (getSourceToMonitor().isNull()) return;

      BLink monitorLinks[] = getLinks(signalNotification);
      for (int i = 0; i < monitorLinks.length; i++)
      {
        remove(monitorLinks[i]);
      }

      BComponent sourceTarget = getMonitorSource().asComponent();

      if (sourceTarget.getType().is(BConsoleRecipient.TYPE))
      {
        BConsoleRecipient newSource = (BConsoleRecipient)sourceTarget;
        BLink newAlarmRecipientMonitorLink = makeLink(newSource, BConsoleRecipient.routeAlarm, signalNotification, cx);
        newAlarmRecipientMonitorLink.setSourceOrd(newSource.getHandleOrd());
        add("monitorSourceLink?", newAlarmRecipientMonitorLink);
        newAlarmRecipientMonitorLink.activate();
      }
    }
  }

  // true if the videoDriver module can be loaded and is licensed
  public static boolean videoDriverAvailable()
  {
    try
    {
      Sys.loadModule("videoDriver");
      Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
    }
    catch (Exception x)
    {
      return false;
    }

    return true;
  }

  //////////////////////////////////////////////////////////////////////////////////
  // Public 
  //////////////////////////////////////////////////////////////////////////////////

  public BAlarmRecord getLastAlarmRecord()
  {
    BValue lastValue = getLastValueSignaled();
    return lastValue instanceof BAlarmRecord ? (BAlarmRecord)lastValue : null;
  }

  /**
   * @return the monitor source type
   */
  public Type getMonitorSourceType()
  {
    return CONSOLE_RECIPIENT_TYPE;
  }

  /**
   * @return the notification type
   */
  public Type getNotificationType()
  {
    return BAlarmNotification.TYPE;
  }

  public String getDisplayNameInParent(Context cx)
  {
    return "Alarm Popup Settings";
  }

  private static final Type CONSOLE_RECIPIENT_TYPE = BTypeSpec.make("alarm:ConsoleRecipient").getResolvedType();
}
