package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendFlags are the flag bits of a trend record: start (1), outOfOrder (2),
 * hidden (4), modified (8) and interpolated (16).  The string form is the
 * names of the set bits joined by '|', or "{}" for none.
 */
public final class BTrendFlags
  extends BSimple
{
  public static final int START        = 0x01;
  public static final int OUT_OF_ORDER = 0x02;
  public static final int HIDDEN       = 0x04;
  public static final int MODIFIED     = 0x08;
  public static final int INTERPOLATED = 0x10;

  private static final String[] NAMES = { "start", "outOfOrder", "hidden", "modified", "interpolated" };

  public static final BTrendFlags DEFAULT = new BTrendFlags(0);
  public static final BTrendFlags start = new BTrendFlags(START);
  public static final BTrendFlags outOfOrder = new BTrendFlags(OUT_OF_ORDER);
  public static final BTrendFlags hidden = new BTrendFlags(HIDDEN);
  public static final BTrendFlags modified = new BTrendFlags(MODIFIED);
  public static final BTrendFlags interpolated = new BTrendFlags(INTERPOLATED);

  public static BTrendFlags make(int bits)
  {
    bits &= 0xff;
    return bits == 0 ? DEFAULT : new BTrendFlags(bits);
  }

  /** No flags set. */
  public static BTrendFlags make() { return DEFAULT; }

  private BTrendFlags(int bits) { this.bits = bits; }

  /** The name of the flag of the mask (one bit), or its hex form. */
  public String getTag(int mask)
  {
    for (int i = 0; i < NAMES.length; i++) if (mask == 1 << i) return NAMES[i];
    return "0x" + Integer.toHexString(mask);
  }

  /** The flag bits (the low eight bits). */
  public byte getBits() { return (byte)bits; }

  /** True if every bit of the mask is set. */
  public boolean getBit(int mask) { return (bits & mask) == mask; }

  /** The flags with the bits of the mask set or cleared. */
  public BTrendFlags set(int mask, boolean value)
  {
    return make(value ? (bits | mask) : (bits & ~mask));
  }

  public boolean isStart() { return getBit(START); }
  public boolean isOutOfOrder() { return getBit(OUT_OF_ORDER); }
  public boolean isHidden() { return getBit(HIDDEN); }
  public boolean isModified() { return getBit(MODIFIED); }
  public boolean isInterpolated() { return getBit(INTERPOLATED); }

  public String encodeToString()
  {
    if (bits == 0) return "{}";
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < NAMES.length; i++)
    {
      if ((bits & (1 << i)) == 0) continue;
      if (s.length() > 0) s.append('|');
      s.append(NAMES[i]);
    }
    int rest = bits & ~((1 << NAMES.length) - 1);
    if (rest != 0) s.append(s.length() > 0 ? "|" : "").append("0x").append(Integer.toHexString(rest));
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.isEmpty() || s.equals("{}")) return DEFAULT;
    int b = 0;
    outer:
    for (String part : s.split("\\|"))
    {
      if (part.startsWith("0x")) { b |= Integer.parseInt(part.substring(2), 16); continue; }
      for (int i = 0; i < NAMES.length; i++)
        if (NAMES[i].equals(part)) { b |= 1 << i; continue outer; }
      throw new IOException("Invalid trend flags: " + s);
    }
    return make(b);
  }

  public String toString(Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendFlags.class);

  private final int bits;
}
