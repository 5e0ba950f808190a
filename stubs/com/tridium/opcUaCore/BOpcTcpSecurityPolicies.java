// Stand-in for the OPC UA core module's TCP security policies, as bits (com.tridium.opcUaCore).
package com.tridium.opcUaCore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOpcTcpSecurityPolicies extends BSimple
{
  private BOpcTcpSecurityPolicies(int bits) { this.bits = bits; }

  public static BOpcTcpSecurityPolicies make(int bits) { return new BOpcTcpSecurityPolicies(bits); }

  public static final BOpcTcpSecurityPolicies basic128Rsa15 = new BOpcTcpSecurityPolicies(1);
  public static final BOpcTcpSecurityPolicies basic256 = new BOpcTcpSecurityPolicies(2);
  public static final BOpcTcpSecurityPolicies basic256Sha256 = new BOpcTcpSecurityPolicies(4);
  public static final BOpcTcpSecurityPolicies DEFAULT = make(6);

  public int getBits() { return bits; }

  /** The tag of one bit. */
  public String getTag(int bit)
  {
    switch (bit)
    {
      case 1: return "basic128Rsa15";
      case 2: return "basic256";
      case 4: return "basic256Sha256";
    }
    return "bit" + bit;
  }

  public boolean equals(Object o) { return o instanceof BOpcTcpSecurityPolicies && ((BOpcTcpSecurityPolicies)o).bits == bits; }
  public int hashCode() { return bits; }

  public String encodeToString() { return Integer.toString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }
  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }
  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcTcpSecurityPolicies.class);

  private final int bits;
}
