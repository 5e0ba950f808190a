// Stand-in for the framework utilities (javax.baja.util): a set of weekdays, bit n for the weekday of
// ordinal n (sunday = 0); encoded as the weekday tags joined by '|'.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDaysOfWeekBits extends BSimple
{
  public static final BDaysOfWeekBits ALL = new BDaysOfWeekBits(0x7f);
  public static final BDaysOfWeekBits EMPTY = new BDaysOfWeekBits(0);
  public static final BDaysOfWeekBits DEFAULT = ALL;

  public static BDaysOfWeekBits make(int bits) { return new BDaysOfWeekBits(bits & 0x7f); }

  private BDaysOfWeekBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean includes(BWeekday day) { return (bits & (1 << day.getOrdinal())) != 0; }
  public boolean includes(javax.baja.sys.BAbsTime t) { return includes(t.getWeekday()); }
  public boolean isEveryDay() { return bits == 0x7f; }
  public boolean isEmpty() { return bits == 0; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 7; i++)
      if ((bits & (1 << i)) != 0) { if (sb.length() > 0) sb.append('|'); sb.append(BWeekday.make(i).getTag()); }
    return sb.toString();
  }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    int b = 0;
    for (String tag : s.split("\\|"))
    {
      if (tag.trim().isEmpty()) continue;
      try { b |= 1 << ((BWeekday)BWeekday.DEFAULT.decodeFromString(tag)).getOrdinal(); }
      catch (RuntimeException e) { throw new java.io.IOException("bad weekday: " + tag); }
    }
    return make(b);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);

  private final int bits;
}
