package com.tridium.ddf.ui;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BIDdfDiscoveryGroup;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * The learn side of the developer driver managers: the discovered objects of the discovery host
 * (the network's devices, the point device extension's points), shown with the columns of the
 * discovery leaf type's manager properties. A leaf is added as one of the database types it names
 * and fills the new component itself; a group shows the objects it holds.
 */
public class DdfMgrLearn
  extends MgrLearn
  implements IDdfFacetConst
{
  public DdfMgrLearn(BAbstractManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    BIDdfDiscoveryLeaf leaf = DdfMgrUtil.getDiscoveryLeafInstance(getManager());
    return leaf == null ? new MgrColumn[0] : DdfMgrColumnUtil.getColumnsFor((BComplex)leaf);
  }

  public MgrTypeInfo[] toTypes(Object discovery)
  {
    if (!(discovery instanceof BIDdfDiscoveryLeaf)) return null;
    return MgrTypeInfo.makeArray(((BIDdfDiscoveryLeaf)discovery).getValidDatabaseTypes());
  }

  public void toRow(Object discovery, MgrEditRow row)
    throws Exception
  {
    if (!(discovery instanceof BIDdfDiscoveryLeaf)) return;
    BIDdfDiscoveryLeaf leaf = (BIDdfDiscoveryLeaf)discovery;
    leaf.updateTarget(row.getTarget());
    row.loadCells();
    if (leaf.getDiscoveryName() != null) row.setDefaultName(leaf.getDiscoveryName());
  }

  public boolean isExisting(Object discovery, BComponent component)
  {
    return discovery instanceof BIDdfDiscoveryLeaf && ((BIDdfDiscoveryLeaf)discovery).isExisting(component);
  }

  public boolean isGroup(Object discovery)
  {
    return discovery instanceof BIDdfDiscoveryGroup;
  }

  public boolean isDepthExpandable(int depth) { return true; }

  public boolean hasChildren(Object discovery)
  {
    return getChildren(discovery).length > 0;
  }

  public Object[] getChildren(Object discovery)
  {
    if (!(discovery instanceof BIDdfDiscoveryGroup)) return new Object[0];
    return ((BComponent)discovery).getChildren(BIDdfDiscoveryObject.class);
  }
}
