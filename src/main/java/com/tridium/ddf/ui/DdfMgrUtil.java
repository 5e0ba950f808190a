/*
 * Static helpers let a workbench manager find its context and defaults by walking upward from the
 * component it is showing. The find methods start at the manager's current value and follow parent
 * links until they reach an object of the wanted kind. If they pass the root without a match, they
 * return null. The discovery helpers build on this: the nearest discovery host supplies
 * preferences, which supply a leaf type and instance, and doLoadManager feeds the host's already
 * discovered children into the manager's learn view. getDatabaseType picks the type for new
 * database entries from the current folder, depending on the manager kind.
 */
package com.tridium.ddf.ui;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.ui.device.BDdfDeviceManager;
import com.tridium.ddf.ui.point.BDdfPointManager;

import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * Collection of useful static methods
 */
public class DdfMgrUtil
  implements IDdfFacetConst
{

  /**
   * Protected, so there is no public construction, but subclasses can still call it.
   */
  protected DdfMgrUtil()
  {
  }

  public static Type getDiscoveryLeafType(BAbstractManager mgr)
  {
    BIDdfDiscoveryHost ddfDiscoveryHost = DdfMgrUtil.findDiscoveryHost(mgr);
    if (ddfDiscoveryHost != null)
    {
      BDdfDiscoveryPreferences ddfDiscoveryPrefs = ddfDiscoveryHost.getDiscoveryPreferences();
      // Only subclasses of BDdfAutoDiscoveryPreferences supply a leaf type. An exact instance of
      // the base auto type is skipped, as are non-auto preferences, and both cases fall through to
      // null.
      if ((ddfDiscoveryPrefs != null) && (ddfDiscoveryPrefs instanceof BDdfAutoDiscoveryPreferences && !(ddfDiscoveryPrefs.getType() == BDdfAutoDiscoveryPreferences.TYPE))) //Skip the base auto discovery preferences type
        return ((BDdfAutoDiscoveryPreferences)ddfDiscoveryPrefs).getDiscoveryLeafType();
    }
    return null;
  }


  public static BIDdfDiscoveryLeaf getDiscoveryLeafInstance(BAbstractManager mgr)
  {
    Type discoveryLeafType = getDiscoveryLeafType(mgr);
    if (discoveryLeafType != null)
    {
      // The configured type is instantiated only if it implements BIDdfDiscoveryLeaf. Any other
      // type yields null instead of failing on the cast.
      if (discoveryLeafType.is(BIDdfDiscoveryLeaf.TYPE))
      {
        return (BIDdfDiscoveryLeaf)(discoveryLeafType.getInstance());
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }



  public static BComponent getDatabaseInstanceDefault(BAbstractManager mgr)
  {
    // There is no null check because getDatabaseType throws rather than returning null, so its
    // exception reaches the caller.
    return (BComponent)getDatabaseType(mgr).getInstance();
  }

  public static Type getDatabaseType(BAbstractManager mgr)
  {
    // The point manager's current value is cast to BIPointFolder and the device manager's to
    // BIDeviceFolder. A value of any other kind throws ClassCastException here.
    if (mgr instanceof BDdfPointManager)
    {
      Type proxyExtType = (((BIPointFolder)mgr.getCurrentValue()).getProxyExtType());
      // A folder without a proxy extension type raises a localized error that names the folder's
      // type spec.
      if (proxyExtType == null)
        throw new BajaRuntimeException(DdfUiLexicon.LEX.getText("MustSpecifyProxyExtType", new Object[]{mgr.getCurrentValue().getType().getTypeSpec()}));
      return proxyExtType;
    }
    else
    if (mgr instanceof BDdfDeviceManager)
    {
      Type deviceType = (((BIDeviceFolder)mgr.getCurrentValue()).getDeviceType());
      if (deviceType == null)
        throw new BajaRuntimeException(DdfUiLexicon.LEX.getText("MustSpecifyDeviceType", new Object[]{mgr.getCurrentValue().getType().getTypeSpec()}));
      return deviceType;
    }
    else
      throw new BajaRuntimeException("Not Implemented");
  }

  public static BIDdfDiscoveryHost findDiscoveryHost(BAbstractManager mgr)
  {
    // The current value must be a BComplex or null. A null value makes the search return null at
    // once.
    return DdfMgrUtil.findDiscoveryHost((BComplex)mgr.getCurrentValue());
  }

  /**
   * For example, if the current value is a point folder under a device that implements the host
   * interface, the first call fails the check and the second call returns the device.
   */
  protected static BIDdfDiscoveryHost findDiscoveryHost(BComplex obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof BIDdfDiscoveryHost)
      return (BIDdfDiscoveryHost)obj;
    return findDiscoveryHost(obj.getParent());
  }

  public static BDdfNetwork findDdfNetwork(BAbstractManager mgr)
  {
    return findDdfNetwork((BComplex)mgr.getCurrentValue());
  }

  public static BDdfDevice findDdfDevice(BAbstractManager mgr)
  {
    return findDdfDevice((BComplex)mgr.getCurrentValue());
  }

  public static BDdfPointDeviceExt findDdfPointDeviceExt(BAbstractManager mgr)
  {
    return findDdfPointDeviceExt((BComplex)mgr.getCurrentValue());
  }

  /**
   * Each finder tests the object itself before its parents, so a manager showing the network
   * component gets that network back.
   */
  protected static BDdfNetwork findDdfNetwork(BComplex obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof BDdfNetwork)
      return (BDdfNetwork)obj;
    return findDdfNetwork(obj.getParent());
  }

  protected static BDdfDevice findDdfDevice(BComplex obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof BDdfDevice)
      return (BDdfDevice)obj;
    return findDdfDevice(obj.getParent());
  }

  protected static BDdfPointDeviceExt findDdfPointDeviceExt(BComplex obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof BDdfPointDeviceExt)
      return (BDdfPointDeviceExt)obj;
    return findDdfPointDeviceExt(obj.getParent());
  }



  public static void doLoadManager(BAbstractManager mgr)
  {
    // Show any already discovered objects and switch the manager into learn mode
    BIDdfDiscoveryHost ddfDiscoveryHost = findDiscoveryHost(mgr);
    if (ddfDiscoveryHost != null)
    {
      BFolder discoveryFolder = ddfDiscoveryHost.getDiscoveryFolder();
      if (discoveryFolder != null)
      {
        // Only children that implement BIDdfDiscoveryObject are taken, and they become the roots
        // of the learn view.
        Object [] discoveryObjects = discoveryFolder.getChildren(BIDdfDiscoveryObject.class);
        if (discoveryObjects != null)
        {
          mgr.getLearn().updateRoots(discoveryObjects);
          // Learn mode is turned on whenever the folder exists and the array is non-null, even if
          // the array is empty.
          mgr.getController().learnMode.setSelected(true);
        }
      }
    }
  }

}
