/*
 * Defines a frozen Niagara enum with two values, coldStart (ordinal 0) and warmStart (ordinal 1),
 * each built once as a static instance and looked up by ordinal or tag through the range of
 * coldStart.
 */
package com.tridium.bacnetAws.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents the command list for Bacnet device reinitialization
 *
 */
/*
 *  0 coldStart 
 *  1 warmStart
 */
public final class BReinitializeCommand extends BFrozenEnum {

  public static final int COLD_START     = 0;
  public static final int WARM_START     = 1;

  public static final BReinitializeCommand coldStart      = new BReinitializeCommand(COLD_START);
  public static final BReinitializeCommand warmStart      = new BReinitializeCommand(WARM_START);

  /**
   * Both make methods look up the shared range of the enum and return one of the two static
   * instances, so results can be compared with ==.
   */
  public static BReinitializeCommand make(int ord)     { return (BReinitializeCommand)coldStart.getRange().get(ord, false); }
  public static BReinitializeCommand make(String tag)  { return (BReinitializeCommand)coldStart.getRange().get(tag); }

  private BReinitializeCommand(int ord) { super(ord); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReinitializeCommand.class);

  /**
   * DEFAULT is the same instance as coldStart.
   */
  public static final BReinitializeCommand DEFAULT = coldStart;

}
