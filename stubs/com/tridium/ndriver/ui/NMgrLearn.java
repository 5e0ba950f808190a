// Stand-in for the developer driver toolkit's manager learn (com.tridium.ndriver.ui): the discovery
// pane over a toolkit discovery job; discovered leaves become rows, added as their first database type.
package com.tridium.ndriver.ui;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

import com.tridium.ndriver.discover.BINDiscoveryLeaf;

public class NMgrLearn extends MgrLearn
{
  public NMgrLearn(BAbstractManager manager) { super(manager); }

  protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name() }; }

  /** Whether rows at the depth may be expanded (all may). */
  public boolean isDepthExpandable(int depth) { return true; }

  public MgrTypeInfo[] toTypes(Object discovery)
  {
    if (!(discovery instanceof BINDiscoveryLeaf)) return new MgrTypeInfo[0];
    TypeInfo[] t = ((BINDiscoveryLeaf)discovery).getValidDatabaseTypes();
    MgrTypeInfo[] r = new MgrTypeInfo[t.length];
    for (int i = 0; i < t.length; i++) r[i] = MgrTypeInfo.make(t[i]);
    return r;
  }

  public void toRow(Object discovery, MgrEditRow row) throws Exception
  {
    if (discovery instanceof BINDiscoveryLeaf)
    {
      row.setName(((BINDiscoveryLeaf)discovery).getDiscoveryName());
      ((BINDiscoveryLeaf)discovery).updateTarget(row.getTarget());
    }
  }

  public boolean isExisting(Object discovery, BComponent component)
  {
    return discovery instanceof BINDiscoveryLeaf && ((BINDiscoveryLeaf)discovery).isExisting(component);
  }

  /** Load the learn for the manager's target (nothing kept here). */
  public void load(BComponent target) {}
}
