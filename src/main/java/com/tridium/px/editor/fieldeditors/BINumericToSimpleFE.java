/*
 * Edits a numeric-to-simple converter's range map as a table of min/max/value rows, with a
 * separate one-row table for the default value. doLoadValue fills the rows from the map and
 * records the value type as the prototype. doSaveValue reads every row back and builds a new map.
 * The Add, Remove, Up and Down commands change the rows. Events from both tables pass through the
 * two actions into the callbacks, which enable buttons and re-sync. When the sync-ranges toggle is
 * on, checkSync chains the ranges by forcing each row's max to equal the next row's min.
 */
package com.tridium.px.editor.fieldeditors;

import com.tridium.px.editor.BPxEditorPane;
import com.tridium.workbench.celleditors.BDoubleCE;
import com.tridium.workbench.celltable.BCellTable;

import javax.baja.converters.BINumericToSimple;
import javax.baja.converters.BNumericToSimpleMap;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.TableSelection;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BWbCellEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BINumericToSimpleFE is a field editor for editing a BINumericToSimple.
 */
public class BINumericToSimpleFE extends BWbFieldEditor
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
// /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Action tableSelectionModified = newAction(0, null);
  /**
   * Both tables' modified events arrive through this action, so an edit to a range row or to the
   * default marks the editor modified.
   */
  public static final Action cellTableModified = newAction(0, null);

////////////////////////////////////////////////////////////////
// Action tableSelectionModified
////////////////////////////////////////////////////////////////

  public void tableSelectionModified()
  {
    invoke( tableSelectionModified, null, null );
  }

