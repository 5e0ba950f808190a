/*
 * Encodes a status value so that its value and status become attributes of one element instead of
 * children. encode builds an Obj from the value and status and keeps it in a field. processAttr
 * and processElem answer from that Obj, so encode must run before them, and getChildren returns
 * null.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusValueAgent is used to map BStatusValue so
 * that the value and status are encoded into attributes.
 */
public class BStatusValueAgent
  extends BObixStatusAgent
{


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValueAgent.class);

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public boolean encode(OrdTarget target, ObixEncoder out)
    throws Exception
  {
    super.encode(target, out);
    // use val to hold result of encoding of BStatusValue
    BStatusValue sv = (BStatusValue)  target.get();
    // A new Obj on each encode replaces the previous one, so the field holds the result of the
    // most recent encode.
    val = new Obj();
    val.setHref(out.getHref());
    val.setName(out.getName());
    ObixUtils.encode(out, val, sv.getValueValue(), target);
    val.setStatus(getStatus(sv.getStatus()));

    // A null status also marks the Obj itself as null, in addition to the status string set above.
    if (sv.getStatus().isNull()) {
      val.setNull(Boolean.TRUE);
    }
      
    return true;
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public OrdTarget[] getChildren(OrdTarget[] kids) { return null; }

  public String processAttr(String name, String value)
  {
    // writable is answered with null. Attributes the Obj covers come from the Obj, and anything
    // else falls through to the status agent.
    if (name.equals("writable"))
      return null;

    if (name.equals("max"))
      return val.getMax();

    else if (name.equals("min"))
      return val.getMin();

    else if (name.equals("precision"))
      return val.getPrecision();

    else if (name.equals("range"))
      return val.getRange();

    else if (name.equals("unit"))
      return val.getUnits();

    else if (name.equals("val"))
      return val.getVal();

    else if (name.equals("status"))
      return val.getStatus();
    
    else if (name.equals("null")) {
        // Only a null status forces true; otherwise the incoming value is kept.
        return val.isNull() ? "true" : value;
    }
    
    return super.processAttr(name, value);
  }

  public String processElem(String value)
  {
    // Before any encode the field is null, and the element name passes through unchanged.
    if (val != null) return val.getElement();
    return value;
  }

  Obj val = null;
}
