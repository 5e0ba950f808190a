/*
 * Shows a workbench table of the manufacturer-specific definition elements under the viewed
 * component. The table has columns for name, type, offset, length and three bit-level properties.
 * The model includes and creates only BManuSpecDefElement, and the controller adds a reorder
 * command and opens a row's component on double-click. The bit-level columns use the tolerant Prop
 * column, so rows that lack those properties show an empty default and get no editor.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.mspec.BManuSpecDefElement;
import com.tridium.mbus.mspec.BManuSpecDefElementBit;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.commands.ComponentReorderCommand;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * The manager for manufacturer specific definition elements
 *
 */
public class BManuSpecDefElementManager
  extends BAbstractManager
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManuSpecDefElementManager.class);

  protected MgrModel makeModel() { return new Model(this); }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  private class Model
    extends MgrModel
  {
    public Model(BManuSpecDefElementManager manager) { super(manager); }
    
    /**
     * Only components of this type, and by normal type matching its subtypes such as the bit
     * elements, appear as rows.
     */
    public Type[] getIncludeTypes(){ return new Type[] { BManuSpecDefElement.TYPE }; }
    
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BManuSpecDefElement.TYPE); }

    /**
     * Columns come from the outer manager's cols array, whose order sets the table's column order.
     */
    protected MgrColumn[] makeColumns() { return cols; }

  }

  protected MgrController makeController() { return new Controller(this); }
  
////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  private class Controller extends MgrController
  {
    public Controller(BManuSpecDefElementManager manager)
    { super(manager);
      // The reorder command is built once, with the manager's current value at controller creation
      // as the parent whose children it reorders.
      reorderCmd = new MgrReorderCmd(manager,(BComponent)getCurrentValue());
    }

    /**
     * Double-clicking a row navigates the shell to that row's component; the click is ignored when
     * the row has no component or there is no shell.
     */
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      BComponent comp = table.getComponentAt(row);
      BWbShell shell = getWbShell();
      if(comp != null && shell != null)
      shell.hyperlink(comp.getNavOrd());
    }
    
    protected IMgrCommand[] makeCommands()
    {
      Array<IMgrCommand> a = new Array<IMgrCommand>(IMgrCommand.class);
      // The base manager commands come first and the reorder command is appended after them.
      a.addAll(super.makeCommands());
      a.add(reorderCmd);
      return a.trim();
    }

    private MgrReorderCmd reorderCmd;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  // Property column that tolerates rows which do not have the property
  private static class Prop extends MgrColumn.Prop
  {
    public Prop(Property prop, int columnFlags)
    {
      super(prop,columnFlags);
      // Keeps its own reference to the property because toEditor needs it to probe each row.
      this.prop = prop;
    }

    public Object get(Object row)
    {
      // Rows whose component lacks the property show BString.DEFAULT instead of failing.
      try { return super.get(row); }
      catch(NoSuchSlotException e)
      { return BString.DEFAULT; }
    }

    public BValue load(MgrEditRow row)
    {
      try { return super.load(row); }
      catch(NoSuchSlotException e)
      { return BString.DEFAULT; }
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      // A missing slot makes the save a silent no-op for that row.
      try { super.save(row,value,cx); }
      catch(NoSuchSlotException e)  {  }
    }

    public BWbEditor toEditor(MgrEditRow[] row, int col, BWbEditor current)
    {
      boolean exists = true;
      try
      {
        // Every selected row is probed; if any one lacks the property, the column offers no
        // editor, so a mixed selection cannot be edited together.
        for(int i = 0; i < row.length; i++)
          row[i].getTarget().get(prop);
      }
      catch(NoSuchSlotException e)
      { exists = false; }
      if(exists)
        return super.toEditor(row,col,current);
      else
        return null;
    }

    private Property prop;
  }

  
////////////////////////////////////////////////////////////////
// ReOrder Commands
////////////////////////////////////////////////////////////////

  private static class MgrReorderCmd
    extends MgrController.MgrCommand
  {
    public MgrReorderCmd(BWidget owner, BComponent parent)
    {
      super(owner, UiLexicon.bajaui(), "commands.reorder");
      reorderCmd = new ComponentReorderCommand(owner,parent);
      setFlags(7);
    }

    /**
     * Runs the reorder through the wrapped ComponentReorderCommand and returns its artifact.
     */
    public CommandArtifact doInvoke() throws Exception
    { return reorderCmd.doInvoke(); }

    private ComponentReorderCommand reorderCmd;
  }
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  private MgrColumn colName    = new MgrColumn.Name();
  private MgrColumn colType    = new MgrColumn.Type();
  /**
   * Offset and length are declared on BManuSpecDefElement, so every row has them and the plain
   * property column is enough.
   */
  private MgrColumn colOffset  = new MgrColumn.Prop(BManuSpecDefElement.offset, 1);
  private MgrColumn colLength  = new MgrColumn.Prop(BManuSpecDefElement.length, 1);
  /**
   * These properties are declared on BManuSpecDefElementBit, which other element rows lack, so
   * they use the tolerant Prop column.
   */
  private MgrColumn colByteMask = new Prop(BManuSpecDefElementBit.byteMask, 1);
  private MgrColumn colBitMask   = new Prop(BManuSpecDefElementBit.bitMask, 1);
  private MgrColumn colOrFlag     = new Prop(BManuSpecDefElementBit.orFlag, 1);
  private MgrColumn[] cols = new MgrColumn[]{colName, colType, colOffset, colLength, colByteMask, colBitMask, colOrFlag};
}
