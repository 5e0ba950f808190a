/*
 * Supplies one shared client environment whose reported type depends on the running process.
 */
package com.tridium.box.env;

import javax.baja.box.BBoxClientEnv;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBajaScriptClientEnv
 *
 */
public final class BBajaScriptClientEnv extends BBoxClientEnv
{

  public final static BBajaScriptClientEnv INSTANCE = new BBajaScriptClientEnv();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBajaScriptClientEnv.class);

  /**
   * The private constructor keeps INSTANCE the only instance.
   */
  private BBajaScriptClientEnv() { }

  @Override
  public BBoxClientEnv.EnvironmentType getEnvironmentType()
  {
    // Checked on each call: STATION when running in a station, otherwise WORKBENCH.
    return Sys.isStation() ? BBoxClientEnv.EnvironmentType.STATION : BBoxClientEnv.EnvironmentType.WORKBENCH;
  }
}
