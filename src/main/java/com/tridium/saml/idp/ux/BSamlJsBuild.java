/*
 * Defines the saml JavaScript build, which the editors and the prototype manager agent alongside
 * it name as the build type in their JsInfo. The constructor fixes the build id, the location of
 * the minified bundle and the web editors build type listed with it.
 */
package com.tridium.saml.idp.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraSingleton
public class BSamlJsBuild extends BJsBuild
{
  public static final BSamlJsBuild INSTANCE = new BSamlJsBuild();
  
  @Override
  public Type getType() { return TYPE; }


  ////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  //region Constructor
  
  /**
   * No-arg constructor (p1 == saml, p2 == "rc/saml.built.min.js" from module saml)
   */
  protected BSamlJsBuild() 
  { 
    // Being protected, the constructor keeps outside code from making more instances, while
    // subclasses can still call it.
    super("saml", BOrd.make("module://saml/rc/saml.built.min.js"), new Type[]{ BWebEditorsJsBuild.TYPE }); 
  }
  //endregion

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Type is com.tridium.saml.idp.ux.BSamlJsBuild
   */
  public static final Type TYPE = Sys.loadType(BSamlJsBuild.class);
}
