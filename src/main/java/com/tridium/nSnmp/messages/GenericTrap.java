/*
 * Sends standard SNMP traps whose type is passed in and whose specific type is always 0.
 */
package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.BSnmpNetwork;

/**
 * GenericTrap
 */
public class GenericTrap
  extends SnmpTrap
{
  public GenericTrap(BSnmpNetwork snmp, int type)
  {
    super(snmp, type, 0);
  }

  public static void sendColdStart(BSnmpNetwork snmp)
  {
    GenericTrap trap = new GenericTrap(snmp, 0);
    trap.send();
  }
}
