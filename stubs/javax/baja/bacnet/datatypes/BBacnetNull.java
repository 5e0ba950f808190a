// Stand-in for the BACnet driver's null value (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetNull extends BSimple
{
  public static final BBacnetNull DEFAULT = new BBacnetNull();
  private BBacnetNull() {}
  public String encodeToString() { return "null"; }
  public BObject decodeFromString(String s) { return DEFAULT; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNull.class);
}

