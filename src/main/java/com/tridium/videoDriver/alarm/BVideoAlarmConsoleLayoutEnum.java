/*
 * Defines the ten frozen layouts of the video alarm console, ordinals 0 through 9, each backed by
 * one static instance. The make factories resolve an ordinal or tag through the enum range built
 * from those instances, and DEFAULT picks the plain alarm layout.
 */
package com.tridium.videoDriver.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum for each layout of the video alarm console. Each possible layout
 * dynamically adds one or more viewers.
 *
 */
public final class BVideoAlarmConsoleLayoutEnum
  extends BFrozenEnum
{

  //region Enum Construction and Static Factory Methods
  public static final int ALARM = 0;  // builtin
  /**
   * Ordinals run without gaps from 0 to 9, and each int constant must keep matching the instance
   * built from it below, or make(int) returns a different layout.
   */
  public static final int ALARM_INSTR = 1;  // builtin
  public static final int ALARM_LIVE = 2; // builtin
  public static final int ALARM_PLAYBACK = 3;  // builtin
  public static final int ALARM_LIVE_PLAYBACK = 4;  // builtin
  public static final int ALARM_INSTR_LIVE_PLAYBACK = 5;  // builtin
  public static final int LIVE = 6;
  public static final int PLAYBACK = 7;
  public static final int LIVE_PLAYBACK_H = 8;
  public static final int LIVE_PLAYBACK_V = 9;


  public static final BVideoAlarmConsoleLayoutEnum alarm = new BVideoAlarmConsoleLayoutEnum(ALARM);  // builtin
  public static final BVideoAlarmConsoleLayoutEnum alarm_instr = new BVideoAlarmConsoleLayoutEnum(ALARM_INSTR);  // builtin
  public static final BVideoAlarmConsoleLayoutEnum alarm_live = new BVideoAlarmConsoleLayoutEnum(ALARM_LIVE);  // builtin
  public static final BVideoAlarmConsoleLayoutEnum alarm_playback = new BVideoAlarmConsoleLayoutEnum(ALARM_PLAYBACK);  // builtin
  public static final BVideoAlarmConsoleLayoutEnum alarm_live_playback = new BVideoAlarmConsoleLayoutEnum(ALARM_LIVE_PLAYBACK);  // builtin
  public static final BVideoAlarmConsoleLayoutEnum alarm_instr_live_playback = new BVideoAlarmConsoleLayoutEnum(ALARM_INSTR_LIVE_PLAYBACK);  // builtin
  public static final BVideoAlarmConsoleLayoutEnum live = new BVideoAlarmConsoleLayoutEnum(LIVE);
  public static final BVideoAlarmConsoleLayoutEnum playback = new BVideoAlarmConsoleLayoutEnum(PLAYBACK);
  public static final BVideoAlarmConsoleLayoutEnum live_playback_h = new BVideoAlarmConsoleLayoutEnum(LIVE_PLAYBACK_H);
  public static final BVideoAlarmConsoleLayoutEnum live_playback_v = new BVideoAlarmConsoleLayoutEnum(LIVE_PLAYBACK_V);

  /**
   * Resolves the ordinal through the shared range of this enum, so make(4) yields
   * alarm_live_playback and make(ALARM) yields alarm.
   */
  public static BVideoAlarmConsoleLayoutEnum make(int ordinal) {
    return (BVideoAlarmConsoleLayoutEnum)alarm.getRange().get(ordinal, false);
  }

  /**
   * Resolves by tag through the same range that make(int) uses.
   */
  public static BVideoAlarmConsoleLayoutEnum make(String tag) {
    return (BVideoAlarmConsoleLayoutEnum)alarm.getRange().get(tag);
  }

  /**
   * Private, so the ten static instances are the only values of this enum.
   */
  private BVideoAlarmConsoleLayoutEnum(int ordinal) {super(ordinal);}
  //endregion

  //region Type
  public Type getType() { return TYPE; }
  /**
   * Registers the type, and getType returns it for every instance.
   */
  public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleLayoutEnum.class);
  //endregion

  //region Fields
  public static final BVideoAlarmConsoleLayoutEnum DEFAULT = alarm;
  //endregion


}
