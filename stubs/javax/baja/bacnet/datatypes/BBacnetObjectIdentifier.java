// Stand-in for the BACnet driver's object identifier: object type and instance number (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetObjectIdentifier extends BSimple
{
  /** An identifier of the object type with the unset instance (4194303). */
  public static BBacnetObjectIdentifier make(int objectType) { return make(objectType, 4194303); }
  public static BBacnetObjectIdentifier make(int objectType, int instance) { return new BBacnetObjectIdentifier(objectType, instance); }
  private BBacnetObjectIdentifier(int t, int i) { this.objectType = t; this.instance = i; }

  public static final BBacnetObjectIdentifier DEFAULT = make(8);

  public int getObjectType() { return objectType; }
  public int getInstanceNumber() { return instance; }

  public boolean equals(Object o) { return o instanceof BBacnetObjectIdentifier && ((BBacnetObjectIdentifier)o).objectType == objectType && ((BBacnetObjectIdentifier)o).instance == instance; }
  public int hashCode() { return (objectType << 22) | instance; }

  /** "type:instance", as the stand-in device's wire carries it. */
  public String encodeToString() { return objectType + ":" + instance; }
  public BObject decodeFromString(String s)
  {
    String[] p = s.trim().split(":");
    return make(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
  }
  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }
  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }
  public String toString(javax.baja.sys.Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectIdentifier.class);

  private final int objectType;
  private final int instance;
}

