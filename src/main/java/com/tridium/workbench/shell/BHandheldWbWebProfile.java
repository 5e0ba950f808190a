/*
 * Configures a web shell with every piece of chrome suppressed: menu bar, tool bar, locator bar,
 * side bars and tools. Unlike the basic profile it leaves view availability, admin views included,
 * to BWbWebProfile. The profile is a set of independent hook overrides with no shared state beyond
 * the shell passed to the superclass.
 */
package com.tridium.workbench.shell;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.sidebar.BWbSideBar;
import javax.baja.workbench.web.BWbWebProfile;

public class BHandheldWbWebProfile extends BWbWebProfile
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BHandheldWbWebProfile(BWbShell shell)
  {
    // Binds the profile to its shell. The no-argument constructor exists alongside it without a
    // shell.
    super(shell);
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BHandheldWbWebProfile() {}

////////////////////////////////////////////////////////////////
// MenuBar
////////////////////////////////////////////////////////////////

  /**
   * Suppress menu bar
   */
  public BMenuBar makeMenuBar() { return null; }                         
  
////////////////////////////////////////////////////////////////
// ToolBar
////////////////////////////////////////////////////////////////

  /**
   * Suppress tool bar
   */
  public BToolBar makeToolBar() { return null; }                             

////////////////////////////////////////////////////////////////
// LocatorBar
////////////////////////////////////////////////////////////////

  /**
   * Suppress locator bar
   */
  public BWbLocatorBar makeLocatorBar() { return null; }   

  /**
   * Side bars are disabled, so no default side bar list is given.
   */
  public boolean hasSideBar() { return false; }
  public BWbSideBar[] getDefaultSideBars() { return null; }
  
  /**
   * Tools are disabled as a whole, and hasTool answers false for every tool type.
   */
  public boolean hasTools() { return false; }
  public boolean hasTool(TypeInfo tool) { return false; }


//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The registered type is loaded once and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BHandheldWbWebProfile.class);
}
