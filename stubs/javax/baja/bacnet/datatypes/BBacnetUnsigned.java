// Stand-in for the BACnet driver's unsigned integer (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetUnsigned extends BSimple
{
  public static BBacnetUnsigned make(long v) { return new BBacnetUnsigned(v); }
  private BBacnetUnsigned(long v) { this.v = v; }
  public static final BBacnetUnsigned DEFAULT = make(0);

  public long getUnsigned() { return v; }
  public int getInt() { return (int)v; }

  public boolean equals(Object o) { return o instanceof BBacnetUnsigned && ((BBacnetUnsigned)o).v == v; }
  public int hashCode() { return Long.hashCode(v); }
  public String encodeToString() { return Long.toString(v); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }
  public String toString(javax.baja.sys.Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetUnsigned.class);

  private final long v;
}

