/*
 * Declares the LDAP module's JavaScript build, which the module's editors name as their build
 * type.
 */
package com.tridium.ldap.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * JsBuild for LDAP module.
 *
 */
public class BLdapJsBuild
  extends BJsBuild
{
  /**
   * Has the id "ldap", one minified bundle as its file, and the web editors build as its
   * dependency.
   */
  public static final BLdapJsBuild INSTANCE = new BLdapJsBuild(
    "ldap",
    new BOrd[]{ BOrd.make("module://ldap/rc/ldap.built.min.js")},
    new Type[]{BWebEditorsJsBuild.TYPE});

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BLdapJsBuild.class);


  private BLdapJsBuild(String id, BOrd[] files, Type[] dependencies)
  {
    super(id, files, dependencies);
  }
}
