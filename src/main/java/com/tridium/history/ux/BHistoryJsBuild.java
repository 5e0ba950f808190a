/*
 * Declares the history module's JavaScript build. Its one shared instance is identified by the id
 * "history", lists a single minified bundle file and depends on two other builds, web editors and
 * BQL. Every other type in these files passes this class's TYPE to JsInfo.make, so each of their
 * modules is resolved through this build.
 */
package com.tridium.history.ux;

import com.tridium.bql.fe.BBqlJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public class BHistoryJsBuild extends BJsBuild
{

  /////////////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////////////

  public static final BHistoryJsBuild INSTANCE = new BHistoryJsBuild(
      "history",
      new BOrd[] {
        BOrd.make( "module://history/rc/history.built.min.js" ),
      },
      new Type[]{
          BWebEditorsJsBuild.TYPE, BBqlJsBuild.TYPE
      });

  /**
   * Private, so INSTANCE is the only build object. The superclass receives the id, the file array
   * and the dependency array unchanged.
   */
  private BHistoryJsBuild(String id, BOrd[] files, Type[] dep)
  {
    super(id, files, dep);
  }

  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryJsBuild.class);
}
