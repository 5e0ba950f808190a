/*
 * Supplies the manager a single mixin column for kiosk profile config; the column array is built
 * once per agent instance and returned on every getColumns call.
 */
package com.tridium.workbench.user;

import com.tridium.workbench.kiosk.BKioskProfileConfig;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

public class BKioskProfileConfigAgent extends BMixinMgrAgent
{
  public MgrColumn[] getColumns() { return cols; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKioskProfileConfigAgent.class);
  
  private MgrColumn[] cols = new MgrColumn[] { new MgrColumn.MixIn(BKioskProfileConfig.TYPE) };
 
}
