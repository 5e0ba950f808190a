// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums): the baud rates a meter can talk at.
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Eight rates by ordinal, from 300 (ordinal 0) to 38400 (ordinal 7); DEFAULT is 300 baud, while a
 * new device's baudRate starts at 2400.
 */
public final class BMbusBaudRate extends BFrozenEnum
{
  public static final int BAUD300 = 0;
  public static final int BAUD600 = 1;
  public static final int BAUD1200 = 2;
  public static final int BAUD2400 = 3;
  public static final int BAUD4800 = 4;
  public static final int BAUD9600 = 5;
  public static final int BAUD19200 = 6;
  public static final int BAUD38400 = 7;

  public static final BMbusBaudRate baud300 = new BMbusBaudRate(BAUD300);
  public static final BMbusBaudRate baud600 = new BMbusBaudRate(BAUD600);
  public static final BMbusBaudRate baud1200 = new BMbusBaudRate(BAUD1200);
  public static final BMbusBaudRate baud2400 = new BMbusBaudRate(BAUD2400);
  public static final BMbusBaudRate baud4800 = new BMbusBaudRate(BAUD4800);
  public static final BMbusBaudRate baud9600 = new BMbusBaudRate(BAUD9600);
  public static final BMbusBaudRate baud19200 = new BMbusBaudRate(BAUD19200);
  public static final BMbusBaudRate baud38400 = new BMbusBaudRate(BAUD38400);

  public static final BMbusBaudRate DEFAULT = baud300;

  public static BMbusBaudRate make(int ordinal) { return (BMbusBaudRate)baud300.getRange().get(ordinal, false); }

  private BMbusBaudRate(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusBaudRate.class);
}
