package com.tridium.ddf.ui;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * DdfMgrModelUtil provides utility methods for building the model columns
 * of the ddf device and point managers.
 *
 */
public class DdfMgrModelUtil implements IDdfFacetConst
{
  /**
   * The constructor is protected as it isn't meant to be created.
   */
  protected DdfMgrModelUtil() {}

  /**
   * Makes the columns for the given manager.
   */
  public static MgrColumn[] makeColumns(BAbstractManager mgr)
  {
    // Column order: path, name and type, then device exts or point facets and out, then the
    // prototype's own columns.
    Array<MgrColumn> mgrColumns = new Array<>(MgrColumn.class);

    BComponent databaseInstanceDefault = DdfMgrUtil.getDatabaseInstanceDefault(mgr);

    // Standard columns
    mgrColumns.add(new MgrColumn.Path(2));
    mgrColumns.add(new MgrColumn.Name());
    mgrColumns.add(new MgrColumn.Type());

    if (mgr instanceof BDeviceManager)
    {
      // For a device manager the instance default must be a BDevice.
      mgrColumns.add(new DeviceExtsColumn((BDevice)databaseInstanceDefault));
    }
    else if (mgr instanceof BPointManager)
    {
      // Facets and out columns for points
      mgrColumns.add(new DdfMgrColumnUtil.DdfMgrProp(BControlPoint.facets, 3));

      // Out is shown through its string form, titled from the point manager's lexicon.
      mgrColumns.add(new MgrColumn.ToString(Lexicon.make(BPointManager.class).getText("out"), 0));
    }

    // Add the columns generated from the database instance default.
    mgrColumns.addAll(DdfMgrColumnUtil.getColumnsFor(databaseInstanceDefault));

    return mgrColumns.trim();
  }
}
