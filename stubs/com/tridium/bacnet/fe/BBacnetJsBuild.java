// Stand-in for the BACnet driver's browser build of the BACnet managers and editors (com.tridium.bacnet.fe).
package com.tridium.bacnet.fe;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

public final class BBacnetJsBuild extends BJsBuild
{
  public static final BBacnetJsBuild INSTANCE = new BBacnetJsBuild();

  private BBacnetJsBuild()
  {
    super("bacnet", new BOrd[] { BOrd.make("module://bacnet/rc/bacnet.built.min.js") }, new Type[] { BDriverJsBuild.TYPE });
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetJsBuild.class);
}

