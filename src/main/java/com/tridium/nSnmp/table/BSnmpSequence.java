package com.tridium.nSnmp.table;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpSequence
 *
 */
public class BSnmpSequence
  extends BComponent
{

//region /*+------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpSequence.class);

//@formatter:on
//endregion /*+------------ END BAJA AUTO GENERATED CODE --------------+*/


///////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////
  
  public void childParented(Property prop, BValue value, Context context)
  {
    // Any child change drops the cached array, so the next getElements call rebuilds it from the
    // children as they are now.
    elems = null;
  }
  
  public void childUnparented(Property prop, BValue value, Context context)
  {
    elems = null;
  }
  
  public void childrenReordered(Context context)
  {
    elems = null;
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public BSnmpSequenceElement[] getElements()
  {
    // cached until a child is added, removed or reordered
    if (elems == null)
      elems = (BSnmpSequenceElement[]) getChildren(BSnmpSequenceElement.class);
    // Callers share one cached array. It is rebuilt only after a child is added, removed or
    // reordered, not when an element's own properties change.
    return elems;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BSnmpSequenceElement[] elems = null;

}
