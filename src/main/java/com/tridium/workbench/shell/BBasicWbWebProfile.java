/*
 * Configures a stripped-down web shell whose only bar is a locator bar. It has no menu bar, tool
 * bar, side bars or tools, and it refuses views whose agent is an admin agent. Each override
 * answers one BWbWebProfile hook, and returning null or false turns that part of the shell off.
 * Every other decision is left to the superclass.
 */
package com.tridium.workbench.shell;

import com.tridium.sys.registry.NAgentInfo;

import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.sidebar.BWbSideBar;
import javax.baja.workbench.web.BWbWebProfile;

public class BBasicWbWebProfile extends BWbWebProfile
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBasicWbWebProfile(BWbShell shell)
  {
    super(shell);
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBasicWbWebProfile() {}

////////////////////////////////////////////////////////////////
// MenuBar
////////////////////////////////////////////////////////////////

  public BMenuBar makeMenuBar() { return null; }                         
  
////////////////////////////////////////////////////////////////
// ToolBar
////////////////////////////////////////////////////////////////

  public BToolBar makeToolBar() { return null; }                             

////////////////////////////////////////////////////////////////
// LocatorBar
////////////////////////////////////////////////////////////////

  public BWbLocatorBar makeLocatorBar()
  { 
    // The locator bar is the one piece of chrome this profile builds. It is bound to the profile's
    // shell, and the two boolean arguments are passed to BNiagaraWbLocatorBar as they stand.
    return new BNiagaraWbLocatorBar(getShell(), true, false);
  }

  /**
   * Admin views are not available in this profile.
   */
  public boolean hasView(BObject target, AgentInfo agent)
  {
    // The admin check runs before the superclass is asked, so an admin agent is refused even where
    // the superclass would allow it. Any other agent gets the superclass answer unchanged.
    if (NAgentInfo.isAdmin(agent))
      return false;
    return super.hasView(target, agent);
  }
  
  /**
   * Side bars are turned off, so there is no default list to return.
   */
  public boolean hasSideBar() { return false; }
  public BWbSideBar[] getDefaultSideBars() { return null; }
  
  public boolean hasTools() { return false; }
  public boolean hasTool(TypeInfo tool) { return false; }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The registered type is loaded once per class and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BBasicWbWebProfile.class);

}
