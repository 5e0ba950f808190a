package com.tridium.ndriver.ux;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BNDriverJsBuild is the js bundle for the ndriver module.
 * It depends on the web editors and driver js bundles.
 */
@NiagaraType
@NiagaraSingleton
public class BNDriverJsBuild
    extends BJsBuild
{
  /**
   * Singleton instance.
   */
  public static final BNDriverJsBuild INSTANCE =
      new BNDriverJsBuild("ndriver",
          new BOrd[]{BOrd.make("module://ndriver/rc/ndriver.built.min.js")},
          new Type[] { BWebEditorsJsBuild.TYPE, BDriverJsBuild.TYPE });

  /*+ <BEGIN TYPE AND IMPLEMENTATION> +*/

  /**
   * Return {@link #TYPE}.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Constructor.
   */
  private BNDriverJsBuild(String id, BOrd[] files, Type[] deps)
  {
    super(id, files, deps);
  }

  public static final Type TYPE = Sys.loadType(BNDriverJsBuild.class);
  /*+ <END TYPE AND IMPLEMENTATION> +*/
}
