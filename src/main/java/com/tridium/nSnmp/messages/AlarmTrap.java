/*
 * Builds SNMP traps that carry one alarm's details and sends them either through the network's
 * default manager or to a single recipient. Each constructor picks the trap type based on whether
 * an alarm entry is given. Then init appends the alarm's fields as string or integer variables in
 * a fixed order. The static helpers build and send a trap in one call.
 */
package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.mib.table.AlarmEntry;
import com.tridium.nSnmp.services.BSnmpRecipient;

public class AlarmTrap
  extends SnmpTrap
{
  public AlarmTrap(BSnmpNetwork snmp, AlarmEntry entry)
  {
    // A non-null entry gives generic type 6 with specific type 1. A null entry gives 0 and 0, so
    // init adds no variables and never reads from the null entry.
    super(snmp, entry != null ? 6 : 0, entry != null ? 1 : 0);
    init(entry, snmp.getDefaultNetworkManagerSnmpVersion());
  }
  
  public AlarmTrap(BSnmpRecipient recipient, AlarmEntry entry)
  {
    super(recipient, entry != null ? 6 : 0, entry != null ? 1 : 0);
    init(entry, recipient.getNetworkManagerConfig().getNetworkManagerSnmpVersion() );
  }
  
  private void init(AlarmEntry entry, int snmpVersion)
  {
    // generic type 6 is enterpriseSpecific, used only when an alarm entry is present
    if (genericType == 6)
    {
      // These variable OIDs differ only in their last arc, which numbers the fields 1 to 14 in the
      // order they are added.
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.1", entry.getTimestampString());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.2", entry.getUuid());
      addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.3", entry.getSourceState());
      addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.4", entry.getAckState());
      addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.5", entry.getAckRequired());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.6", entry.getSource());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.7", entry.getAlarmClass());
      addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.8", entry.getPriority());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.9", entry.getNormalTime());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.10", entry.getAckTime());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.11", entry.getUser());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.12", entry.getAlarmData());
      addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.13", entry.getAlarmTransition());
      addStringVariable("1.3.6.1.4.1.4131.1.3.1.14", entry.getLastUpdate());
    }
  }
  
  public static void sendAlarmTrap(BSnmpNetwork snmp, AlarmEntry entry)
  {
    AlarmTrap trap = new AlarmTrap(snmp, entry);
    trap.send();
  }
  public static void sendAlarmTrap(BSnmpRecipient recipient, AlarmEntry entry)
  {
    AlarmTrap trap = new AlarmTrap(recipient, entry);
    trap.send();
  }

}
