package javax.baja.alarm;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmTransitionBits is a set of the transitions of an alarm source (to offnormal, to fault,
 * to normal, to alert), one bit each; encoded as the tags of the set bits joined by '|'.
 */
public final class BAlarmTransitionBits
  extends BSimple
{
  public static final int TO_OFFNORMAL = 0x01;
  public static final int TO_FAULT     = 0x02;
  public static final int TO_NORMAL    = 0x04;
  public static final int TO_ALERT     = 0x08;

  public static final BAlarmTransitionBits EMPTY = new BAlarmTransitionBits(0);
  public static final BAlarmTransitionBits ALL = new BAlarmTransitionBits(TO_OFFNORMAL | TO_FAULT | TO_NORMAL | TO_ALERT);
  public static final BAlarmTransitionBits DEFAULT = ALL;

  public static BAlarmTransitionBits make(int bits) { return new BAlarmTransitionBits(bits & ALL.bits); }

  private BAlarmTransitionBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean includes(int bit) { return (bits & bit) != 0; }
  public boolean isToOffnormal() { return includes(TO_OFFNORMAL); }
  public boolean isToFault() { return includes(TO_FAULT); }
  public boolean isToNormal() { return includes(TO_NORMAL); }
  public boolean isToAlert() { return includes(TO_ALERT); }

  /** True when the set holds the transition into the given state. */
  public boolean includes(BSourceState state) { return includes(toBit(state)); }

  /** The bit of the transition into the given state. */
  public static int toBit(BSourceState state)
  {
    switch (state.getOrdinal())
    {
      case BSourceState.OFFNORMAL: return TO_OFFNORMAL;
      case BSourceState.FAULT:     return TO_FAULT;
      case BSourceState.ALERT:     return TO_ALERT;
      default:                     return TO_NORMAL;
    }
  }

  /** The tag of one transition bit. */
  public String getTag(int bit)
  {
    for (int i = 0; i < BITS.length; i++) if (BITS[i] == bit) return TAGS[i];
    return String.valueOf(bit);
  }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < BITS.length; i++)
      if (includes(BITS[i])) { if (sb.length() > 0) sb.append('|'); sb.append(TAGS[i]); }
    return sb.toString();
  }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    int b = 0;
    outer:
    for (String tag : s.split("\\|"))
    {
      tag = tag.trim();
      if (tag.isEmpty()) continue;
      for (int i = 0; i < TAGS.length; i++) if (TAGS[i].equals(tag)) { b |= BITS[i]; continue outer; }
      throw new java.io.IOException("bad alarm transition: " + tag);
    }
    return make(b);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTransitionBits.class);

  private static final int[] BITS = { TO_OFFNORMAL, TO_FAULT, TO_NORMAL, TO_ALERT };
  private static final String[] TAGS = { "toOffnormal", "toFault", "toNormal", "toAlert" };

  private final int bits;
}
