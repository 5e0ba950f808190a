// Stand-in for the LonWorks driver framework's repeat and transmit timer (its time in milliseconds) (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonRepeatTimer extends BFrozenEnum
{
  public static final int T16 = 0;
  public static final int T24 = 1;
  public static final int T32 = 2;
  public static final int T48 = 3;
  public static final int T64 = 4;
  public static final int T96 = 5;
  public static final int T128 = 6;
  public static final int T192 = 7;
  public static final int T256 = 8;
  public static final int T384 = 9;
  public static final int T512 = 10;
  public static final int T768 = 11;
  public static final int T1024 = 12;
  public static final int T1536 = 13;
  public static final int T2048 = 14;
  public static final int T3072 = 15;
  public static final BLonRepeatTimer t16 = new BLonRepeatTimer(T16);
  public static final BLonRepeatTimer t24 = new BLonRepeatTimer(T24);
  public static final BLonRepeatTimer t32 = new BLonRepeatTimer(T32);
  public static final BLonRepeatTimer t48 = new BLonRepeatTimer(T48);
  public static final BLonRepeatTimer t64 = new BLonRepeatTimer(T64);
  public static final BLonRepeatTimer t96 = new BLonRepeatTimer(T96);
  public static final BLonRepeatTimer t128 = new BLonRepeatTimer(T128);
  public static final BLonRepeatTimer t192 = new BLonRepeatTimer(T192);
  public static final BLonRepeatTimer t256 = new BLonRepeatTimer(T256);
  public static final BLonRepeatTimer t384 = new BLonRepeatTimer(T384);
  public static final BLonRepeatTimer t512 = new BLonRepeatTimer(T512);
  public static final BLonRepeatTimer t768 = new BLonRepeatTimer(T768);
  public static final BLonRepeatTimer t1024 = new BLonRepeatTimer(T1024);
  public static final BLonRepeatTimer t1536 = new BLonRepeatTimer(T1536);
  public static final BLonRepeatTimer t2048 = new BLonRepeatTimer(T2048);
  public static final BLonRepeatTimer t3072 = new BLonRepeatTimer(T3072);
  public static final BLonRepeatTimer DEFAULT = t16;

  public static BLonRepeatTimer make(int ordinal) { return (BLonRepeatTimer)t16.getRange().get(ordinal, false); }
  public static BLonRepeatTimer make(String tag) { return (BLonRepeatTimer)t16.getRange().get(tag); }

  /** The timer's time in milliseconds. */
  public int getTime() { return Integer.parseInt(getTag().substring(1)); }

  private BLonRepeatTimer(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonRepeatTimer.class);
}

