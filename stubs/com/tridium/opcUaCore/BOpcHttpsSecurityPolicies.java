// Stand-in for the OPC UA core module's HTTPS TLS versions, as bits (com.tridium.opcUaCore).
package com.tridium.opcUaCore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOpcHttpsSecurityPolicies extends BSimple
{
  private BOpcHttpsSecurityPolicies(int bits) { this.bits = bits; }

  public static BOpcHttpsSecurityPolicies make(int bits) { return new BOpcHttpsSecurityPolicies(bits); }

  public static final BOpcHttpsSecurityPolicies tls1_0 = new BOpcHttpsSecurityPolicies(1);
  public static final BOpcHttpsSecurityPolicies tls1_1 = new BOpcHttpsSecurityPolicies(2);
  public static final BOpcHttpsSecurityPolicies DEFAULT = make(2);

  public int getBits() { return bits; }

  /** The tag of one bit. */
  public String getTag(int bit)
  {
    switch (bit)
    {
      case 1: return "tls1_0";
      case 2: return "tls1_1";
    }
    return "bit" + bit;
  }

  public boolean equals(Object o) { return o instanceof BOpcHttpsSecurityPolicies && ((BOpcHttpsSecurityPolicies)o).bits == bits; }
  public int hashCode() { return bits; }

  public String encodeToString() { return Integer.toString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }
  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }
  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcHttpsSecurityPolicies.class);

  private final int bits;
}
