/*
 * Encodes a target through the base agent and then, when the target is a virtual component, has
 * its virtual gateway load that component's virtual slots.
 */
package com.tridium.obix.server;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;

/**
 * BObixVirtualComponentAgent loads the virtual slots of a
 * virtual component before it is encoded.
 */
public class BObixVirtualComponentAgent
  extends BObixAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixVirtualComponentAgent.class);

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public boolean encode(OrdTarget target, ObixEncoder encoder)
    throws Exception
  {
    super.encode(target, encoder);
    BObject o = target.get();
    if (o instanceof BVirtualComponent)
    {
      BVirtualComponent vc = (BVirtualComponent) o;
      // Slots are loaded after super.encode on every call, and the method returns true whether or
      // not the target was virtual.
      vc.getVirtualGateway().loadVirtualSlots(vc);
    }
    return true;
  }

  public void encodeFinishing()
    throws Exception
  {
    // Adds nothing to the base agent's finishing step.
    super.encodeFinishing();
  }
}
