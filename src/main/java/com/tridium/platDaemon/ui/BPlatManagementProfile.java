/*
 * Sets up a Workbench profile for platform administration. Constructing it rebrands the shell's
 * title and splash. It builds a reduced File and Help menu and drops the window, search and
 * bookmarks menus. The toolbar loses its open and home buttons, and the profile supplies no
 * locator bar and no side bar. Views and tools are admitted only when their type spec matches an
 * entry in one of two fixed static lists, and only general Workbench options are offered.
 */
package com.tridium.platDaemon.ui;

import com.tridium.platform.ui.BDaemonCnxHandler;
import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.WbMain;

import javax.baja.agent.AgentInfo;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.menu.BIMenu;
import javax.baja.ui.menu.BIMenuBar;
import javax.baja.ui.toolbar.BIToolBar;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * BPlatManagementProfile defines the Workbench profile for
 * platform management related tools.
 */
public class BPlatManagementProfile
  extends BWbProfile
{
/*-
class BPlatManagementProfile
  extends BWbProfile
{
  properties
  {
  }
}
-*/

 /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.BPlatManagementProfile(3150821678)1.0$ @*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatManagementProfile.class);

 /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BPlatManagementProfile(BWbShell shell)
  {
    super(shell);
    // These are static WbMain fields, so the new title and splash apply to everything that reads
    // them, not just to this profile instance.
    WbMain.brandTitle = "Platform Administration Tool";
    WbMain.brandSplash = "module://workbench/com/tridium/workbench/media/splash_platAdmin.png";
  }

////////////////////////////////////////////////////////////////
// Management
////////////////////////////////////////////////////////////////

  @Override
  public String getAppName()
  {
    return "platAdminProfile";
  }

////////////////////////////////////////////////////////////////
// Provisioning
////////////////////////////////////////////////////////////////

  @Override
  public BIMenuBar makeMenuBar()
  {
    // Starts from the superclass bar and edits it, so any default menu not reset or removed below
    // stays as the superclass built it.
    BIMenuBar menuBar = super.makeMenuBar();
    // The cast requires the shell to be a BNiagaraWbShell; any other shell type throws
    // ClassCastException here and in makeToolBar.
    BNiagaraWbShell shell = (BNiagaraWbShell)getShell();

    // File menu
    BIMenu file = UiLexicon.bajaui().buildMenu("menu.file.label");
    // The connect command is given a single BDaemonCnxHandler, so the File menu offers only
    // platform connections.
    BCnxHandler.CnxCommand openPlat = new BCnxHandler.CnxCommand(shell, "PlatformCnxType", new BCnxHandler[] {new BDaemonCnxHandler()});
    file.addItem(openPlat.getKeyBase() + "?", openPlat);
    file.addSeparator();
    file.addItem("exit", shell.commands.exit);
    menuBar.setMenu("file", file);

    // Remove unused menus
    menuBar.removeMenu("window");
    menuBar.removeMenu("search");
    menuBar.removeMenu("bookmarks");

    // Help menu
    BIMenu help = UiLexicon.bajaui().buildMenu("menu.help.label");
    // Help is rebuilt with just view help, the guide for the target and About, separated from
    // About by a divider.
    help.addItem("onView", shell.commands.helpOnView);
    help.addItem("guideOnTarget", shell.commands.helpGuideOnTarget);
    help.addSeparator();
    help.addItem("about", shell.commands.about);
    menuBar.setMenu("help", help);

    return menuBar;
  }

  @Override
  public BIToolBar makeToolBar()
  {
    BNiagaraWbShell shell = (BNiagaraWbShell)getShell();
    // Takes the shell's standard command toolbar and removes the open and home buttons.
    BIToolBar toolbar = shell.commands.makeToolBar();
    toolbar.removeButton("open");
    toolbar.removeButton("home");
    return toolbar;
  }

  @Override
  public BWbLocatorBar makeLocatorBar()
  {
    // No locator bar is supplied; callers of this profile receive null.
    return null;
  }

////////////////////////////////////////////////////////////////
// Options
////////////////////////////////////////////////////////////////

  @Override
  public boolean hasUserOptions(TypeInfo typeInfo)
  {
    // The match is an exact type spec comparison, so only the workbench:GeneralOptions type itself
    // gets user options here.
    return typeInfo.getTypeSpec().equals(BTypeSpec.make("workbench:GeneralOptions"));
  }

  public boolean hasTools()
  {
    // Always reports that tools exist; which ones appear is decided per type by hasTool.
    return true;
  }

  public boolean hasTool(TypeInfo typeInfo)
  {
    BTypeSpec view = typeInfo.getTypeSpec();
    // Linear scan of allowedTools; with its single entry, a tool spec of
    // platform:LicenseDatabaseTool returns true and every other spec returns false.
    for(int i=0; i<allowedTools.length; i++)
      if (allowedTools[i].equals(view))
        return true;
    return false;
  }

  @Override
  public boolean hasView(BObject target, AgentInfo agentInfo)
  {
    // Only the agent's type spec is checked; the target is ignored, so an allowed view is allowed
    // on any object.
    BTypeSpec view = agentInfo.getAgentType().getTypeSpec();
    for(int i=0; i<allowedViews.length; i++)
      if (allowedViews[i].equals(view))
        return true;
    return false;
  }

  public boolean hasSideBar()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Home
////////////////////////////////////////////////////////////////

  public BOrd getStartOrd()
  {
    // Start and home both resolve to the same help page, which suits a toolbar that has no home
    // button.
    return BOrd.make("workbench:/help/about.html");
  }

  public BOrd getHomeOrd()
  {
    return BOrd.make("workbench:/help/about.html");
  }

////////////////////////////////////////////////////////////////
// Private Fields
////////////////////////////////////////////////////////////////

  // define what kind of tool and views platAdmin should see.
  private static final BTypeSpec allowedTools[] =
  {
    BTypeSpec.make("platform:LicenseDatabaseTool"),
  };

  /**
   * Whitelist read by hasView. When this is the active profile,
   * BPlatformSessionListView.makeNavTable asks hasView for each session, so only sessions whose
   * view type appears here get a row.
   */
  private static final BTypeSpec allowedViews[] =
  {
    // generic
    BTypeSpec.make("platform:WorkbenchLicenseManager"),

    // daemon
    BTypeSpec.make("platDaemon:PlatformSessionListView"),
    BTypeSpec.make("platDaemon:TcpIpConfiguration"),
    BTypeSpec.make("platDaemon:StationCopier"),
    BTypeSpec.make("platDaemon:SoftwareManager"),
    BTypeSpec.make("platDaemon:LicenseManager"),
    BTypeSpec.make("platDaemon:PlatformAdministration"),
    BTypeSpec.make("platDaemon:LexiconInstaller"),
    BTypeSpec.make("platDaemon:DistInstaller"),
    BTypeSpec.make("platDdns:DdnsConfigurationView"),
    BTypeSpec.make("platDaemon:ApplicationDirector"),

    // tools
    BTypeSpec.make("html:WbHtmlView"),
    BTypeSpec.make("platGprs:GprsConfigurationView")
  };
}
