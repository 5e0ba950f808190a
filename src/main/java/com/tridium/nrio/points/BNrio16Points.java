package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio16Points
 * <p>This guy represents a point extension that relies on Nrio points
 * being added to it.
 *
 *
 */
public class BNrio16Points extends BNrioPointDeviceExt
  implements NrioMessageConst
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /** Constructor */
  public BNrio16Points()
  {
  }


///////////////////////////////////////////////////////////////////////////
// Info
///////////////////////////////////////////////////////////////////////////
  
  
  public boolean isParentLegal(BComponent parent)    { return parent instanceof BNrio16Module; }

  
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * TYPE is returned by getDeviceExtType in BNrio16ProxyExt, which ties the proxy extensions to
   * this device extension.
   */
  public static final Type TYPE = Sys.loadType(BNrio16Points.class);


  /**
   * Get the proxy type for this point device extension.  This is used for
   * discovery and adding points proxies to this device extension.
   */
  @Override
  public Type getProxyExtType() { return BNrio16ProxyExt.TYPE; }

  /**
   * Get the point folder type for this point device extension.
   */
  @Override
  public Type getPointFolderType() { return BNrio16PointFolder.TYPE; }

  /**
   * Adds no start-up work of its own; super.started() keeps the base start-up sequence intact.
   */
  @Override
  public void started() throws Exception
  {
    super.started();

  }

  /******************************************************************
   * Notify each enabled, non-writable, dynamic UI point that its
   * io value has changed.
   ******************************************************************/
  @Override
  public void setDynamicPoints()
  {
    // Goes over every control point under this extension each time the method is called.
    BControlPoint [] cps = getPoints();

    for (int i = 0; i < cps.length; i++)
    {
      // Skips frozen slots, so only points added at run time get the notification.
      if (!cps[i].getPropertyInParent().isFrozen())
      {
        BAbstractProxyExt proxy = cps[i].getProxyExt();
        // Only points whose proxy is a BUiProxyExt get the notification; relay and analog proxies
        // are left alone.
        if ((proxy instanceof BUiProxyExt))
        {
          BUiProxyExt proxyExt = (BUiProxyExt)proxy;
          // Writable points are skipped because their value comes from the write path, not from an
          // io value change; disabled proxies are skipped as well.
          if (proxyExt.getEnabled() && !cps[i].isWritablePoint())
          {
            proxyExt.ioValueChanged();
          }
        }
      }
    }
  }




////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private static final Log log = Log.getLog("nrio.config");
}
