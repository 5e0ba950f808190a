// Stand-in for the driver framework's poll frequency (javax.baja.driver.util): which of the poll
// scheduler's rates a pollable is polled at.
package javax.baja.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPollFrequency extends BFrozenEnum
{
  public static final int FAST = 0;
  public static final int NORMAL = 1;
  public static final int SLOW = 2;

  public static final BPollFrequency fast = new BPollFrequency(FAST);
  public static final BPollFrequency normal = new BPollFrequency(NORMAL);
  public static final BPollFrequency slow = new BPollFrequency(SLOW);

  public static final BPollFrequency DEFAULT = normal;

  public static BPollFrequency make(int ordinal) { return (BPollFrequency)normal.getRange().get(ordinal, false); }

  /** Faster rates come first: fast is less than normal, normal less than slow. */
  public int compareTo(BPollFrequency f) { return Integer.compare(getOrdinal(), f.getOrdinal()); }

  private BPollFrequency(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollFrequency.class);
}
