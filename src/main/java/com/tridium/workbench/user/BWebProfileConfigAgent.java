package com.tridium.workbench.user;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebProfileConfig;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * Mixed in mgr agent for the web profile configuration.
 *
 */
public class BWebProfileConfigAgent
  extends BMixinMgrAgent
{

  /**
   * Return columns.
   */
  public MgrColumn[] getColumns() { return cols; }

  /**
   * Require an exact type match.
   */
  @Override
  public boolean requireExactTypeMatch() { return true; }
  
  /**
   * Only this exact type gets the web profile mixin column, as required by requireExactTypeMatch.
   */
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BWebProfileConfigAgent.class);
  
  /**
   * A single mixin column exposes the web profile configuration slots.
   */
  private MgrColumn[] cols =
  {
    new MgrColumn.MixIn(BWebProfileConfig.TYPE)
  };

}
