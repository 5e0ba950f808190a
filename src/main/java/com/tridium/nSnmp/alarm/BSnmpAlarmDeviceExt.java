package com.tridium.nSnmp.alarm;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BSnmpAlarmDeviceExt holds a list of traps that are acceptable for an snmp device.
 * When a trap is received for the device, this extension generates an alert object.
 *
 */
public class BSnmpAlarmDeviceExt
  extends BAlarmDeviceExt
{
  /**
   * These six OIDs are shared by the coldStart..egpNeighborLoss property defaults and by
   * genericTrapList, so each generic trap gets the same OID in both places. Editing one array
   * changes both the per-device defaults and the static lookup table.
   */
  private static long[] coldStartOid = new long[] {1, 3, 6, 1, 6, 3, 1, 1, 5, 1};
  private static long[] warmStartOid = new long[] {1, 3, 6, 1, 6, 3, 1, 1, 5, 2};
  private static long[] linkDownOid = new long[] {1, 3, 6, 1, 6, 3, 1, 1, 5, 3};
  private static long[] linkUpOid = new long[] {1, 3, 6, 1, 6, 3, 1, 1, 5, 4};
  private static long[] authenticationFailureOid = new long[] {1, 3, 6, 1, 6, 3, 1, 1, 5, 5};
  private static long[] egpNeighborLossOid = new long[] {1, 3, 6, 1, 6, 3, 1, 1, 5, 6};
  private static Lexicon lex = Lexicon.make("nSnmp");

////////////////////////////////////////////////////////////////
//Properties
////////////////////////////////////////////////////////////////
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lastReceivedTrap"

  /**
   * Slot for the {@code lastReceivedTrap} property.
   * This is attached to the Alarm Extension as an NCI diagnostic trap
   * @see #getLastReceivedTrap
   * @see #setLastReceivedTrap
   */
  public static final Property lastReceivedTrap = newProperty(267, "", BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code lastReceivedTrap} property.
   * This is attached to the Alarm Extension as an NCI diagnostic trap
   * @see #lastReceivedTrap
   */
  public String getLastReceivedTrap() { return getString(lastReceivedTrap); }

  /**
   * Set the {@code lastReceivedTrap} property.
   * This is attached to the Alarm Extension as an NCI diagnostic trap
   * @see #lastReceivedTrap
   */
  public void setLastReceivedTrap(String v) { setString(lastReceivedTrap, v, null); }

//endregion Property "lastReceivedTrap"

  //region Property "ignoreUnrecognizedTraps"

  /**
   * Slot for the {@code ignoreUnrecognizedTraps} property.
   * Should unrecognized traps be ignored?
   * @see #getIgnoreUnrecognizedTraps
   * @see #setIgnoreUnrecognizedTraps
   */
  public static final Property ignoreUnrecognizedTraps = newProperty(0, false, null);

  /**
   * Get the {@code ignoreUnrecognizedTraps} property.
   * Should unrecognized traps be ignored?
   * @see #ignoreUnrecognizedTraps
   */
  public boolean getIgnoreUnrecognizedTraps() { return getBoolean(ignoreUnrecognizedTraps); }

  /**
   * Set the {@code ignoreUnrecognizedTraps} property.
   * Should unrecognized traps be ignored?
   * @see #ignoreUnrecognizedTraps
   */
  public void setIgnoreUnrecognizedTraps(boolean v) { setBoolean(ignoreUnrecognizedTraps, v, null); }

//endregion Property "ignoreUnrecognizedTraps"

  //region Property "coldStart"

  /**
   * Slot for the {@code coldStart} property.
   * Information about the coldStart trap
   * @see #getColdStart
   * @see #setColdStart
   */
  public static final Property coldStart = newProperty(0, 
      new BTrapType(
      lex.getText("traps.strings.coldStart"),
      "",
      "null",
      new String[]{},
      coldStartOid,
      0,
      0),
    null);

  /**
   * Get the {@code coldStart} property.
   * Information about the coldStart trap
   * @see #coldStart
   */
  public BTrapType getColdStart() { return (BTrapType)get(coldStart); }

  /**
   * Set the {@code coldStart} property.
   * Information about the coldStart trap
   * @see #coldStart
   */
  public void setColdStart(BTrapType v) { set(coldStart, v, null); }

//endregion Property "coldStart"

  //region Property "warmStart"

  /**
   * Slot for the {@code warmStart} property.
   * the warmStart trap
   * @see #getWarmStart
   * @see #setWarmStart
   */
  public static final Property warmStart = newProperty(0, 
      new BTrapType(
      lex.getText("traps.strings.warmStart"),
      "",
      "null",
      new String[]{},
      warmStartOid,
      1,
      0),
    null);

  /**
   * Get the {@code warmStart} property.
   * the warmStart trap
   * @see #warmStart
   */
  public BTrapType getWarmStart() { return (BTrapType)get(warmStart); }

  /**
   * Set the {@code warmStart} property.
   * the warmStart trap
   * @see #warmStart
   */
  public void setWarmStart(BTrapType v) { set(warmStart, v, null); }

//endregion Property "warmStart"

  //region Property "linkDown"

  /**
   * Slot for the {@code linkDown} property.
   * the linkDown trap
   * @see #getLinkDown
   * @see #setLinkDown
   */
  public static final Property linkDown = newProperty(0, 
      new BTrapType(
      lex.getText("traps.strings.linkDown"),
      "",
      "null",
      new String[]{},
      linkDownOid,
      2,
      0),
    null);

  /**
   * Get the {@code linkDown} property.
   * the linkDown trap
   * @see #linkDown
   */
  public BTrapType getLinkDown() { return (BTrapType)get(linkDown); }

  /**
   * Set the {@code linkDown} property.
   * the linkDown trap
   * @see #linkDown
   */
  public void setLinkDown(BTrapType v) { set(linkDown, v, null); }

//endregion Property "linkDown"

  //region Property "linkUp"

  /**
   * Slot for the {@code linkUp} property.
   * the linkUp trap
   * @see #getLinkUp
   * @see #setLinkUp
   */
  public static final Property linkUp = newProperty(0, 
      new BTrapType(
      lex.getText("traps.strings.linkUp"),
      "",
      "null",
      new String[]{},
      linkUpOid,
      3,
      0),
    null);

  /**
   * Get the {@code linkUp} property.
   * the linkUp trap
   * @see #linkUp
   */
  public BTrapType getLinkUp() { return (BTrapType)get(linkUp); }

  /**
   * Set the {@code linkUp} property.
   * the linkUp trap
   * @see #linkUp
   */
  public void setLinkUp(BTrapType v) { set(linkUp, v, null); }

//endregion Property "linkUp"

  //region Property "authenticationFailure"

  /**
   * Slot for the {@code authenticationFailure} property.
   * the authenticationFailure trap
   * @see #getAuthenticationFailure
   * @see #setAuthenticationFailure
   */
  public static final Property authenticationFailure = newProperty(0, 
      new BTrapType(
      lex.getText("traps.strings.authenticationFailure"),
      "",
      "null",
      new String[]{},
      authenticationFailureOid,
      4,
      0),
    null);

  /**
   * Get the {@code authenticationFailure} property.
   * the authenticationFailure trap
   * @see #authenticationFailure
   */
  public BTrapType getAuthenticationFailure() { return (BTrapType)get(authenticationFailure); }

  /**
   * Set the {@code authenticationFailure} property.
   * the authenticationFailure trap
   * @see #authenticationFailure
   */
  public void setAuthenticationFailure(BTrapType v) { set(authenticationFailure, v, null); }

//endregion Property "authenticationFailure"

  //region Property "egpNeighborLoss"

  /**
   * Slot for the {@code egpNeighborLoss} property.
   * the egpNeighborLoss trap
   * @see #getEgpNeighborLoss
   * @see #setEgpNeighborLoss
   */
  public static final Property egpNeighborLoss = newProperty(0, 
      new BTrapType(
      lex.getText("traps.strings.egpNeighborLoss"),
      "",
      "null",
      new String[]{},
      egpNeighborLossOid,
      5,
      0),
    null);

  /**
   * Get the {@code egpNeighborLoss} property.
   * the egpNeighborLoss trap
   * @see #egpNeighborLoss
   */
  public BTrapType getEgpNeighborLoss() { return (BTrapType)get(egpNeighborLoss); }

  /**
   * Set the {@code egpNeighborLoss} property.
   * the egpNeighborLoss trap
   * @see #egpNeighborLoss
   */
  public void setEgpNeighborLoss(BTrapType v) { set(egpNeighborLoss, v, null); }

//endregion Property "egpNeighborLoss"

  //region Action "clear"

  /**
   * Slot for the {@code clear} action.
   * clear all traps
   * @see #clear()
   */
  public static final Action clear = newAction(128, null);

  /**
   * Invoke the {@code clear} action.
   * clear all traps
   * @see #clear
   */
  public void clear() { invoke(clear, null, null); }

//endregion Action "clear"

  //region Topic "receivedTrap"

  /**
   * Slot for the {@code receivedTrap} topic.
   * This event is fired when we receive a trap
   * @see #fireReceivedTrap
   */
  public static final Topic receivedTrap = newTopic(8, null);

  /**
   * Fire an event for the {@code receivedTrap} topic.
   * This event is fired when we receive a trap
   * @see #receivedTrap
   */
  public void fireReceivedTrap(BAlarmRecord event) { fire(receivedTrap, event, null); }

//endregion Topic "receivedTrap"

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is loaded after the property slots above are declared, so every slot exists by the time
   * the type is built.
   */
  public static final Type TYPE = Sys.loadType(BSnmpAlarmDeviceExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public void doRouteAlarm(BAlarmRecord record)
    throws Exception
  {
    System.out.println("To doRouteAlarm");
  }

  public BBoolean doAckAlarm(BAlarmRecord record)
    throws Exception
  {
    // The record is marked acked and handed back to the alarm service. A failure anywhere in here
    // is logged and reported as false, not rethrown.
    try
    {
      BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      record.setAckTime(Clock.time());
      record.setAckState(BAckState.acked);
      record.setAckRequired(false);
      as.routeAlarm(record);
    }
    catch (Exception ex)
    {
      // The device may not sit under a network yet, so logging is skipped when there is none.
      if (getNetwork() != null)
      {
        ((BSnmpNetwork)getNetwork()).log().severe("Could not route acknowledgement to alarm class:  " + ex.toString());
      }
      return BBoolean.make(false);
    }
    return BBoolean.make(true);
  }

  /**
   * Only BTrapType children are accepted, so every dynamic slot added through addEntry holds a
   * trap template.
   */
  public boolean isChildLegal(final BComponent child)
  {
    if (child instanceof BTrapType)
    {
      return true;
    }
    return false;
  }
  
  /**
   * The unsolicited snmp trap handler calls this method when a
   * trap is received.  This method generates the alert object for the Niagara system.
   * @param alarmData the alarm data facets for the alert.
   * @param trapMessage the string describing the trap, used for displaying in config tool.
   */
  
  public void issueTrapAlert(BFacets alarmData, String trapMessage)
  {
    // The alarm class is copied from this extension on every call, so a change to it affects the
    // next trap without a restart.
    alarmSupport.setAlarmClass(getAlarmClass());
    BAlarmRecord alert = null;
    try
    {
      alert = alarmSupport.newAlert(alarmData);
    }
    catch (Exception ex)
    {
      // If the alert can't be built, alert stays null and nothing below runs. lastReceivedTime,
      // lastReceivedTrap and the receivedTrap event then all keep their previous values.
      if (getNetwork() != null)
      {
        ((BSnmpNetwork)getNetwork()).log().severe("Could not generate SNMP trap alert for " + getDevice().getName() + " " + ex.toString());
      }
    }
    if (alert != null)
    {
      // These are only updated after an alert was created, so they always describe a trap that
      // actually produced an alarm record.
      setLastReceivedTime(BAbsTime.make());
      setLastReceivedTrap(trapMessage);
      fireReceivedTrap(alert);
    }
  }


/**
 * Get an array of BTrapType objects that contains
 * all the traps enabled for this device.
 *
 * @return Enabled traps for this device.
 */
  public synchronized BTrapType[] getTrapList()
  {
    // getSlotCount() is an upper bound on the number of BTrapType properties, so temp can never
    // overflow. It is trimmed to the real count below.
    BTrapType[] temp = new BTrapType[getSlotCount()];
    int count = 0;
    // Both the six frozen generic-trap properties and the dynamic trap slots are BTrapType, so all
    // of them are returned.
    for (SlotCursor<Property> c = getProperties(); c.next(BTrapType.class); )
    {
      temp[count] = (BTrapType)c.get();
      count++;
    }
    BTrapType[] result = new BTrapType[count];
    System.arraycopy(temp, 0, result, 0, count);
    return result;
  }

/**
 * Adds a single trap entry.
 *
 * @param entry new BTrapType entry to add
 */
  public void addEntry(BTrapType entry)
  {
    // The trap name becomes the slot name. Names that aren't valid slot names are escaped first.
    String name = entry.getTrapName();
    if (!SlotPath.isValidName(name))
    {
      name = SlotPath.escape(name);
    }
    // Name clashes get a numeric suffix that starts at 2. If "linkUp" is taken, it tries
    // "linkUp_2", then "linkUp_3", and so on. Each retry strips the suffix after the last '_' and
    // puts on the next number.
    int count = 2;
    boolean firstRename = true;
    while (getSlot(name) != null)
    {
      if (firstRename)
      {
        name = name + "_" + count;
        firstRename = false;
      }
      else
      {
        name = name.substring(0, name.lastIndexOf('_')) + "_" + count;
      }
      count++;
    }
    add(name, entry);
  }

/**
 * Removes all traps from this device.
 *
 */
  public void clearEntries()
  {
    // This removes the dynamic trap slots. The frozen generic-trap properties stay, so getTrapList
    // still returns them afterwards.
    removeAll(null);
  }

/**
 * Clears all traps from the list.
 *
 */
  public void doClear()
  {
    clearEntries();
    BComponentSpace space = getComponentSpace();
    if (space != null)
    {
      // The space is told about the change so that remote views drop the removed slots.
      space.update(this, 0);
    }
  }

/**
 * Sets the current list of traps to the specified list.
 *
 * @param trapList the list of traps to set.
 */
  public void setTrapList(BTrapType[] trapList)
  {
    // The list is replaced wholesale, so order and duplicates follow trapList exactly. Names may
    // be renumbered by addEntry.
    clearEntries();
    BComponentSpace space = getComponentSpace();
    if (space != null)
    {
      space.update(this, 0);
    }
    // A null list just leaves the extension cleared.
    if (trapList != null)
    {
      for (int i = 0; i < trapList.length; i++)
      {
        addEntry(trapList[i]);
      }
    }
    if (space != null)
    {
      space.update(this, 0);
    }
  }

/**
 * Adds the traps in the specified list to the current list of traps.
 *
 * @param list the new traps to add to the device.
 */
  public void addTrapsToList(BTrapType[] list)
  {
    // The frozen generic traps show up in trapList as well as the dynamic ones. Copies are made
    // throughout because setTrapList clears the existing slots before re-adding them.
    BTrapType[] trapList = getTrapList();
    int found = 0; //number that were already in the list
    for (int i = 0; i < list.length; i++)
    {
      if (listContainsTrap(trapList, list[i]))
      {
        found++;
      }
    }
    // found only counts entries of list that match existing traps. If list itself contains two
    // equal new traps, both are added.
    BTrapType[] addList = new BTrapType[list.length - found];  //new list that will have new traps to add
    int count = 0;
    for (int i = 0; i < list.length; i++)
    {
      if (!listContainsTrap(trapList, list[i]))
      {
        addList[count] = (BTrapType)list[i].newCopy();
        count++;
      }
    }
    BTrapType[] newList = new BTrapType[trapList.length + addList.length]; //create a new list to hold the new traps
    int dynamicCount = 0;
    for (int i = 0; i < trapList.length; i++)
    {
      // The frozen generic traps survive clearEntries, so only the dynamic ones are copied.
      if (!trapList[i].getPropertyInParent().isFrozen())
      {
        newList[dynamicCount] = (BTrapType)trapList[i].newCopy();
        dynamicCount++;
      }
    }
    for (int i = 0; i < addList.length; i++)
    {
      newList[dynamicCount + i] = (BTrapType)addList[i].newCopy();
    }
    BTrapType[] trimmedList = new BTrapType[dynamicCount + addList.length];
    System.arraycopy(newList, 0, trimmedList, 0, trimmedList.length);
    setTrapList(trimmedList);
  }

/**
 * Remove a specified set of traps from the trap list.
 *
 * @param removeList this list of traps to remove.
 */
  public void removeTrapsFromList(BTrapType[] removeList)
  {
    BTrapType[] trapList = getTrapList();

    // newList keeps only the dynamic traps that aren't in removeList, as the frozen generic traps
    // survive clearEntries. It is trimmed to the number of traps the filter below actually keeps.
    BTrapType[] newList = new BTrapType[trapList.length];
    int count = 0;
    for (int i = 0; i < trapList.length; i++)
    {
      if (!listContainsTrap(removeList, trapList[i]) && !trapList[i].getPropertyInParent().isFrozen())
      {
        newList[count] = (BTrapType)trapList[i].newCopy();
        count++;
      }
    }
    BTrapType[] trimmedList = new BTrapType[count];
    System.arraycopy(newList, 0, trimmedList, 0, count);

    setTrapList(trimmedList);
  }

/**
 * Does the given trap list contain the specified trap?
 *
 * @param list the list to check.
 * @param trap the trap to compare.
 * @return true if the trap is found in the list.
 */
  private static boolean listContainsTrap(BTrapType[] list, BTrapType trap)
  {
    // since it is sometimes possible to have duplicated in list being
    // compared, the order of trap and list elements in compareTraps is important
    for (int j = 0; j < list.length; j++)
    {
      if (trap.compareTraps(list[j]))
      {
        return true;
      }
    }
    return false;
  }

/**
 * Lookup a trap type by its OID, returns null if not found.
 *
 * @param oidVal the oid to lookup.
 * @return the BTrapType object that has a matching oid.
 */
  public BTrapType getTrapTypeByOID(SnmpOID oidVal)
  {
    BTrapType[] trapList = getTrapList();
    // Null is returned when the OID has no value, and also when no trap matches.
    long[] oid = oidVal.toValue();
    // if oid is null
    if (oid == null)
    {
      return null;
    }
    for (int i = 0; i < trapList.length; i++)
    {
      long[] trapOid = trapList[i].getOid();
      // if trapOid is null, short cut
      if (trapOid != null && oid.length == trapOid.length)
      {
        boolean match = true;
        for (int j = 0; j < oid.length; j++)
        {
          if (oid[j] != trapOid[j])
          {
            match = false;
          }
        }
        if (match) //trap found
        {
          return trapList[i];
        }
      }
    }
    return null;
  }
  
  /**
   * 
   * Lookup a trap type by its generic and specific type, returns null if not found.
   * 
   * Used typically with SNMP Version 1 Traps
   * 
   */
  
  public BTrapType getTrapTypeByGenericSpecific(String enterprise, int generic, int specific)
  {
    BTrapType[] trapList =  getTrapList();
    for (int i=0;i<trapList.length;i++)
    {
      // Only entries with matching generic and specific numbers are considered. Among those, the
      // first one whose OID equals enterprise wins, or the first one at all when enterprise is
      // "1.3.6.1.2.1.11".
      if (trapList[i].getGenericType() == generic)
      {
        if (trapList[i].getSpecificType() == specific)
        {
          //This logic is needed because if there is a vendor trap
          //that uses generic values > 0, it will also have an
          //enterprise OID.  If a real generic trap is being looked
          //for it will not have an enterprise OID but have an SNMPv2
          //OID, which we can assume is the reason it has been passed
          //to this method.
          if ((SnmpUtil.longArrayToString(trapList[i].getOid()).equals(enterprise)) || 
              (("1.3.6.1.2.1.11").equals(enterprise)))
          {
            return trapList[i];
          }
        }
      }
    }
    return null;
  }

/**
 * Lookup a generic trap type by its generic and specific type,
 * returns null if not found.  The generic traps are the same for
 * all snmp devices.
 *
 * @return the matching generic snmp trap
 */
  public static final BTrapType getGenericTrapType(int genType, int specType)
  {
    // This searches the static genericTrapList, not this device's configured traps, so the result
    // is the same for every device.
    for (int i = 0; i < genericTrapList.length; i++)
    {
      if (genericTrapList[i].getGenericType() == genType)
      {
        if (genericTrapList[i].getSpecificType() == specType)
        {
          return genericTrapList[i];
        }
      }
    }
    return null;
  }

/**
 * Lookup a generic trap type by its OID, returns null if not found.
 *
 * @param oidVal the oid to lookup.
 * @return the BTrapType object that has a matching oid.
 */
  public static final BTrapType getGenericTrapType(SnmpOID oidVal)
  {
    long[] oid = oidVal.toValue();
    // if oid is null
    if (oid == null)
    {
      return null;
    }
    for (int i = 0; i < genericTrapList.length; i++)
    {
      long[] trapOid = genericTrapList[i].getOid();
      if (oid.length == trapOid.length)
      {
        boolean match = true;
        for (int j = 0; j < oid.length; j++)
        {
          if (oid[j] != trapOid[j])
          {
            match = false;
          }
        }
        if (match) //trap found
        {
          return genericTrapList[i];
        }
      }
    }
    return null;
  }


  private AlarmSupport alarmSupport = new AlarmSupport(this, "");
  /**
   * The entries mirror the generic-trap property defaults, using generic types 0..5 with specific
   * type 0. getGenericTrapType depends on that numbering.
   */
  private static BTrapType[] genericTrapList =
  {
      new BTrapType(lex.getText("traps.strings.coldStart"), "", "null", new String[0], coldStartOid, 0, 0),
      new BTrapType(lex.getText("traps.strings.warmStart"), "", "null", new String[0], warmStartOid, 1, 0),
      new BTrapType(lex.getText("traps.strings.linkDown"), "", "null", new String[0], linkDownOid, 2, 0),
      new BTrapType(lex.getText("traps.strings.linkUp"), "", "null", new String[0], linkUpOid, 3, 0),
      new BTrapType(lex.getText("traps.strings.authenticationFailure"), "", "null",
        new String[0], authenticationFailureOid, 4, 0),
      new BTrapType(lex.getText("traps.strings.egpNeighborLoss"), "", "null", new String[0], egpNeighborLossOid, 5, 0)
    };

}
