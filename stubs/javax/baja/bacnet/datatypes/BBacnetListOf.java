// Stand-in for the BACnet driver's list of values of one type (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetListOf extends BStruct
{
  public BBacnetListOf() {}
  public BBacnetListOf(Type elementType) { this.elementType = elementType; }

  public Type getElementType() { return elementType; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetListOf.class);

  private Type elementType;
}

