package com.tridium.ddf.ui.point;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.ui.DdfMgrModelUtil;

import javax.baja.driver.ui.point.PointModel;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * The DdfPointModel.
 */
public class DdfPointModel extends PointModel implements IDdfFacetConst 
{
  public DdfPointModel(BDdfPointManager m)
  {
    super(m);
  }

  /**
   * Creates the table columns for this manager through DdfMgrModelUtil.
   * @see javax.baja.driver.ui.point.PointModel#makeColumns()
   */
  protected MgrColumn[] makeColumns() 
  {
    // Columns come from DdfMgrModelUtil for this manager in place of the PointModel defaults.
    return DdfMgrModelUtil.makeColumns(getManager());
  }
}
