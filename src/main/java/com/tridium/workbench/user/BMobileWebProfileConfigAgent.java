/*
 * Supplies the manager a single mixin column for mobile web profile config, and
 * requireExactTypeMatch answers true for every instance.
 */
package com.tridium.workbench.user;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BMobileWebProfileConfig;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * BMobileWebProfileConfigAgent provides a mixin column for
 * BMobileWebProfileConfig, matching only that exact type.
 */
public class BMobileWebProfileConfigAgent extends BMixinMgrAgent {
  @Override
  public MgrColumn[] getColumns() {
    return cols;
  }

  public boolean requireExactTypeMatch() {
    return true;
  }
  @Override
  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BMobileWebProfileConfigAgent.class);

  /**
   * Built once when the agent is created; getColumns returns this same array on each call rather
   * than a new one.
   */
  private MgrColumn[] cols = new MgrColumn[] { new MgrColumn.MixIn(BMobileWebProfileConfig.TYPE) };
}
