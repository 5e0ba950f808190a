package com.tridium.email;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BEmailJsBuild is the JavaScript build of the email module.
 */
public class BEmailJsBuild
  extends BJsBuild
{

  /**
   * The build id "email" and the single minified bundle are fixed at class load;
   * BWebEditorsJsBuild is listed as a dependency so its build is available before this one.
   */
  public static final BEmailJsBuild INSTANCE = new BEmailJsBuild(
    "email",
    new BOrd[]{
      BOrd.make("module://email/rc/email.built.min.js"),
    },
    new Type[]{
      BWebEditorsJsBuild.TYPE,
    }
  );

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /** Constructor is private, the INSTANCE static above declares the instance */
  private BEmailJsBuild(String id, BOrd[] files, Type[] deps)
  {
    // Passes the id, bundle files and dependency types unchanged to BJsBuild; this class adds no
    // state of its own.
    super(id, files, deps);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * TYPE is initialized after INSTANCE, so it is still null while the INSTANCE constructor runs
   * and must not be read there.
   */
  public static final Type TYPE = Sys.loadType(BEmailJsBuild.class);
}
