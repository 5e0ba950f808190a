// Stand-in for the template-engine module's context element (com.tridium.velocity.BVelocityContextElement):
// a named value put into a template's context.
package com.tridium.velocity;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVelocityContextElement
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVelocityContextElement.class);
}
