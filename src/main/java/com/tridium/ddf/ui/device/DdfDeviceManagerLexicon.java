/*
 * Keys and formatters for device manager messages. Each formatter fills a lexicon pattern with
 * display names, module names or class hints taken from the types it is given.
 */
package com.tridium.ddf.ui.device;

import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * DdfDeviceManagerLexicon
 * Centralized external strings (Lexicon) management for Device Manager.
 */
public class DdfDeviceManagerLexicon
{

  public static final Lexicon LEX = Lexicon.make(DdfDeviceManagerLexicon.class);

  public static final String NETWORK_DEVICE_TYPE_NOT_DEV_DEVICE = "NetworkDeviceTypeNotDdfDevice";
  public static final String DISCOVERY_PARAMETERS = "DiscoveryParameters";
  public static final String CANNOT_FIND_DEV_NETWORK_FOR_DEVICE_MANAGER = "CannotFindDdfNetworkForDeviceManager";
  public static final String DEVICE_TYPE_CANNOT_BE_ABSTRACT="DeviceTypeCannotBeAbstract";

  /**
   * Uses the network key; its arguments are the manager type's display name and its module name.
   */
  public static String cannotFindDdfDiscoveryHostForWorkbenchManager(BAbstractManager ezMgr) {
    return LEX.getText(CANNOT_FIND_DEV_NETWORK_FOR_DEVICE_MANAGER,
        new Object[]{ezMgr.getType().getDisplayName(null), ezMgr.getType().getModule().getModuleName()});
  }

  public static String networkDeviceTypeNotDdfDevice(Type networkType, Type deviceType)
  {
    return LEX.getText(NETWORK_DEVICE_TYPE_NOT_DEV_DEVICE, new Object [] {networkType.getDisplayName(null), deviceType.getDisplayName(null)});
  }

  /**
   * Resolved once, when the class loads.
   */
  public final static String discoveryParameters = LEX.getText(DISCOVERY_PARAMETERS);
  /**
   * Builds code hints from simple class names. Example: a folder class a.b.BNet gives
   * "BNet.getDeviceType()", and a device class a.b.BDev gives "BDev.TYPE". A name with no dot
   * makes lastIndexOf return -1, so the +1 keeps the whole name.
   */
  public static String deviceTypeCannotBeAbstract(BIDeviceFolder offendingDeviceFolder, Type deviceType) {
    String folderHintString;
    String deviceHintString;
    {
      Class offendingDeviceFolderClass = offendingDeviceFolder.getClass();
      String offendingDeviceFolderClassName = offendingDeviceFolderClass.getName();
      String shortOffendingFolderClassName = offendingDeviceFolderClassName.substring(offendingDeviceFolderClassName.lastIndexOf(".") + 1);
      folderHintString = shortOffendingFolderClassName + ".getDeviceType()";
    }
    {
      Class offendingDeviceClass = deviceType.getTypeClass();
      String offendingDeviceClassName = offendingDeviceClass.getName();
      String shortOffendingDeviceClassName = offendingDeviceClassName.substring(offendingDeviceClassName.lastIndexOf(".") + 1);
      deviceHintString = shortOffendingDeviceClassName + ".TYPE";
    }
    // The third argument is the full type spec, added after the two hints.
    return LEX.getText(DEVICE_TYPE_CANNOT_BE_ABSTRACT, new Object[]{folderHintString, deviceHintString, deviceType.getTypeSpec()});
  }
}
