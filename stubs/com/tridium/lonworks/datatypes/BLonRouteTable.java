// Stand-in for the LonWorks driver framework's router table: 32 bytes, one flag bit for each of 256 subnets or groups (com.tridium.lonworks.datatypes).
package com.tridium.lonworks.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonRouteTable extends BSimple
{
  public static BLonRouteTable make(byte[] b) { return new BLonRouteTable(b); }
  private BLonRouteTable(byte[] b) { this.bytes = b.clone(); }

  public static final BLonRouteTable DEFAULT = make(new byte[32]);

  public byte[] getByteArray() { return bytes.clone(); }

  public byte[] getByteArrayCopy() { return getByteArray(); }

  /** The flag of subnet or group i. */
  public boolean getFlag(int i) { return (bytes[i / 8] & (1 << (i % 8))) != 0; }

  public boolean equals(Object o) { return o instanceof BLonRouteTable && Arrays.equals(((BLonRouteTable)o).bytes, bytes); }
  public int hashCode() { return Arrays.hashCode(bytes); }

  public String encodeToString() { return javax.baja.nre.util.ByteArrayUtil.toHexString(bytes, ""); }

  public BObject decodeFromString(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return make(b);
  }

  public String toString(javax.baja.sys.Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonRouteTable.class);

  private final byte[] bytes;
}

