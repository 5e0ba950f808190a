// Stand-in for the BACnet driver's octet string (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetOctetString extends BSimple
{
  public static BBacnetOctetString make(byte[] b) { return new BBacnetOctetString(b.clone()); }
  private BBacnetOctetString(byte[] b) { this.b = b; }
  public static final BBacnetOctetString DEFAULT = new BBacnetOctetString(new byte[0]);

  public byte[] getBytes() { return b.clone(); }

  public boolean equals(Object o) { return o instanceof BBacnetOctetString && Arrays.equals(((BBacnetOctetString)o).b, b); }
  public int hashCode() { return Arrays.hashCode(b); }
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x & 0xff));
    return s.toString();
  }
  public BObject decodeFromString(String s)
  {
    byte[] x = new byte[s.length() / 2];
    for (int i = 0; i < x.length; i++) x[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return new BBacnetOctetString(x);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOctetString.class);

  private final byte[] b;
}

