/*
 * Defines the "control" JavaScript build, a single bundled minified file that depends on the web
 * editors build. The type extensions and editors in this package tree name its TYPE as their
 * build.
 */
package com.tridium.control.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public class BControlJsBuild
    extends BJsBuild
{

  /**
   * This is the only instance, because the constructor below is private; the id, file list and
   * dependency array are fixed here.
   */
  public static final BControlJsBuild INSTANCE =
    new BControlJsBuild(
      "control",
      new BOrd[] { BOrd.make("module://control/rc/control.built.min.js") },
      new Type[] {BWebEditorsJsBuild.TYPE});

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BControlJsBuild.class);

  private BControlJsBuild(String id, BOrd[] files, Type[] depends)
  {
    super(id, files, depends);
  }
}
