// Stand-in for the template-engine module's ord context element
// (com.tridium.velocity.BVelocityContextOrdElement): puts the object an ord resolves to into a
// template's context.
package com.tridium.velocity;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVelocityContextOrdElement
  extends BVelocityContextElement
{
  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVelocityContextOrdElement.class);
}
