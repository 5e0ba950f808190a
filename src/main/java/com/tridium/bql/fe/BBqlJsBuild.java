/*
 * Registers the bql JavaScript build as one shared instance, giving its id "bql", the single
 * minified bundle it serves and the web editors build it depends on.
 */
package com.tridium.bql.fe;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public class BBqlJsBuild
    extends BJsBuild
{
  public static final BBqlJsBuild INSTANCE = new BBqlJsBuild(
      "bql",
      new BOrd[] {
          BOrd.make("module://bql/rc/bql.built.min.js")
      },
      new Type[] {
          BWebEditorsJsBuild.TYPE
      }
  );

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlJsBuild.class);

  /**
   * Private, so INSTANCE is the only object this class creates; all three arguments pass unchanged
   * to BJsBuild.
   */
  private BBqlJsBuild(String id, BOrd[] files, Type[] deps)
  {
    super(id, files, deps);
  }

}
