/*
 * Frozen enum of an IO channel's kind: three input kinds and two output kinds. Both make methods
 * look values up through universalInput's range, one by ordinal and one by tag. isOutput sorts the
 * kinds into inputs and outputs by ordinal.
 */
package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioIoTypeEnum: the kind of an IO channel of a module.
 */
public final class BNrioIoTypeEnum
  extends BFrozenEnum
{
  public static BNrioIoTypeEnum make(int ordinal)
  {
    return (BNrioIoTypeEnum)universalInput.getRange().get(ordinal, false);
  }

  public static BNrioIoTypeEnum make(String tag)
  {
    return (BNrioIoTypeEnum)universalInput.getRange().get(tag);
  }

  private BNrioIoTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final int UNIVERSAL_INPUT          = 0;
  public static final int DIGITAL_INPUT            = 1;
  public static final int SUPERVISED_DIGITAL_INPUT = 2;
  public static final int RELAY_OUTPUT             = 3;
  public static final int ANALOG_OUTPUT            = 4;

  public static final BNrioIoTypeEnum universalInput         = new BNrioIoTypeEnum(UNIVERSAL_INPUT);
  public static final BNrioIoTypeEnum digitalInput           = new BNrioIoTypeEnum(DIGITAL_INPUT);
  public static final BNrioIoTypeEnum supervisedDigitalInput = new BNrioIoTypeEnum(SUPERVISED_DIGITAL_INPUT);
  public static final BNrioIoTypeEnum relayOutput            = new BNrioIoTypeEnum(RELAY_OUTPUT);
  public static final BNrioIoTypeEnum analogOutput           = new BNrioIoTypeEnum(ANALOG_OUTPUT);

  /**
   * DEFAULT equals universalInput, the same value that BUIPointEntry's ioType starts with.
   */
  public static final BNrioIoTypeEnum DEFAULT = universalInput;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioIoTypeEnum.class);

  /**
   * True for the kinds that the station writes.
   */
  public boolean isOutput()
  {
    // Only ordinals 3 and 4, relay and analog output, count as outputs. The three input kinds
    // return false, and so would any other ordinal not named here.
    return getOrdinal() == RELAY_OUTPUT || getOrdinal() == ANALOG_OUTPUT;
  }
}
