/*
 * Declares the ace driver's JavaScript build as one shared instance, with the id "ace", a single
 * minified built JS file, and the web editors, driver and ndriver build types as its dependencies,
 * and a hash taken from its string form.
 */
package com.tridium.ace.ux;

import com.tridium.ndriver.ux.BNDriverJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * The JS build for the ace driver, served from a single built JS file.
 *
 * @see BJsBuild
 */

@NiagaraType
@NiagaraSingleton
public class BAceDriverJsBuild extends BJsBuild
{
  public static final BAceDriverJsBuild INSTANCE = new BAceDriverJsBuild(
    "ace",
    new BOrd[]{
      BOrd.make("module://ace/rc/ace.built.min.js")
    },
    new Type[]{
      BWebEditorsJsBuild.TYPE,
      BDriverJsBuild.TYPE,
      BNDriverJsBuild.TYPE
    }
  );

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceDriverJsBuild.class);

  /**
   * Private, so INSTANCE is the only object of this type, and the arguments pass straight to
   * BJsBuild.
   */
  private BAceDriverJsBuild(String id, BOrd[] files, Type[] deps)
  {
    super(id, files, deps);
  }

  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }
}
