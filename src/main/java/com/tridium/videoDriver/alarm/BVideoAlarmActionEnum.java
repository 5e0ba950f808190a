package com.tridium.videoDriver.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum that indicates the type of action for new alarms and
 * alarm acks. Either load a video, or do nothing.
 *
 */
public final class BVideoAlarmActionEnum
  extends BFrozenEnum
{

  //region Enum Construction and Static Factory Methods
  public static final int LOAD_VIDEO = 0;  // builtin
  /**
   * Ordinals are persisted, so existing values must keep their numbers; new actions go after this
   * one.
   */
  public static final int NO_ACTION = 1;  // builtin

  public static final BVideoAlarmActionEnum loadVideo = new BVideoAlarmActionEnum(LOAD_VIDEO);  // builtin
  public static final BVideoAlarmActionEnum noAction = new BVideoAlarmActionEnum(NO_ACTION);  // builtin

  public static BVideoAlarmActionEnum make(int ordinal) {
    // The false argument makes an unknown ordinal fail rather than return a dynamic value.
    return (BVideoAlarmActionEnum)loadVideo.getRange().get(ordinal, false);
  }

  public static BVideoAlarmActionEnum make(String tag) {
    // Looks up by tag name, as stored in a saved value.
    return (BVideoAlarmActionEnum)loadVideo.getRange().get(tag);
  }

  private BVideoAlarmActionEnum(int ordinal) {super(ordinal);}
  //endregion

  //region Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoAlarmActionEnum.class);
  //endregion

  //region Fields
  public static final BVideoAlarmActionEnum DEFAULT = loadVideo;
  //endregion


}
