// Stand-in for the LonWorks driver framework's address table entry: 5 bytes; a group entry (type bit set) or a subnet entry (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAddressEntry extends BStruct
{
  /** The 5 raw bytes of the entry (hex). */
  public static final Property raw = newProperty(0, "0000000000", null);

  public byte[] getRawAddress()
  {
    String s = getString(raw);
    byte[] b = new byte[5];
    for (int i = 0; i < 5 && 2 * i + 2 <= s.length(); i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  public void setRawAddress(byte[] b)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 5; i++) s.append(String.format("%02x", i < b.length ? b[i] & 0xff : 0));
    setString(raw, s.toString(), null);
  }

  /** A group entry has the top bit of its first byte set. */
  public boolean isGroupAddress() { return (getRawAddress()[0] & 0x80) != 0; }

  /** The group number, or the subnet, of the entry. */
  public int getGroupOrSubnet() { return getRawAddress()[1] & 0xff; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressEntry.class);
}

