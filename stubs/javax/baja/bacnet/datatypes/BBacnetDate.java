// Stand-in for the BACnet driver's date (255 in a field is the wildcard; year as years since 1900) (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetDate extends BSimple
{
  public static BBacnetDate make(int year, int month, int dayOfMonth, int dayOfWeek) { return new BBacnetDate(year, month, dayOfMonth, dayOfWeek); }
  private BBacnetDate(int y, int m, int d, int w) { this.y = y; this.m = m; this.d = d; this.w = w; }
  public static final BBacnetDate DEFAULT = make(255, 255, 255, 255);

  public int getYear() { return y; }
  public int getMonth() { return m; }
  public int getDayOfMonth() { return d; }
  public int getDayOfWeek() { return w; }

  public boolean equals(Object o) { return o instanceof BBacnetDate && o.toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }
  public String toString() { return f(y) + "-" + f(m) + "-" + f(d) + " " + f(w); }
  private static String f(int v) { return v == 255 ? "*" : String.valueOf(v); }
  private static int p(String v) { return v.equals("*") ? 255 : Integer.parseInt(v); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String t)
  {
    String[] a = t.trim().split("[- ]");
    return make(p(a[0]), p(a[1]), p(a[2]), p(a[3]));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDate.class);

  private final int y, m, d, w;
}

