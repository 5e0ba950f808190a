/*
 * Shows a workbench table of the manufacturer-specific definitions under the viewed component,
 * with a name column and a type column. The model includes and creates only BManuSpecDef, and
 * double-clicking a row opens that definition, where its elements are managed.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.mspec.BManuSpecDef;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * The manager for manufacturer specific definitions
 *
 */
public class BManuSpecDefManager
extends BAbstractManager
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManuSpecDefManager.class);

  protected MgrModel makeModel() { return new Model(this); }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  private class Model
    extends MgrModel
  {
    public Model(BManuSpecDefManager manager) { super(manager); }

    /**
     * Only BManuSpecDef components, and by normal type matching its subtypes, appear as rows.
     */
    public Type[] getIncludeTypes(){ return new Type[] { BManuSpecDef.TYPE }; }

    /**
     * The new command offers BManuSpecDef as the single type it can create.
     */
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BManuSpecDef.TYPE); }

    protected MgrColumn[] makeColumns() { return cols; }

  }

  protected MgrController makeController() { return new Controller(this); }

  ////////////////////////////////////////////////////////////////
  // Controller
  ////////////////////////////////////////////////////////////////

  private class Controller extends MgrController
  {
    public Controller(BManuSpecDefManager manager)
    { super(manager); }

    /**
     * Navigates the shell to the double-clicked row's component; the click does nothing when the
     * row has no component or no shell is available.
     */
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      BComponent comp = table.getComponentAt(row);
      BWbShell shell = getWbShell();
      if(comp != null && shell != null)
        shell.hyperlink(comp.getNavOrd());
    }
  }

  ////////////////////////////////////////////////////////////////
  // Columns
  ////////////////////////////////////////////////////////////////

  private MgrColumn colName = new MgrColumn.Name();
  private MgrColumn colType = new MgrColumn.Type(2);
  /**
   * The array order sets the column order, with name first and type second.
   */
  private MgrColumn[] cols = new MgrColumn[]{colName, colType};
}
