/*
 * Defines the gx module's JavaScript build as one instance that lists the minified gx bundle as
 * its only file and the web editors build as its only dependency.
 */
package com.tridium.gx.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BGxJsBuild is the JsBuild for the gx module.
 *  
 */
public class BGxJsBuild
  extends BJsBuild
{
  /**
   * The type extensions and editors refer to this build through TYPE, not through INSTANCE.
   */
  public static final BGxJsBuild INSTANCE = new BGxJsBuild("gx", new BOrd[] {BOrd.make("module://gx/rc/gx.built.min.js")}, new Type[] {BWebEditorsJsBuild.TYPE});

  public static final Type TYPE = Sys.loadType(BGxJsBuild.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType() {
    return TYPE;	    
  }

  private BGxJsBuild(String id, BOrd[] files, Type[] deps)
  {
    super(id, files, deps);
  }  
}
