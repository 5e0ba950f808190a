package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Kind of a learned CCN device: the network learn marks an element of bus 0 whose number is a
 * known bridge bus as a bridge (2), every other answering element as a controller (1).
 */
public final class BCcnDeviceTypeEnum extends BFrozenEnum
{
  public static final int UNKNOWN = 0;
  public static final int CONTROLLER = 1;
  public static final int BRIDGE = 2;

  public static final BCcnDeviceTypeEnum Unknown = new BCcnDeviceTypeEnum(UNKNOWN);
  public static final BCcnDeviceTypeEnum Controller = new BCcnDeviceTypeEnum(CONTROLLER);
  public static final BCcnDeviceTypeEnum Bridge = new BCcnDeviceTypeEnum(BRIDGE);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnDeviceTypeEnum.class);

  /** The kind for a learned device type; any other number is Unknown. */
  public static BCcnDeviceTypeEnum make(int ordinal)
  {
    if (ordinal == CONTROLLER) return Controller;
    if (ordinal == BRIDGE) return Bridge;
    return Unknown;
  }

  private BCcnDeviceTypeEnum(int ordinal) { super(ordinal); }
}
