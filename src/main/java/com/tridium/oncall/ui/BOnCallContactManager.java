/*
 * Shows the contacts of an on-call list as rows of a Workbench manager table and adds a rotate
 * command. The manager builds a Model and a Controller. The Model takes its columns from the cols
 * array and limits rows and new items to BOnCallContact. The Controller opens a row's component on
 * double-click, creates a contact through an edit dialog, and adds rotate. Rotate acts on the list
 * the manager is viewing, not on the selected rows. The user and alarm-recipient columns show the
 * display name of the component each ord resolves to.
 */
package com.tridium.oncall.ui;

import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallList;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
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
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
Manager for an onCall contacts 
 */
public final class BOnCallContactManager
   extends BAbstractManager
{

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BOnCallContactManager.class);

//////////////////////////////////////////////////////////////////
// BManager
//////////////////////////////////////////////////////////////////

   protected MgrModel makeModel() { return new Model(this); }

   protected MgrController makeController() { return new Controller(this); }

//////////////////////////////////////////////////////////////////
// fields
//////////////////////////////////////////////////////////////////
   private MgrColumn colPath               = new MgrColumn.Path(2);
   private MgrColumn colName               = new MgrColumn.Name(5);
   private MgrColumn colStatus             = new MgrColumn.Prop(BOnCallContact.status, 4);
   private MgrColumn colEnabled            = new MgrColumn.Prop(BOnCallContact.enabled, 1);
   private MgrColumn colPriority           = new MgrColumn.Prop(BOnCallContact.priority, 1);
   /**
    * Shows the display name of the component the user ord points to, rather than the ord text.
    */
   private MgrColumn colEmployee           = new OrdDisplayNameProp(BOnCallContact.user, 1);
   private MgrColumn colUserAlarmReceipient = new OrdDisplayNameProp(BOnCallContact.userAlarmRecipient, 1);
   private MgrColumn colRotationMarked     = new MgrColumn.Prop(BOnCallContact.rotationMarker, 6);
   
   /**
    * Model.makeColumns returns this same array instance, so the order here is the column order of
    * the table.
    */
   private MgrColumn[] cols = new MgrColumn[]
   {
      colPath,
      colName,
      colStatus,
      colEnabled,
      colPriority,
      colEmployee,
      colUserAlarmReceipient,
      colRotationMarked
   };

//////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////

  class Model
    extends MgrModel
  {

    Model(BOnCallContactManager manager)
    {
      super(manager);
    }

    protected MgrColumn[] makeColumns()
    {
      return cols;
    }

    public Type[] getIncludeTypes()
    {
      return new Type[] { BOnCallContact.TYPE };
    }

     @Override
     public MgrTypeInfo[] getNewTypes()
     {
       // A single-entry array, so types[0] in doNew is always the BOnCallContact entry.
       return MgrTypeInfo.makeArray(BOnCallContact.TYPE);
     }
  }

//////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////  
  
  class Controller
    extends MgrController
  {
    Controller(BOnCallContactManager manager)
    {
      super(manager);
      
      rotateCmd = new RotateCmd(manager);
      rotateCmd.setFlags(7);
    }
    
    public void cellDoubleClicked(BMgrTable table, BMouseEvent e, int row, int col)
    {
      BComponent comp = table.getComponentAt(row);
      BWbShell shell = BOnCallContactManager.this.getWbShell();
      // Nothing happens when the row has no component or the manager has no Workbench shell;
      // otherwise the shell navigates to the component's nav ord.
      if (comp != null && shell != null)
        shell.hyperlink(comp.getNavOrd());
    }
    
    public CommandArtifact doNew(Context cx)
      throws Exception
    {
      // The dialog title reuses the label of the inherited New command.
      String title = newCommand.getLabel();
      MgrTypeInfo[] types = BOnCallContactManager.this.getModel().getNewTypes();
        
      MgrEdit edit = makeEdit(title);
      // The dialog gets one row holding a fresh instance of the first new type, and the whole
      // types array is handed to that row as well.
      edit.addRow(new MgrEditRow(BOnCallContactManager.this.getModel().newInstance(types[0]), null, types));
      return edit.invoke(null);  
    }
    
    protected IMgrCommand[] makeCommands()
    {
      // Keeps the inherited commands in front and adds rotate after them.
      return append(super.makeCommands(), new IMgrCommand[] { rotateCmd } );
    }
    
    private RotateCmd rotateCmd = null;

  }
  
  
//////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////
  
  private class RotateCmd
    extends MgrController.MgrCommand
  {   
    public RotateCmd(BWidget owner)
    {
      // The command's text is looked up in the lexicon under the commands.rotate key.
      super(owner, lex, "commands.rotate");
    }
    
    /**
     * Rotates the BOnCallList the manager currently shows; if the current value is some other
     * type, the cast throws ClassCastException. It returns null, so there is no artifact.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      ((BOnCallList)BOnCallContactManager.this.getCurrentValue()).rotate();
      
      return null;
    }
  }
  
//////////////////////////////////////////////////////////////////
// Overrides
//////////////////////////////////////////////////////////////////
  private static class OrdDisplayNameProp 
    extends MgrColumn.Prop  
  {  
      public OrdDisplayNameProp(Property prop, int flags)
      {
         super(prop, flags);
      }
      
      @Override
      public String toDisplayString(Object row, Object value, Context cx)
      {
         // Only BOrd values are resolved; any other value falls through to the inherited display
         // string.
         if (value instanceof BOrd) 
         {
            // A null ord is shown as the literal text null and is never resolved.
            if (((BOrd) value).isNull()) return "null";
        
            BWbShell shell = BWbShell.getWbShell(getManager());
            // Without a shell there is no active ord to resolve against, so a fixed placeholder is
            // shown instead.
            if (shell == null) return "no shell";
          
            // A relative ord is resolved against the shell's active ord; an ord that does not
            // resolve to a BComponent is shown as the ord itself.
            try
            {
               BOrd ord = BOrd.make(shell.getActiveOrd(), (BOrd) value).normalize();
               return ((BComponent) ord.get()).getDisplayName(cx);
            }
            catch (Exception e)
            {
               // A failed resolve and a failed BComponent cast both end here.
               return super.toDisplayString(row, value, cx);
            }
         }
    
         // Covers values that are not BOrd at all, such as a null value.
         return super.toDisplayString(row, value, cx);
      }
  } 
  
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  private static final Lexicon lex = Lexicon.make(BOnCallListManager.class);
}
