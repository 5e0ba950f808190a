// Stand-in for the OPC UA core module's user authentication methods, as bits (com.tridium.opcUaCore).
package com.tridium.opcUaCore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOpcUserAuthenticationMethods extends BSimple
{
  private BOpcUserAuthenticationMethods(int bits) { this.bits = bits; }

  public static BOpcUserAuthenticationMethods make(int bits) { return new BOpcUserAuthenticationMethods(bits); }

  public static final BOpcUserAuthenticationMethods annonymous = new BOpcUserAuthenticationMethods(1);
  public static final BOpcUserAuthenticationMethods usernamePsw = new BOpcUserAuthenticationMethods(2);
  public static final BOpcUserAuthenticationMethods DEFAULT = make(2);

  public int getBits() { return bits; }

  /** The tag of one bit. */
  public String getTag(int bit)
  {
    switch (bit)
    {
      case 1: return "annonymous";
      case 2: return "usernamePsw";
    }
    return "bit" + bit;
  }

  public boolean equals(Object o) { return o instanceof BOpcUserAuthenticationMethods && ((BOpcUserAuthenticationMethods)o).bits == bits; }
  public int hashCode() { return bits; }

  public String encodeToString() { return Integer.toString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }
  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }
  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUserAuthenticationMethods.class);

  private final int bits;
}
