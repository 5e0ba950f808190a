// Stand-in for the BACnet driver's time of day (255 in a field is the wildcard) (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetTime extends BSimple
{
  public static BBacnetTime make(int hour, int minute, int second, int hundredth) { return new BBacnetTime(hour, minute, second, hundredth); }
  private BBacnetTime(int h, int m, int s, int c) { this.h = h; this.m = m; this.s = s; this.c = c; }
  public static final BBacnetTime DEFAULT = make(255, 255, 255, 255);

  public int getHour() { return h; }
  public int getMinute() { return m; }
  public int getSecond() { return s; }
  public int getHundredth() { return c; }

  public boolean equals(Object o) { return o instanceof BBacnetTime && o.toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }
  public String toString() { return f(h) + ":" + f(m) + ":" + f(s) + "." + f(c); }
  private static String f(int v) { return v == 255 ? "*" : String.format("%02d", v); }
  private static int p(String v) { return v.equals("*") ? 255 : Integer.parseInt(v); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String t)
  {
    String[] a = t.trim().split("[:.]");
    return make(p(a[0]), p(a[1]), p(a[2]), p(a[3]));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTime.class);

  private final int h, m, s, c;
}

