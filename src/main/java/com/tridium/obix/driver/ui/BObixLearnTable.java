package com.tridium.obix.driver.ui;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BObixLearnTable is the discovery table of the oBIX managers: the
 * learned oBIX objects as a tree, whose model the learns rebuild.
 */
@NiagaraType
public class BObixLearnTable
  extends BLearnTable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixLearnTable.class);

  public BObixLearnTable() {}

  public BObixLearnTable(MgrLearn learn)
  {
    super(learn);
    treeTableModel = getTreeTableModel();
  }

  /**
   * Rows show the icon of whether a discovered object already exists;
   * after a change of the existing components the rows are drawn again.
   */
  public void myResetIcons()
  {
    treeTableModel.updateTable();
  }

  public TreeTableModel treeTableModel;
}
