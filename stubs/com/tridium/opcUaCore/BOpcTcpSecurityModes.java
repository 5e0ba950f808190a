// Stand-in for the OPC UA core module's TCP message security modes, as bits (com.tridium.opcUaCore).
package com.tridium.opcUaCore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOpcTcpSecurityModes extends BSimple
{
  private BOpcTcpSecurityModes(int bits) { this.bits = bits; }

  public static BOpcTcpSecurityModes make(int bits) { return new BOpcTcpSecurityModes(bits); }

  public static final BOpcTcpSecurityModes none = new BOpcTcpSecurityModes(1);
  public static final BOpcTcpSecurityModes sign = new BOpcTcpSecurityModes(2);
  public static final BOpcTcpSecurityModes signEncrypt = new BOpcTcpSecurityModes(4);
  public static final BOpcTcpSecurityModes DEFAULT = make(6);

  public int getBits() { return bits; }

  /** The tag of one bit. */
  public String getTag(int bit)
  {
    switch (bit)
    {
      case 1: return "none";
      case 2: return "sign";
      case 4: return "signEncrypt";
    }
    return "bit" + bit;
  }

  public boolean equals(Object o) { return o instanceof BOpcTcpSecurityModes && ((BOpcTcpSecurityModes)o).bits == bits; }
  public int hashCode() { return bits; }

  public String encodeToString() { return Integer.toString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }
  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }
  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcTcpSecurityModes.class);

  private final int bits;
}
