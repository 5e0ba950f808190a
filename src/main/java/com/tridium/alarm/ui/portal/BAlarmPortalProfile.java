/*
 * Configures a stripped-down workbench shell for an alarm portal. The constructor turns on kiosk
 * mode when the default portal options ask for it, and the portal tool is used as both the start
 * and home location. The menu bar and toolbar are built by the base profile and then pruned, with
 * no locator bar and no side bar. Only three named tool types are allowed.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.ui.UiEnv;

import java.util.Arrays;

import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.menu.BIMenu;
import javax.baja.ui.menu.BIMenuBar;
import javax.baja.ui.toolbar.BIToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

public class BAlarmPortalProfile
    extends BWbProfile
{
  public BAlarmPortalProfile(BWbShell shell)
  {
    super(shell);
    // The options are read once, at construction, so changing kiosk mode affects only shells
    // created afterwards.
    BAlarmPortalOptions opt = BAlarmPortalOptions.getDefault();
    if (opt.getKioskMode())
      UiEnv.get().setKiosk(shell);
  }
  
  public BOrd getStartOrd() { return BOrd.make("tool:alarm:AlarmPortalTool|slot:/"); }
  /**
   * Home and start share one ord, so the home command returns to the portal tool.
   */
  public BOrd getHomeOrd() {return getStartOrd();}

  public BIMenuBar makeMenuBar()
  {
    BIMenuBar m = super.makeMenuBar();
    BIMenu file = m.getMenu("file");
    String[] retainedItems = { "open", "save", "saveBog", "saveAll", "export"};
    // Only the listed items stay in the file menu; every other file item is dropped.
    file.retainItems(retainedItems);

    // menus
    String[] menusToRemove = { "search", "edit", "window", "bookmarks"};
    // Each listed menu is removed from the bar built by the base profile.
    Arrays.stream(menusToRemove).forEach(m::removeMenu);
    
    // remove menu items
    BIMenu tools = m.getMenu("tools");
    tools.removeItem("options");
    
    
    return m;
  }
  
  public BIToolBar makeToolBar()
  {
    BIToolBar tb = super.makeToolBar();
    String[] buttonsToRemove = { "save", "saveBog", "cut", "copy", "duplicate", "paste", "delete", "undo", "redo", "export", "open"};
    // These buttons are removed after the base profile builds the toolbar, so the remaining ones
    // come from the base profile.
    Arrays.stream(buttonsToRemove).forEach(tb::removeButton);
    return tb;
  }
  
  public BWbLocatorBar makeLocatorBar()
  {
    // Returning null leaves the shell without a locator bar.
    return null;
  }
  
  public boolean hasSideBar() {return false;}
  
  public boolean hasTool(TypeInfo tool)
  {
    // The match compares the text form of the type info, so a tool is allowed only when its
    // module:type name equals one of these three strings exactly.
    if (tool.toString().equals("wbutil:ManageCredentialsTool")||
         tool.toString().equals("platCrypto:CertManagerTool") ||
         tool.toString().equals("platform:LicenseDatabaseTool"))
    {
      return true;
    }
    return false;
  }
  
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  
  /**
   * @return the static {@link Type} instance for this class.
   */
  public static final Type TYPE = Sys.loadType(BAlarmPortalProfile.class);
  
}
