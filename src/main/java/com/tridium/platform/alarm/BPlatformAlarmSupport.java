package com.tridium.platform.alarm;

import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BPlatformAlarmSupport
    extends BComponent
{
  //////////////////////////////////////////////////////////
  // Property code
  //////////////////////////////////////////////////////////
  //!! ensure that any property changes in here be reflected in the makeAlarmData

  // alarm class given to the generated alarms
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass",
      BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE"), "uxFieldEditor",
                   BString.make("alarm:AlarmClassEditor")));
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  public static final Property alertText = newProperty(0, BFormat.make(""), null);
  public BFormat getAlertText() { return (BFormat)get(alertText); }
  public void setAlertText(BFormat v) { set(alertText, v, null); }

  public static final Property toFaultText = newProperty(0, BFormat.make(""), null);
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), null);
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }

  public static final Property toNormalText = newProperty(0, BFormat.make(""), null);
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  public static final Property hyperlinkOrd = newProperty(0, BOrd.NULL, BFacets.make("ordRelativize", false));
  public BOrd getHyperlinkOrd() { return (BOrd)get(hyperlinkOrd); }
  public void setHyperlinkOrd(BOrd v) { set(hyperlinkOrd, v, null); }

  public static final Property soundFile = newProperty(0, BOrd.NULL,
      BFacets.make("targetType", BString.make("file:AudioFile")));
  public BOrd getSoundFile() { return (BOrd)get(soundFile); }
  public void setSoundFile(BOrd v) { set(soundFile, v, null); }

  public static final Property alarmIcon = newProperty(0, BOrd.NULL,
      BFacets.make("targetType", BString.make("file:ImageFile")));
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  public static final Property metaData = newProperty(0, BFacets.DEFAULT, null);
  public BFacets getMetaData() { return (BFacets)get(metaData); }
  public void setMetaData(BFacets v) { set(metaData, v, null); }


  //////////////////////////////////////////////////////////////
  // Default type
  //////////////////////////////////////////////////////////////  
  
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BPlatformAlarmSupport.class);
  
  
  //////////////////////////////////////////////////////////////
  // constructor(s)
  //////////////////////////////////////////////////////////////  
  
  public BPlatformAlarmSupport(){}
  
  /**
   * Instantation that requires a reference to the BComponent that
   * is the source of the alarm. The component's slot path is used as the
   * source of the generated alarm records.
   */
  public BPlatformAlarmSupport(BComponent source)
  {
    comp = source;
  }
  
  /**
   * Allows for the proxy to assign the component if constructed via this 
   * empty instantation.
   */
  public void setSourceComponent(BComponent source)
  {
    comp = source;
  }


  /////////////////////////////////////////////////////////////////
  // Object code
  /////////////////////////////////////////////////////////////////
  
/**
 * Helper for generating an alert alarm record from the platform service. It
 * will default the sourceState of the alarm to be alert. The source of the
 * record is the source component.
 * 
 * @return BPlatformServiceAlarmRecord generated for this alarm
 */
  public BPlatformServiceAlarmRecord makeNewAlert()
  {
    return makeNewAlert(BFacets.NULL);
  }
/**
 * Similar to {@linkplain #makeNewAlert makeNewAlert} but allow for 
 * custom object specific data as well.
 * @param data a BFacets contianing the custom meta data for this new alarm record
 * @return BPlatformServiceAlarmRecord generated for this alarm
 */
  public BPlatformServiceAlarmRecord makeNewAlert(BFacets data)
  {
    return makeNewAlarm(BPlatformServiceSourceState.alert, data);
  }
  
/**
 * Helper for generating an offnormal alarm record from the platform service. It
 * will default the sourceState of the alarm to be offnormal. The source of the
 * record is the source component.
 * 
 * @return BPlatformServiceAlarmRecord generated for this alarm
 */  
  public BPlatformServiceAlarmRecord makeNewOffnormalAlarm()
  {
    return makeNewOffnormalAlarm(BFacets.NULL);
  }

/**
 * Similar to {@linkplain #makeNewOffnormalAlarm makeNewOffnormalAlarm} but 
 * allows for custom object specific meta data. These will be appended to the 
 * configured meta data (in the "metaData" property).
 * @param data a BFacets containing object specific meta data.
 * @return BPlatformServiceAlarmRecord generated for this alarm 
 */
  public BPlatformServiceAlarmRecord makeNewOffnormalAlarm(BFacets data)
  {
    return makeNewAlarm(BPlatformServiceSourceState.offnormal, data);
  }
  
/**
 * Helper for generating an fault alarm record from the platform service. It
 * will default the sourceState of the alarm to be fault. The source of the
 * record is the source component.
 * 
 * @return BPlatformServiceAlarmRecord generated for this alarm
 */  
  
  public BPlatformServiceAlarmRecord makeNewFaultAlarm()
  {
    return makeNewFaultAlarm(BFacets.NULL);
  }

