/*
 * Device table model. init reads the device and folder types from the current folder and rejects a
 * null or abstract device type before the base init. load registers every device row's
 * communicator with the manager. getNewTypes chooses which types the manager offers when new
 * devices are created.
 */
package com.tridium.ddf.ui.device;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.ui.DdfMgrModelUtil;
import com.tridium.ddf.ui.DdfUiLexicon;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * DdfDeviceModel - manages the table model for DeviceManager.
 */
public class DdfDeviceModel
    extends DeviceModel
    implements IDdfFacetConst
{

  public DdfDeviceModel(BDdfDeviceManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    return DdfMgrModelUtil.makeColumns(getManager());
  }

  public void init()
  {
    // The current value must be a BIDeviceFolder, or the cast throws.
    folder = (BIDeviceFolder)getManager().getCurrentValue();
    {
      // Exceptions are swallowed, so the fields keep their earlier values, which are the defaults
      // on first use. A null returned without an exception is caught by the check below.
      try
      {
        deviceType = folder.getDeviceType();
        folderType = folder.getDeviceFolderType();
      }
      catch (Exception e)
      {}
    }
    if (deviceType == null)
      throw new BajaRuntimeException(DdfUiLexicon.LEX.getText("MustSpecifyDeviceType", new Object[]{folder.getType().getTypeSpec()}));
    if (deviceType.isAbstract())
      throw new BajaRuntimeException(DdfDeviceManagerLexicon.deviceTypeCannotBeAbstract(folder, deviceType));
    // The base init runs only after both checks pass.
    super.init();
  }

  public void load(BComponent target)
  {
    // The base load runs first so the table's component model already holds the rows that are
    // scanned.
    super.load(target);
    BComponent [] dbRows = getTable().getComponentModel().getRows();
    for (int i=0; i<dbRows.length; i++)
    {
      if (dbRows[i] instanceof BDdfDevice)
      {
        ((BDdfDeviceManager)getManager()).registerDeviceCommunicator((BDdfDevice)dbRows[i]);
      }
    }
  }

  /**
   * The check is repeated here because the device type is a mutable protected field. A registry
   * def "proto:<typeSpec>" equal to "true", ignoring case and defaulting to "false", offers the
   * registry's concrete types for the device type with that type itself removed; for example,
   * concrete types X, Y and Z for device type X give Y and Z. Any other value offers only the
   * device type.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    if (deviceType.isAbstract())
      throw new BajaRuntimeException(DdfDeviceManagerLexicon.deviceTypeCannotBeAbstract(folder, deviceType));
    String protoDef = Sys.getRegistry().getDef("proto:" + deviceType.getTypeSpec().toString(), "false").toLowerCase();
    if (protoDef.equals("true"))
    {
      Array<TypeInfo> bajaArrayConcreteDeviceTypes = new Array<TypeInfo>(Sys.getRegistry().getConcreteTypes(deviceType.getTypeInfo()));
      bajaArrayConcreteDeviceTypes.remove(deviceType.getTypeInfo());
      return MgrTypeInfo.makeArray((TypeInfo [])bajaArrayConcreteDeviceTypes.trim());
    }
    else
    {
      return MgrTypeInfo.makeArray(deviceType);
    }
  }


  /**
   * Defaults that init replaces with the folder's answers; they stay if the folder calls throw.
   */
  protected Type deviceType = BDdfDevice.TYPE;
  protected Type folderType = BDeviceFolder.TYPE;
  protected BIDeviceFolder folder;
}
