/*
 * Edits an alarm instructions value through a small label-plus-button field and a modal list
 * editor. The field shows the instruction count. Pressing edit copies the current instructions
 * into a numbered two-column table, and the add, edit, remove and move commands change only the
 * table rows while the dialog is open. On OK the rows are rebuilt into a new instructions value,
 * which replaces the held one and marks the field modified only when it differs. Table change,
 * action and selection events invoke the setEnabledStates action, so command enablement follows
 * the selection and read-only state.
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.workbench.BWbShell;

public class BInstructionsFE
    extends BDialogFE
{
  /**
   * Action linked from the table's modified, action and selection topics; invoking it runs
   * doSetEnabledStates to refresh which commands are usable.
   */
  public static final Action setEnabledStates = newAction(0, null);

  public void setEnabledStates() 
  { 
    invoke(setEnabledStates, null, null); 
  }
  
  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BInstructionsFE.class);
  
  
  /**
   * Only the label and edit button become the field content; mainPane, with the table and command
   * buttons, is built once here and reused as the body of every edit dialog.
   */
  public BInstructionsFE() 
  {
    BFlowPane pane = new BFlowPane();
    pane.add(null, label);
    pane.add(null, getEditButton());
    setContent(pane);
  
    addCommand = new AddCommand();
    editCommand = new EditCommand();
    removeCommand = new RemoveCommand();
    moveUpCommand = new MoveUpCommand();
    moveDownCommand = new MoveDownCommand();
    
    table = new BTable(new NumberedTableModel());
    table.setHeaderVisible(false);
    table.setVgridVisible(false);
    
    BConstrainedPane listPane = new BConstrainedPane(table);
    listPane.setMinSize(400, 200);
    mainPane = new BEdgePane();
    BGridPane cmdPane = new BGridPane(1);
    cmdPane.setColumnAlign(BHalign.fill);
    cmdPane.add(null, new BButton(addCommand));
    cmdPane.add(null, new BButton(editCommand));
    cmdPane.add(null, new BButton(removeCommand));
    // The empty label is a spacer that separates add, edit and remove from the two move buttons.
    cmdPane.add(null, new BLabel(""));
    cmdPane.add(null, new BButton(moveUpCommand));
    cmdPane.add(null, new BButton(moveDownCommand));
    
    linkTo(null, table, BTable.tableModified, setEnabledStates);
    linkTo(null, table, BTable.actionPerformed, setEnabledStates);
    linkTo(null, table, BTable.selectionModified, setEnabledStates);

    // Called once before any load so the commands start in a consistent state: with an empty table
    // only add is enabled, unless the field is read-only.
    doSetEnabledStates();

    mainPane.setCenter(new BBorderPane(listPane));
    mainPane.setRight(new BBorderPane(cmdPane));
  }
  
  public void doLoadValue(BObject v, Context cx)
  {
    instructions = (BAlarmInstructions)v;  
    ctx = cx;
    // The label reads as the count followed by the lexicon text, so three instructions show "3 "
    // plus that text.
    label.setText(instructions.size() + " " + lexicon.getText("alarm.instructions"));
  }

  public BObject doSaveValue(BObject v, Context cx)
  {
    // Returns the held instructions, which only doEditPressed replaces on OK; the passed value is
    // not consulted.
    return instructions;  
  }


  /**
   * When read-only, every command is disabled. Otherwise only add is switched on here, and the
   * selection-dependent commands wait for doSetEnabledStates on the next table event.
   */
  public void doSetReadonly(boolean readonly)
  {
    if (readonly)
    {
      moveDownCommand.setEnabled(!readonly);
      moveUpCommand.setEnabled(!readonly);
      removeCommand.setEnabled(!readonly);
      editCommand.setEnabled(!readonly);
      addCommand.setEnabled(!readonly);
    }
    else
    {
      addCommand.setEnabled(true);
    }
    table.setEnabled(!readonly);
    mainPane.setEnabled(!readonly);
  }

  /**
   * Enabling maps onto the read-only state, so setEnabled(false) behaves like setReadonly(true).
   */
  public void setEnabled(boolean val)
  {
    setReadonly(!val);
  }
  
  /**
   * The table is cleared and refilled on every press, so edits from a cancelled dialog never carry
   * over to the next one.
   */
  public void doEditPressed()
  {
    ((NumberedTableModel)table.getModel()).removeAllRows();
    
    for (int i = 0; i < instructions.size(); i++)
      ((NumberedTableModel)table.getModel()).addRow(instructions.get(i));
    
    // 3 = ok/cancel buttons, 2 = cancel pressed
    int retVal = BDialog.open(this, "Edit", mainPane, 3);
    if(retVal == 2) return;
    
    // Rebuilding from each row's getFormat keeps the order shown in the table, including any
    // moves.
    BAlarmInstructions previousInstructions = instructions;
    BFormat inst[] = new BFormat[table.getModel().getRowCount()];
    for(int i = 0; i < table.getModel().getRowCount(); i++)
      inst[i] = ((NumberedTableModel)table.getModel()).getFormat(i);
    instructions = BAlarmInstructions.make(inst); 

        
    // Comparing with equivalent skips setModified and the label update when the rows come back
    // unchanged, for example after OK with no edits.
    if (!instructions.equivalent(previousInstructions))
    {
      label.setText(instructions.size() + " " + lexicon.getText("alarm.instructions"));
      setModified();
    }
  }
  
  private class AddCommand extends Command
  {
    public AddCommand()
    { 
      super(BInstructionsFE.this, TYPE.getModule(), "commands.addMsg");
    }

    public CommandArtifact doInvoke() 
    {
      BTextDropDown text = new BTextDropDown();
      
      // The alarm service is resolved through the workbench shell and leased, so its master
      // instruction list is loaded before it is read.
      BAlarmService service = (BAlarmService)loadService(BAlarmService.TYPE);

      service.lease();
      
      
      BAlarmInstructions inst = service.getMasterAlarmInstructions();
      
      // Master instructions are offered as drop-down choices only when the field's instructions do
      // not equal the master list; the user may still type free text.
      if (!instructions.equals(inst))
      {
        for(int i = 0; i < inst.size(); i++)
          text.getList().addItem(inst.get(i));
      }

      // 3 = ok/cancel buttons, 1 = ok pressed
      int retVal = BDialog.open(BInstructionsFE.this, "Add", new BBorderPane(text), 3);
      if( retVal != 1 ) return null;
      
      String newText = text.getText().trim();
      // Blank or whitespace-only text adds nothing, and neither does any dialog result other than
      // OK.
      if( newText == null || newText.equals("")) return null;
      
      ((NumberedTableModel)table.getModel()).addRow(BFormat.make(newText));
      table.sizeColumnsToFit();
      return null;
    }  
  }
  
  private class EditCommand extends Command
  {
    public EditCommand()
    { 
      super(BInstructionsFE.this, TYPE.getModule(), "commands.editMsg");
    }

    public CommandArtifact doInvoke() 
    {
      // Relies on exactly one selected row; doSetEnabledStates enables this command only in that
      // case.
      int row = table.getSelection().getRow();
      
      String value = BDialog.prompt(BInstructionsFE.this, "Edit", table.getModel().getValueAt(row, 1).toString(), 40);
      if (value != null) 
      {
        value = value.trim();
        // Clearing an instruction to empty text removes its row instead of storing a blank
        // instruction.
        if(value.equals("")) ((NumberedTableModel)table.getModel()).removeRow(row);
        else
        {
          ((NumberedTableModel)table.getModel()).set(row, 1, value);
          table.sizeColumnsToFit();
        }
      }
      
      return null;
    }  
  }

  private class RemoveCommand extends Command
  {
    public RemoveCommand()
    { 
      super(BInstructionsFE.this, TYPE.getModule(), "commands.removeMsg");
    }

    public CommandArtifact doInvoke() 
    {
      int rows[] = table.getSelection().getRows();
      // Walks the selected rows from last to first so that, with rows listed in ascending order,
      // removing one does not shift the index of rows still waiting. For selected rows 1 and 3,
      // row 3 is removed first.
      for(int i = rows.length - 1;  i >= 0; i--)
        ((NumberedTableModel)table.getModel()).removeRow(rows[i]);
      return null;
    }  
  }

  private class MoveUpCommand extends Command
  {
    public MoveUpCommand()
    { 
      super(BInstructionsFE.this, TYPE.getModule(), "commands.moveUp");
    }

    public CommandArtifact doInvoke() 
    {
      int row = table.getSelection().getRow();
      // Row 0 cannot move up. For row 2, its text swaps with row 1 and the selection follows to
      // row 1, so repeated presses keep moving the same instruction.
      if (row > 0)
      {
        Object val = table.getModel().getValueAt(row, 1);
        Object swapVal = table.getModel().getValueAt(row - 1, 1);
        ((NumberedTableModel)table.getModel()).set(row, 1, swapVal);
        ((NumberedTableModel)table.getModel()).set(row - 1, 1, val);
        table.getSelection().deselectAll();
        table.getSelection().select(row - 1);
      }
      
      return null;
    }  
  }

  private class MoveDownCommand extends Command
  {
    public MoveDownCommand()
    { 
      super(BInstructionsFE.this, TYPE.getModule(), "commands.moveDown");
    }

    public CommandArtifact doInvoke() 
    {
      int row = table.getSelection().getRow();
      // The last row cannot move down; otherwise its text swaps with the next row and the
      // selection moves with it.
      if (row < (table.getModel().getRowCount() - 1))
      {
        Object val = table.getModel().getValueAt(row, 1);
        Object swapVal = table.getModel().getValueAt(row + 1, 1);
        ((NumberedTableModel)table.getModel()).set(row, 1, swapVal);
        ((NumberedTableModel)table.getModel()).set(row + 1, 1, val);
        table.getSelection().deselectAll();
        table.getSelection().select(row + 1);
      }
      
      return null;
    }  
  }
 
  /**
   * Remove needs any selection, while edit and both moves need exactly one selected row; add is
   * enabled whenever the field is writable.
   */
  public void doSetEnabledStates() 
  {
    boolean readonly = this.isReadonly();
    if (readonly)
    {
      moveDownCommand.setEnabled(false);
      moveUpCommand.setEnabled(false);
      removeCommand.setEnabled(false);
      editCommand.setEnabled(false);
      addCommand.setEnabled(false); 
    }
    else
    {
      addCommand.setEnabled(true); 
      boolean selectionPresent = !table.getSelection().isEmpty();
      removeCommand.setEnabled(selectionPresent);  
      boolean singleSelectionPresent = table.getSelection().getRows().length == 1; 
      moveDownCommand.setEnabled(singleSelectionPresent);  
      moveUpCommand.setEnabled(singleSelectionPresent);  
      editCommand.setEnabled(singleSelectionPresent);  
    }
  }  
  
  /**
   * Builds a "service:" ord from the type's string form, relative to the shell's active ord, so
   * the service comes from the station currently being viewed; the result is cast to BComponent.
   */
  public final BComponent loadService(Type serviceType)
  {
    //  load the service
    BWbShell shell = getWbShell();
    BOrd ord = BOrd.make(shell.getActiveOrd(), "service:" + serviceType.toString());
    return (BComponent)ord.get();
  }
  
  BLabel label = new BLabel();
  BList list;
  BTable table;
  BAlarmInstructions instructions;
  Context ctx;
  BEdgePane mainPane = null;
  MoveDownCommand moveDownCommand = null;
  MoveUpCommand moveUpCommand = null;
  RemoveCommand removeCommand = null;
  EditCommand editCommand = null;
  AddCommand addCommand = null;
  
  /**
   * Stores only the instruction in column 1; column 0 is computed from the row index, so numbering
   * stays consecutive after rows are removed or moved.
   */
  public class NumberedTableModel extends DefaultTableModel
  {
    /**
     * Two columns: the row number and the instruction.
     */
    public NumberedTableModel()
    {
      super (new String[] { "", "" });
    }
    
    /**
     * Add a new formatted row.
     */
    public void addRow(BFormat row)
    {
      // The first cell is left null because getValueAt never reads it.
      super.addRow(new Object[] { null, row });
    }

    /** 
     * Number of columns = 2.
     */
    public int getColumnCount() { return 2; }

    public String getColumnName(int col)
     {
       return "";
     }

    /**
     * Get the format at the specified row index.
     */
    public BFormat getFormat(int row)
    {
       // Rebuilds a BFormat from the cell's string form, which accepts either a BFormat or a plain
       // String stored by set.
       return BFormat.make(super.getValueAt(row, 1).toString());
    }

    /**
     * Column 0 returns the row number, other columns the format.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    { 
      Object obj;
      
      if(columnIndex == 0)
      {
        // Index 0 displays as "1." and index 4 as "5.".
        Object row = new String((rowIndex + 1)+".");
        obj = row;
      } 
      else
      {
        BFormat format = getFormat(rowIndex);
        obj = format;
      }
    
      return obj;
    }
  }

  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BInstructionsFE.class);
}