/**
 * Similar to {@linkplain #makeNewFaultAlarm makeNewFaultAlarm} but 
 * allows for custom object specific meta data. These will be appended to the 
 * configured meta data (in the "metaData" property).
 * @param data a BFacets containing object specific meta data.
 * @return BPlatformServiceAlarmRecord generated for this alarm 
 */
  
  public BPlatformServiceAlarmRecord makeNewFaultAlarm(BFacets data)
  {
    return makeNewAlarm(BPlatformServiceSourceState.fault, data);
  }
  
  private BPlatformServiceAlarmRecord makeNewAlarm(BPlatformServiceSourceState state,
                                                   BFacets data)
  { 
    // The caller's facets are merged over the configured alarm data.
    BFacets alarmData = BFacets.make(makeAlarmData(state),data);
    // comp must be set, through the constructor or setSourceComponent, before any alarm is made.
    BPlatformServiceAlarmRecord alarm = new BPlatformServiceAlarmRecord(BOrd.make(comp.getSlotPath()),
                               getAlarmClass(), 
                               state, 
                               alarmData);
    // Only the latest timestamp for each state is kept. Acks for earlier alarms of that state are
    // rejected after that. Normal records are not tracked.
    if(state == BPlatformServiceSourceState.offnormal)
    {
      lastOffnormalTime = alarm.getTimestamp();
    }
    else if(state == BPlatformServiceSourceState.fault)
    {
      lastFaultTime = alarm.getTimestamp();
    }
    else if(state == BPlatformServiceSourceState.alert)
    {
      lastAlertTime = alarm.getTimestamp();
    }
    return alarm;
  }
  
/**
 * Create an alarm record that can be used for a to normal transition.
 * @return BPlatformServiceAlarmRecord generated for this alarm 
 */  
  
  public BPlatformServiceAlarmRecord makeToNormal()
  {
    return makeToNormal(BFacets.NULL);
  }
  
  /**
   * Similar to {@linkplain #makeToNormal makeToNormal} but 
   * allows for custom object specific meta data. These will be appended to the 
   * configured meta data (in the "metaData" property).
   * @param data a BFacets containing object specific meta data.
   * @return BPlatformServiceAlarmRecord generated for this alarm 
   */  
  public BPlatformServiceAlarmRecord makeToNormal(BFacets data)
  {
    return makeNewAlarm(BPlatformServiceSourceState.normal, data);
  }
  
  /**
   * This is the method that will be triggered by the proxy when an ack occurs.
   * The passed record is given the current alarm class, and its timestamp is
   * compared to the last generated alarm of the same source state.
   * 
   * @param alarm the record to compare against the last alarm used (via the various
   *        make*Alarm* methods)
   * @return a boolean that is true if the record is an offnormal, fault or alert
   *         record matching the last such alarm (or no such alarm was made yet),
   *         false otherwise.
   */
  public boolean ackAlarm(BPlatformServiceAlarmRecord alarm)
  {
    boolean validAck=false;
    
    // The record's alarm class is overwritten with the current configured class, even when the ack
    // is rejected.
    alarm.setAlarmClass(getAlarmClass());
    if (alarm.getSourceState() == BPlatformServiceSourceState.offnormal)
    {
      // If no alarm of this state has been made yet, any ack for that state is accepted. Acks with
      // a normal state are always rejected.
      validAck = lastOffnormalTime == null || alarm.getTimestamp().equals(lastOffnormalTime);
    }
    else if (alarm.getSourceState() == BPlatformServiceSourceState.fault)
    {
      validAck = lastFaultTime == null || alarm.getTimestamp().equals(lastFaultTime);
    }
    else if (alarm.getSourceState() == BPlatformServiceSourceState.alert)
    {
      validAck = lastAlertTime == null || alarm.getTimestamp().equals(lastAlertTime);
    }
    
    return validAck;    
  }

/**
 * This method is used to map current field data with what ends up in the facets
 * property. This should be updated if the Platform Alarm Support instance has 
 * any property changes.
 * @param state the BPlatformServiceSourceState whose text is to be used.
 * @return a BFacets instance containing all alarm data for this instance 
 */  
  public BFacets makeAlarmData(BPlatformServiceSourceState state)
  {
    HashMap<String,BString> map = new HashMap<String,BString>();
    // add in the type specific stuff
    if (!getSourceName().toString().equals(""))
      map.put(BIAlarmablePlatformService.SOURCE_NAME, BString.make(getSourceName().format(this)));
    
    String msgTxt = "";
    if (state == BPlatformServiceSourceState.offnormal)
    {
      msgTxt = getToOffnormalText().toString();
    }
    else if (state == BPlatformServiceSourceState.fault)
    {
      msgTxt = getToFaultText().toString();
    }
    else if (state == BPlatformServiceSourceState.alert)
    {
      msgTxt = getAlertText().toString();
    }
    else if (state == BPlatformServiceSourceState.normal)
    {
      msgTxt = getToNormalText().toString();
    }
    if (!msgTxt.equals(""))
      map.put(BIAlarmablePlatformService.MSG_TEXT, BString.make(msgTxt));
    
    if (getHyperlinkOrd() != BOrd.NULL)
      map.put(BIAlarmablePlatformService.HYPERLINK_ORD, BString.make(getHyperlinkOrd().toString()));
    
    if (getSoundFile() != BOrd.NULL)
      map.put(BIAlarmablePlatformService.SOUND_FILE, BString.make(getSoundFile().toString()));
    
    if (getAlarmIcon() != BOrd.NULL)
      map.put(BIAlarmablePlatformService.ICON, BString.make(getAlarmIcon().toString()));
    
    // now add in the user specified meta data.
    String[] keys = getMetaData().list();
    for(int i=0; i<keys.length; i++)
    {
      // Metadata values are cast to BString, so a non-string facet value causes a
      // ClassCastException. The user keys are added last and override the standard keys of the
      // same name.
      map.put(keys[i], (BString)getMetaData().get(keys[i]));
    }
    
    return BFacets.make(map);
  }
  
  // returns the alarm icon
  public BIcon getIcon()
  {
    return icon;
  }

 
  
  /////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////  
  
  private static final BIcon icon = BIcon.std("alarm.png");
  BComponent comp;
  BAbsTime lastAlertTime;
  BAbsTime lastOffnormalTime;
  BAbsTime lastFaultTime;
}
