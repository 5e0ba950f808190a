package com.tridium.ddf.ui.point;

import com.tridium.ddf.ui.DdfMgrControllerUtil;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A general abstract agent that can be added to a DDF Point Manager.
 * <p>
 * This agent will be displayed as a command located on the toolbar for the DDF
 * Point manager.  When the command is invoked the doInvoke method is called.
 * The method is intended to be overridden in any derived agents.  
 */
public abstract class BDdfPointMgrAgent
	extends BStruct
	implements BIDdfPointMgrAgent
{

  public static final Type TYPE = Sys.loadType(BDdfPointMgrAgent.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Returns the default manager flags for this agent.
   */
  @Override
	public int getFlags() {
    // Every agent that does not override this returns the same value, 7. Subclasses override it to
    // apply to a different set of managers.
    return 7;
  }

  /**
   * {@inheritDoc}
   * Does nothing by default.
   */
	@Override
	public void update(BDdfPointManager pointManager, DdfMgrControllerUtil.DdfPointMgrAgentCommand agentCommand) {
		
	}

}
