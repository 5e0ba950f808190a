/*
 * Shows on-call lists as rows of a Workbench manager table, with path, name, active and status
 * columns, and adds a rotate command. The Model limits rows and new items to BOnCallList. The
 * Controller opens a row's component on double-click and enables rotate only while rows are
 * selected. Rotate calls rotate on each selected list in turn. The command text comes from the
 * lexicon of this class.
 */
package com.tridium.oncall.ui;

import com.tridium.oncall.BOnCallList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
Manager for the onCall lists that extends BAbstractManager.
 */
public final class BOnCallListManager
   extends BAbstractManager
{

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BOnCallListManager.class);

//////////////////////////////////////////////////////////////////
// BManager
//////////////////////////////////////////////////////////////////

   protected MgrModel makeModel() { return new Model(this); }

   protected MgrController makeController() { return new Controller(this); }

//////////////////////////////////////////////////////////////////
// fields
//////////////////////////////////////////////////////////////////
   private MgrColumn colPath               = new MgrColumn.Path(2);
   /**
    * Unlike the other columns, the name column is built without a flags argument.
    */
   private MgrColumn colName               = new MgrColumn.Name();
   private MgrColumn colActive             = new MgrColumn.Prop(BOnCallList.active, 4);
   private MgrColumn colStatus             = new MgrColumn.Prop(BOnCallList.status, 4);
      
   /**
    * Model.makeColumns returns this array, so the order here sets the table's column order.
    */
   private MgrColumn[] cols = new MgrColumn[]
   {
      colPath,
      colName,
      colActive,
      colStatus
   };

//////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////

  class Model
    extends MgrModel
  {

    Model(BOnCallListManager manager)
    {
      super(manager);
    }

    protected MgrColumn[] makeColumns()
    {
      return cols;
    }

    public Type[] getIncludeTypes()
    {
      return new Type[] { BOnCallList.TYPE };
    }

     @Override
     public MgrTypeInfo[] getNewTypes()
     {
       return MgrTypeInfo.makeArray(BOnCallList.TYPE);
     }
  }

//////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////  
  
  class Controller
    extends MgrController
  {
    Controller(BOnCallListManager manager)
    {
      super(manager);
      
      rotateCmd = new RotateCmd(manager);
      rotateCmd.setFlags(7);
    }
    
    public void cellDoubleClicked(BMgrTable table, BMouseEvent e, int row, int col)
    {
      BComponent comp = table.getComponentAt(row);
      BWbShell shell = BOnCallListManager.this.getWbShell();
      // Does nothing when the row has no component or there is no shell; otherwise it navigates to
      // the component's nav ord.
      if (comp != null && shell != null)
        shell.hyperlink(comp.getNavOrd());
    }
    
    protected IMgrCommand[] makeCommands()
    {
      // The inherited commands come first and rotate is appended last.
      return append(super.makeCommands(), new IMgrCommand[] { rotateCmd } );
    }
    
    /**
     * Runs the inherited enablement first and then overrides rotate's state. Rotate stays disabled
     * until a table exists and at least one row is selected.
     */
    public void updateCommands()
    {
       super.updateCommands();
       BMgrTable table = getManager().getModel().getTable();
       boolean b = table != null && !table.getSelection().isEmpty();
        
       rotateCmd.setEnabled(b);
    }
    
    private RotateCmd rotateCmd;
    
  }
  
  
//////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////
  
  private class RotateCmd
    extends MgrController.MgrCommand
  {   
    public RotateCmd(BWidget owner)
    {
      super(owner, lex, "commands.rotate");
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      // The cast in the loop relies on the rows being BOnCallList, the only type getIncludeTypes
      // names.
      BComponent[] lists = BOnCallListManager.this.getModel().getTable().getSelectedComponents();
      // Lists rotate one by one in selection order. If one rotate throws, the lists after it are
      // not rotated and the exception leaves doInvoke.
      for(int i = 0; i < lists.length; i++)
        ((BOnCallList)lists[i]).rotate();
      
      // No artifact is returned for the rotation.
      return null;
    }
  }
    
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  private static final Lexicon lex = Lexicon.make(BOnCallListManager.class);
}
