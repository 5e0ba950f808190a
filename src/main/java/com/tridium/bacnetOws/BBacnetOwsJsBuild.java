package com.tridium.bacnetOws;

import com.tridium.bacnet.fe.BBacnetJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

/**
 * BBacnetOwsJsBuild contains the file includes for the
 * bacnetOws module.
 *
 */
public class BBacnetOwsJsBuild extends BJsBuild
{

  /**
   * The single build for this module. Its only file is the minified bundle, and the driver and
   * BACnet builds are listed as includes so their scripts come along with it.
   */
  public static final BBacnetOwsJsBuild INSTANCE = new BBacnetOwsJsBuild(
    "bacnetOws",
    new BOrd[] {
      BOrd.make("module://bacnetOws/rc/bacnetOws.built.min.js")
    },
    new Type[] {
      BDriverJsBuild.TYPE,
      BBacnetJsBuild.TYPE
    });

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOwsJsBuild.class);

  /**
   * Private constructor. This creates a new jsBuild with the
   * specified id and files
   *
   * @param id       identifier for the build
   * @param files    all file includes for the build
   * @param includes other jsBuilds that should be included
   */
  private BBacnetOwsJsBuild(String id, BOrd[] files, Type[] includes)
  {
    super(id, files, includes);
  }
}
