/*
 * Feeds alarms into the SNMP network found through the station's service lookup. When the
 * snmpAlarmTable option is on and the recipient is running, initAlarmTable runs a BQL query over
 * open alarms in the subscribed classes and adds copies of the accepted ones to the network's
 * alarm table; started and any change of that option trigger it. handleAlarm takes each
 * unacknowledged alarm, stores it in that table or wraps it in a standalone entry, and may send a
 * v1/v2 or v3 trap. The trap uses either the network's default manager settings or this
 * recipient's own networkManagerConfig.
 */
package com.tridium.nSnmp.services;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.datatypes.BNetworkManagerConfiguration;
import com.tridium.nSnmp.messages.AlarmTrap;
import com.tridium.nSnmp.messages.SnmpV3AlarmTrap;
import com.tridium.nSnmp.mib.table.AlarmEntry;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BSnmpRecipient
  extends BAlarmRecipient
{
  /**
   * Shared lexicon whose texts label the true and false facets of the snmpAlarmTable property.
   */
  static public Lexicon lex = Lexicon.make("snmp");

  /*-
  class BSnmpRecipient
  {
    properties
    {
      networkManagerConfig : BNetworkManagerConfiguration
        default {[  new BNetworkManagerConfiguration() ]}
     }
   }
   -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/

////////////////////////////////////////////////////////////////
// Property "networkManagerConfig"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>networkManagerConfig</code> property.
   * @see #getNetworkManagerConfig
   * @see #setNetworkManagerConfig
   */
  public static final Property networkManagerConfig = newProperty(0, new BNetworkManagerConfiguration(), null);

  /**
   * Get the <code>networkManagerConfig</code> property.
   * @see #networkManagerConfig
   */
  public BNetworkManagerConfiguration getNetworkManagerConfig() { return (BNetworkManagerConfiguration)get(networkManagerConfig); }

  /**
   * Set the <code>networkManagerConfig</code> property.
   * @see #networkManagerConfig
   */
  public void setNetworkManagerConfig(BNetworkManagerConfiguration v) { set(networkManagerConfig, v, null); }

////////////////////////////////////////////////////////////////
// Property "snmpAlarmTable"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>snmpAlarmTable</code> property.
   * @see #getSnmpAlarmTable
   * @see #setSnmpAlarmTable
   */
  public static final Property snmpAlarmTable = newProperty(0, true, BFacets.makeBoolean(lex.getText("recipient.strings.storeAlarms"), lex.getText("recipient.strings.discardAlarms")));

  /**
   * Get the <code>snmpAlarmTable</code> property.
   * @see #snmpAlarmTable
   */
  public boolean getSnmpAlarmTable() { return getBoolean(snmpAlarmTable); }

  /**
   * Set the <code>snmpAlarmTable</code> property.
   * @see #snmpAlarmTable
   */
  public void setSnmpAlarmTable(boolean v) { setBoolean(snmpAlarmTable, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BSnmpRecipient.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------+*/

  /** @exclude */
  public void started() throws Exception

  {
    // Loads open alarms into the table at startup; initAlarmTable returns at once when the table
    // option is off.
    initAlarmTable();
  }

  /** @exclude */
  public void changed(Property prop, Context context)

  {
    super.changed(prop, context);

    // Changes made before start are ignored here, since started loads the table anyway.
    if (!isRunning())
    {
      return;
    }

    // Turning the option on reloads open alarms; turning it off only makes initAlarmTable return,
    // and this code removes no entries already added.
    if (prop == snmpAlarmTable)
    {
      initAlarmTable();
    }
  }

  /*
   * Query the alarm database and load matching alarms into snmp alarm table
   */
  private void initAlarmTable()
  {
    if (!getSnmpAlarmTable())
    {
      return;
    }

    String query = getInitialAlarmQuery();

    BOrd ord = BOrd.make(query.toString());
    // Resolving the query ord yields a table of alarm records; the raw cast assumes every row is a
    // BAlarmRecord.
    BITable<BAlarmRecord> result = (BITable)ord.resolve().get();
    TableCursor cursor = result.cursor();

    while (cursor.next())
    {
      BAlarmRecord alarm = (BAlarmRecord)cursor.get();
      // Only records that pass this recipient's accept check are stored, and each is stored as a
      // copy rather than the database record itself.
      if (accept(alarm))
      {
        snmp().alarms().addAlarmEntry((BAlarmRecord)alarm.newCopy());
      }
    }
  }

  public void handleAlarm(BAlarmRecord alarmRecord)
  {
    try
    {
      // Acknowledged alarms are neither stored nor sent as traps.
      if (!alarmRecord.isAcknowledged())
      {
        AlarmEntry entry;
        if (getSnmpAlarmTable())
        {
          entry = snmp().alarms().addAlarmEntry(alarmRecord);
        }
        else
        {
          // With the table off, the entry is built directly with a second argument of 0 and kept
          // out of the network's table.
          entry = new AlarmEntry(alarmRecord, 0);
        }

        // Traps go out only while the network's communication is active and routing is enabled;
        // the default-manager branch passes the network so its settings and version apply, the
        // other passes this recipient so its own configuration applies.
        if (snmp().isCommActive() && getNetworkManagerConfig().getRouteAlarmsToNetworkManager())
        {
          if (getNetworkManagerConfig().getUseDefaultNetworkManager())
          {
            if (snmp().getDefaultNetworkManagerSnmpVersion() == 3)
            {
              SnmpV3AlarmTrap.sendAlarmTrap(snmp(), entry);
            }
            else
            {
              AlarmTrap.sendAlarmTrap(snmp(), entry);
            }
          }
          else
          {
            if (getNetworkManagerConfig().getNetworkManagerSnmpVersion() == 3)
            {
              SnmpV3AlarmTrap.sendAlarmTrap(this, entry);
            }
            else
            {
              AlarmTrap.sendAlarmTrap(this, entry);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // A null network means the service lookup found nothing, so the error goes to standard
      // output instead of the network log.
      if (snmp() == null)
      {
        System.out.println("Exception generated in SnmpRecipient.  Could not find SnmpNetwork.  " + e);
      }
      else
      {
        snmp().log().severe("Exception generated in SnmpRecipient. " + e.toString());
      }

    }
  }

  /*
   * Generate a BQL query appropriate for the alarm classes the recipient
   * is set to accept.
   */
  public String getInitialAlarmQuery()

  {
    // For classes A, B and C the result is "alarm:|bql:select * from openAlarms where (alarmClass
    // = 'A' or (alarmClass = 'B' or (alarmClass = 'C')))", because each class after the first
    // opens a parenthesis and parenth closes them all afterwards.
    String[] subscribedAlarmClasses = getSubscribedAlarmClasses();

    StringBuffer bqlQuery = new StringBuffer("alarm:|bql:select * from openAlarms");

    int count = 0;
    int parenth = 0;
    StringBuffer whereClause = new StringBuffer();

    for (int i = 0; i < subscribedAlarmClasses.length; i++)
    {
      String ac = subscribedAlarmClasses[i];
      if (count > 0)
      {
        whereClause.append(" or ");
        whereClause.append("(");
        parenth += 1;
      }
      count++;
      whereClause.append("alarmClass = '" + SlotPath.escape(ac) + "'");
    }

    for (int i = 0; i < parenth; i++)
    {
      whereClause.append(")");
    }

    if (whereClause.length() > 0)
    {
      bqlQuery.append(" where (");
      bqlQuery.append(whereClause.toString() + ")");
    }
    else
    {
      // With no subscribed classes the query filters on the literal class name null instead of
      // selecting every open alarm.
      bqlQuery.append(" where alarmClass = 'null'");
    }

    return bqlQuery.toString();
  }

  public BSnmpNetwork snmp()
  {
    // The network is looked up on each call, not cached.
    return ((BSnmpNetwork)Sys.getService(BSnmpNetwork.TYPE));
  }

}
