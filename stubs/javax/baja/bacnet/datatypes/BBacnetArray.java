// Stand-in for the BACnet driver's array of values (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetArray extends javax.baja.sys.BComponent
{
  public int getSize() { return getChildren(BValue.class).length; }

  /** The element at the index, from 1 (0 is the size, as an array property reads). */
  public BValue getElement(int index) { return getChildren(BValue.class)[index - 1]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetArray.class);
}

