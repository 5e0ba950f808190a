/*
 * Defines a frozen enum of two SNMP versions whose ordinals are 1 and 2 rather than 0 and 1. Both
 * make methods resolve values through the range reached from v1.
 */
package com.tridium.nSnmp.datatypes;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpVersions is A Frozen BEnum type used for parametrizing SNMP support(versions 1 and 2).
 * 
 *
 */
public final class BSnmpVersions
  extends BFrozenEnum
{
/*- BSnmpVersions enum range -*/
  
  public static final int V_1 = 1;
  public static final int V_2 = 2;

  /**
   * The private constructor builds these two constants, and no other instances can be created.
   */
  public static final BSnmpVersions v1 = new BSnmpVersions(V_1);
  public static final BSnmpVersions v2 = new BSnmpVersions(V_2);

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpVersions.class);

/*- ------------------------------------------------------------
    BSnmpVersions Methods
    ----------------------------------------------------------------------- -*/
  
  public static BSnmpVersions make(int ordinal) { return (BSnmpVersions)v1.getRange().get(ordinal, false); }
  
  /**
   * Finds a value by its tag instead of its ordinal, using the same range as make(int).
   */
  public static BSnmpVersions make(String tag) { return (BSnmpVersions)v1.getRange().get(tag); }
  
  private BSnmpVersions(int ordinal) {
    super(ordinal);
  }
  
  /**
   * DEFAULT is the same instance as v1, so DEFAULT == v1 holds.
   */
  public static final BSnmpVersions DEFAULT = v1;

}
