// Stand-in for the template-engine module's servlet (com.tridium.velocity.BVelocityServlet): a web
// servlet whose children are the template documents it serves.
package com.tridium.velocity;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;

public class BVelocityServlet
  extends BWebServlet
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVelocityServlet.class);
}
