/*
 * Shows the BACnet device discovery results with a custom renderer. Group rows get the theme's
 * group background, rows whose duplicate column holds true get the fault background, and all other
 * rows keep the default. Cell text comes from each column's toDisplayString in the manager's
 * current context. The constructor requires a BacnetDeviceLearn.
 */
package com.tridium.bacnet.ui.device;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.treetable.TreeTableCellRenderer;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BACnet Discovery Table
 */
public class BBacnetLearnTable extends BLearnTable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetLearnTable.class);

  public BBacnetLearnTable(MgrLearn learn)
  {
    super(learn);
    manager = learn.getManager();
    // The learn must be a BacnetDeviceLearn, or this cast throws ClassCastException; the renderer
    // needs its dcolDup column.
    this.learn = (BacnetDeviceLearn)learn;
    setCellRenderer(new Renderer());
  }

  ///////////////////////////////////////////////////////////////////////////
  // Renderer
  ///////////////////////////////////////////////////////////////////////////
  
  class Renderer extends TreeTableCellRenderer
  {

    public BBrush getBackground(TableCellRenderer.Cell cell)
    {
      if (getTreeTableModel().rowToNode(cell.row).isGroup())
        return Theme.treeTable().getGroupBackground();    
      
      // Every non-group row must hold a BBoolean in the dcolDup column, or the cast on the next
      // line throws.
      TreeTableNode ttn = getTreeTableModel().rowToNode(cell.row);
      
      // rows flagged as duplicates get the fault color
      boolean dup = ((BBoolean)ttn.getValueAt(learn.getColumnIndex(learn.dcolDup))).getBoolean();
        
      if (dup){
        return BBrush.makeSolid((BColor)BStatus.faultBg);
      }
      else{
        return super.getBackground(cell);
      }
    }
    
    /**
     * Any exception while the text is being formatted leaves the cell blank and does not stop the
     * table from painting.
     */
    public String getCellText(TableCellRenderer.Cell cell)
    {
      try
      {
        Object obj = getObjectAt(cell.row);
        MgrColumn col = columnIndexToMgrColumn(cell.column);
        return col.toDisplayString(obj, cell.value, manager.getCurrentContext());
      }
      catch (Exception e) { return ""; }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////////////////

  BAbstractManager manager;
  BacnetDeviceLearn learn;
}