////////////////////////////////////////////////////////////////
// Action cellTableModified
////////////////////////////////////////////////////////////////

  public void cellTableModified()
  {
    invoke( cellTableModified, null, null );
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BINumericToSimpleFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on
//endregion

  public BINumericToSimpleFE()
  {
    // Column order is fixed: index 0 holds min, index 1 holds max and index 2 holds value.
    // doSaveValue, Add and checkSync all index and cast cells by these positions.
    table = new BCellTable(new String[]{
          text("min"), text("max"), text("value")},  new double[]{75, 75, 75});
    // The selection is cached once and shared by the callbacks and every command to read and set
    // the current row.
    tableSel = table.getSelection();

    // This table holds only the single default-value row that doLoadValue builds.
    defTable = new BCellTable( new String[]{ text("default") },  new double[]{75});
    defTable.setOptionsButtonVisible(false);

    //COMPONENTS
    buttonPane.setLeft(new BCheckBox(syncRanges));

    // Table
    BConstrainedPane tablePane = new BConstrainedPane( table );
    tablePane.setMinHeight(150);
    tablePane.setMinWidth(300);

    // Buttons
    BGridPane buttons = new BGridPane(4);
    buttons.setHalign(BHalign.right);
    btnAdd = newButton(new Add(this));
    btnRemove = newButton(new Remove(this));
    btnUp = newButton(new Up(this));
    btnDown = newButton(new Down(this));
    buttons.add("add", btnAdd);
    buttons.add("remove", btnRemove);
    buttons.add("up", btnUp);
    buttons.add("down", btnDown);

    // Layout
    buttonPane.setCenter(buttons);
    BEdgePane tableEdge = new BEdgePane();
    tableEdge.setCenter(tablePane);
    tableEdge.setBottom(new BBorderPane(buttonPane, 3.0, 0.0, 6.0, 0.0)); 
    BEdgePane edge = new BEdgePane();
    edge.setCenter(tableEdge);
    edge.setBottom(new BBorderPane( defTable, 3.0, 0.0, 0.0, 0.0));
    setContent(edge);

    //WIRE AND BIND

    linkTo(null, table, BCellTable.selectionModified, tableSelectionModified);
    linkTo(null, table, BCellTable.modified, cellTableModified);
    linkTo(null, defTable, BCellTable.modified, cellTableModified);
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /** Call from tableSelectionModified. */
  public void doTableSelectionModified()
  {
    // n is -1 when no row is selected. For example, with 3 rows and row 2 selected, Remove and Up
    // are enabled and Down is disabled because row 2 is the last.
    int n = tableSel.getRow();
    btnRemove.setEnabled(n != -1);
    btnUp.setEnabled(n != -1 && n != 0);
    btnDown.setEnabled(n != -1 && n != table.getRowCount()-1);
  }

  /** Call from cellTableModified. */
  public void doCellTableModified()
  {
    // checkSync runs before setModified so that an edited min is copied into the previous row's
    // max while syncing is on.
    checkSync();
    setModified();
  }

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    BINumericToSimple conv = (BINumericToSimple)value;
    BNumericToSimpleMap map = conv.getMap();
    BSimple def = map.getDefault();
    double[] mins = map.getMinimums();
    double[] maxs = map.getMaximums();
    BSimple[] values = map.getValues();
    // When the map has no default, the first value's type becomes the prototype and a fresh
    // instance serves as the default. An empty map without a default gives no type to use, so
    // loading fails.
    if (def == null)
    {
      if (values.length == 0) throw new IllegalStateException();
      prototype = values[0].getType();
      def = (BSimple)prototype.getInstance();
    }
    else prototype = def.getType();

    table.clearRows();
    // The loop runs over mins and reads maxs and values at the same index, so all three arrays
    // must be the same length.
    for(int i=0; i<mins.length; ++i)
    {
      BDoubleCE minCe = new BDoubleCE();
      BDoubleCE maxCe = new BDoubleCE();
      BWbCellEditor valCe = BWbCellEditor.makeFor(values[i]);
      minCe.loadValue(BDouble.make(mins[i]));
      maxCe.loadValue(BDouble.make(maxs[i]));
      valCe.loadValue(values[i]);
      table.addRow(new BWbCellEditor[] { minCe, maxCe, valCe });
    }

    // The flag stays true only when each row's min equals the previous row's max exactly. For
    // example, [0,10],[10,20] gives true and [0,10],[12,20] gives false. With zero or one row
    // there is nothing to compare, so the result is true.
    boolean flag = true;
    for(int i=0; i<maxs.length-1; ++i)
    {
      if (mins[i+1] != maxs[i])
      {
        flag = false;
        break;
      }
    }
    syncRanges.setSelected(flag);
    
    // defaultCE is kept in a field so doSaveValue can read the default back.
    defaultCE = BWbCellEditor.makeFor(def);
    defaultCE.loadValue(def);
    defTable.clearRows();
    defTable.addRow(new BWbCellEditor[] { defaultCE });
    
    relayout();
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    try
    {
      BINumericToSimple conv = (BINumericToSimple)value;
      // Any failure while saving, including a bad cast, is wrapped in a BajaRuntimeException.
      BSimple def = (BSimple)defaultCE.saveValue();


      int len = table.getRowCount();
      double[] mins = new double[len];
      double[] maxs = new double[len];
      BSimple[] vals = new BSimple[len];
      for(int i=0; i<len; ++i)
      {
        BWbCellEditor[] row = table.getRowCells(i);
        // The casts rely on columns 0 and 1 holding BDoubleCE editors whose saved value is a
        // BDouble.
        mins[i] = ((BDouble)row[0].saveValue()).getDouble();
        maxs[i] = ((BDouble)row[1].saveValue()).getDouble();
        vals[i] = (BSimple)row[2].saveValue();
      }
      // The converter passed in is changed in place: its map is replaced, and that same object is
      // returned.
      conv.setMap( BNumericToSimpleMap.make(mins, maxs, vals, def) );
      return value;
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class Add extends Command
  {
    Add(BWidget owner) { super(owner, BPxEditorPane.lexicon(), "commands.add"); }
    public CommandArtifact doInvoke()
    {
      // makeRow needs the prototype, which only doLoadValue sets, so a value must be loaded before
      // Add runs.
      table.addRow(makeRow());
      tableSel.deselectAll();
      tableSel.select(table.getRowCount()-1);
      table.relayout();

      // sync adjacent max/min
      int len = table.getRowCount();
      // When syncing, the new row's min copies the previous row's max. For example, if the
      // previous row is [10,20], the new row starts with min 20 and max 0.
      if (syncRanges.isSelected() && len > 1)
      {
        BDoubleCE max = (BDoubleCE)table.getRowCells(len-2)[1];
        BDoubleCE min = (BDoubleCE)table.getRowCells(len-1)[0];
        try { min.loadValue(max.saveValue()); }
        catch(Exception e) { throw new BajaRuntimeException(e); }
      }

      checkSync();
      setModified();
      btnAdd.requestFocus();
      return null;
    }
  }

  class Remove extends Command
  {
    Remove(BWidget owner) { super(owner, BPxEditorPane.lexicon(), "commands.remove"); }
    public CommandArtifact doInvoke()
    {
      int n = tableSel.getRow();
      // The button is disabled when nothing is selected, so an invocation with no row selected is
      // treated as a broken state.
      if (n == -1) throw new IllegalStateException();
      table.removeRow(n);
      tableSel.deselectAll();
      int len = table.getRowCount();
      // The same index is reselected, or the new last row if the last row was removed. For
      // example, removing row 2 of 3 leaves 2 rows and selects row 1.
      if (len > 0) tableSel.select(n == len ? n-1 : n);
      table.relayout();
      checkSync();
      setModified();
      return null;
    }
  }

  class Up extends Command
  {
    Up(BWidget owner) { super(owner, BPxEditorPane.lexicon(), "commands.up"); }
    public CommandArtifact doInvoke()
    {
      int n = tableSel.getRow();
      if (n != -1 && n != 0)
      {
        // The existing cell editors are taken out and reinserted one row higher, so their edited
        // values move with them.
        BWbCellEditor[] row = table.getRowCells(n);
        table.removeRow(n);
        table.insertRow(n-1, row);
        tableSel.deselectAll();
        tableSel.select(n-1);
        table.relayout();
        checkSync();
        setModified();
        return null;
      }
      else
      {
        throw new IllegalStateException();
      }
    }
  }

  class Down extends Command
  {
    Down(BWidget owner) { super(owner, BPxEditorPane.lexicon(), "commands.down"); }
    public CommandArtifact doInvoke()
    {
      int n = tableSel.getRow();
      if (n != -1)
      {
        // The last row has no row below it, so moving it down is rejected.
        if (n != table.getRowCount()-1)
        {
          BWbCellEditor[] row = table.getRowCells(n);
          table.removeRow(n);
          table.insertRow(n+1, row);
          tableSel.deselectAll();
          tableSel.select(n+1);
          table.relayout();
          checkSync();
          setModified();
          return null;
        }
        else
        {
          throw new IllegalStateException();
        }
      }
      else
      {
        throw new IllegalStateException();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private static BButton newButton(Command cmd)
  {
    BButton b = new BButton(cmd, true, true);
    b.setHalign(BHalign.left);
    return b;
  }

  private BWbCellEditor[] makeRow()
  {
    // Each new row gets a default instance of the prototype type as its value, and 0 for both min
    // and max.
    BSimple val = (BSimple)prototype.getInstance();
    BDoubleCE minCe = new BDoubleCE();
    BDoubleCE maxCe = new BDoubleCE();
    BWbCellEditor valCe = BWbCellEditor.makeFor(val);
    minCe.loadValue(BDouble.make(0.0));
    maxCe.loadValue(BDouble.make(0.0));
    valCe.loadValue(val);
    return new BWbCellEditor[] { minCe, maxCe, valCe };
  }
  
  /**
   * For every row except the last, syncing makes max read-only and copies the next row's min into
   * it. For example, [0,5],[10,20] becomes [0,10],[10,20]. With syncing off, every max is
   * editable. The last row's max is always editable because no row follows it.
   */
  private void checkSync()
  { 
    int len = table.getRowCount(); 
    for(int r=0; r<len-1; ++r)
    { 
      BDoubleCE max = (BDoubleCE)table.getRowCells(r)[1];
      if (syncRanges.isSelected())
      {
        max.setReadonly(true);
        BDoubleCE min = (BDoubleCE)table.getRowCells(r+1)[0];
        try { max.loadValue(min.saveValue()); }
        catch(Exception e) { throw new BajaRuntimeException(e); }
      }
      else
      {
        max.setReadonly(false);
      }
    }
    if (len > 0) 
    {
      BDoubleCE max = (BDoubleCE)table.getRowCells(len-1)[1];
      max.setReadonly(false);
    }      
    repaint();
  }
  
  BCellTable table;
  TableSelection tableSel;
  BCellTable defTable;
  BWbCellEditor defaultCE;
  /**
   * prototype is the type of the mapped values, set in doLoadValue and used by makeRow.
   */
  Type prototype;


////////////////////////////////////////////////////////////////
// Local Commands
////////////////////////////////////////////////////////////////

  class SyncRanges extends ToggleCommand
  {
    /**
     * Toggling marks the editor modified and re-runs checkSync, so the max cells are locked and
     * synced, or unlocked, at once.
     */
    SyncRanges(BWidget owner, Lexicon lexicon) {super (owner, lexicon, "commands.syncRanges");}
    @Override public CommandArtifact doInvoke()
    {
      setModified();
      checkSync();
      return null;
    }
  }

  static String text(String s)
  { return BPxEditorPane.text("fieldeditors."+s); }


  /**
   * These field initializers run before the constructor body, so buttonPane and syncRanges already
   * exist when the constructor lays them out.
   */
  BEdgePane buttonPane = new BEdgePane();
  SyncRanges syncRanges = new SyncRanges(this, BPxEditorPane.lexicon());

  BButton btnAdd;
  BButton btnRemove;
  BButton btnUp;
  BButton btnDown;
}
