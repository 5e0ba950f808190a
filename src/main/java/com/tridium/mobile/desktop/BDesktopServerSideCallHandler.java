package com.tridium.mobile.desktop;

import javax.baja.app.BApp;
import javax.baja.app.BIAppComponent;
import javax.baja.app.BIAppFolder;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.app.mobile.BIMobileWebApp;

/**
 * BDesktopServerSideCallHandler is a singleton that handles any server side architecture
 * for the BOX request for the mobile desktop.
 */
public final class BDesktopServerSideCallHandler
    extends BSingleton
    implements BIServerSideCallHandler
{

////////////////////////////////////////////////////////////////
// BDesktopServerSideCallHandler
////////////////////////////////////////////////////////////////
  /**
   * Returns all the operational mobile web app components under the component passed in
   * @param comp - the component the user is currently viewing the tree under
   * @param cx
   *
   * @return A folder containing BComponents with the appDisplayName(String), appDisplayIcon(BIcon), and
   * appSlotPath(BOrd) properties.
   */
  public BValue getAppDisplayInfo(BComponent comp, Context cx) throws Exception
  {
    BComponent[] kids = comp.getChildComponents();
    BComponent result = new BComponent();
    for ( int i = 0; i < kids.length; ++i)
    {
      if (kids[i].getType().is(BIAppComponent.TYPE) && hasOperationalMobileWebApps(kids[i], cx))
      {
        BIAppComponent appComp = (BIAppComponent) kids[i];
        BComponent entry = new BComponent();
        entry.add("appDisplayName", BString.make(appComp.getAppDisplayName(cx)));
        entry.add("appDisplayIcon", appComp.getAppDisplayIcon());
        entry.add("appSlotPath", kids[i].getSlotPathOrd());
        result.add(null, entry);
      }
    }

    return result;
  }

  /**
   *
   * Recursively checks the current component for whether it contains a mobile webapp anywhere in it's subtree
   * @param comp - the parent to check
   * @param cx
   *
   * @return true if the component passed in (or it's subtree) contains at least one operational web app.
   */
  private boolean hasOperationalMobileWebApps(BComponent comp, Context cx)
  {
    // Check if the user has permissions for the current folder. If not then return false.
    if(!comp.canRead(comp.getHandleOrd().resolve(comp, cx)))
      return false;

    //check if the component itself is an operational mobile web app
    if( comp instanceof BIMobileWebApp && ((BApp) comp).isOperational())
      return true;

    //if the current component is no longer an app folder, return false. (No longer care about subtree).
    if(!( comp instanceof BIAppFolder))
      return false;

    //otherwise iterate thru the subtree seeing if any of it contains an operational mobile web app
    BComponent[] kids = comp.getChildComponents();
    for ( int i = 0; i < kids.length; ++i)
    {
      if ( hasOperationalMobileWebApps(kids[i], cx) )
        return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BDesktopServerSideCallHandler() {}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDesktopServerSideCallHandler.class);
}
