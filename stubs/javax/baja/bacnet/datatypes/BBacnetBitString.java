// Stand-in for the BACnet driver's bit string (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetBitString extends BSimple
{
  public static BBacnetBitString make(boolean[] bits) { return new BBacnetBitString(bits.clone()); }

  /** From "0" and "1" characters, bit 0 first. */
  public static BBacnetBitString make(String bits)
  {
    boolean[] b = new boolean[bits.length()];
    for (int i = 0; i < b.length; i++) b[i] = bits.charAt(i) == '1';
    return new BBacnetBitString(b);
  }

  private BBacnetBitString(boolean[] bits) { this.bits = bits; }
  public static final BBacnetBitString DEFAULT = new BBacnetBitString(new boolean[0]);

  public int getBitCount() { return bits.length; }
  public int length() { return bits.length; }

  /** The names of the bits that are set (the context's bit string's member names). */
  public String getActiveTags(javax.baja.sys.Context cx)
  {
    String[] tags = javax.baja.bacnet.util.BacnetBitStringUtil.getTags(cx);
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < bits.length; i++)
      if (bits[i]) { if (s.length() > 0) s.append(' '); s.append(i < tags.length ? tags[i] : "bit" + i); }
    return s.toString();
  }
  public boolean getBit(int i) { return i >= 0 && i < bits.length && bits[i]; }
  public boolean[] getBits() { return bits.clone(); }

  public boolean equals(Object o) { return o instanceof BBacnetBitString && Arrays.equals(((BBacnetBitString)o).bits, bits); }
  public int hashCode() { return Arrays.hashCode(bits); }
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (boolean b : bits) s.append(b ? '1' : '0');
    return s.toString();
  }
  public BObject decodeFromString(String s) { return make(s.trim()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetBitString.class);

  private final boolean[] bits;
}

