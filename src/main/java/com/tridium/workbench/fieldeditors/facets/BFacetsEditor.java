/*
 * Edits a BFacets value as a table in which each row holds a key editor, a type drop-down and a
 * value editor, with Add and Remove buttons and a most-recently-used history button. open shows
 * the editor in an OK/Cancel dialog and returns save()'s result, or null when OK was not pressed.
 * Each Row registers itself in the rows list and in the keyToRow and typeToRow maps and links its
 * key and type editors to actions. The rows list is kept in the same order as the table rows, so
 * every add, remove or replace must update both the list and the table at the same index. Typing a
 * predefined key or picking a type swaps in a fresh value editor for that row.
 */
package com.tridium.workbench.fieldeditors.facets;

import com.tridium.util.ObjectUtil;
import com.tridium.workbench.cellmini.BMiniListDropDown;
import com.tridium.workbench.cellmini.BMiniTextField;
import com.tridium.workbench.celltable.BCellTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.options.BMruButton;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BListDropDownCE;
import javax.baja.workbench.celleditor.BTextDropDownCE;
import javax.baja.workbench.celleditor.BWbCellEditor;

/**
 * BFacetsEditor is used to edit BFacets values.
 *
 */

public class BFacetsEditor
  extends BEdgePane
{
  /**
   * Driven by the named link to the table's selectionModified created at the end of the
   * constructor.
   */
  public static final Action tableSelectionModified = 
                                                newAction(0, null);
  public void tableSelectionModified() { invoke(tableSelectionModified, null, null); }

  public static final Action rowKeyModified = newAction(0, new BWidgetEvent(), null);
  public void rowKeyModified(BWidgetEvent event) { invoke(rowKeyModified, event, null); }

  public static final Action rowTypeModified = newAction(0, new BWidgetEvent(), null);
  public void rowTypeModified(BWidgetEvent event) { invoke(rowTypeModified, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacetsEditor.class);
  
  public static BFacets open(BWidget owner, BFacets facets)
    throws Exception
  {
    return open(owner, facets, false);
  }
  
  public static BFacets open(BWidget owner, BFacets facets, boolean readonly)
    throws Exception
  {
    String title = UiLexicon.bajaui().getText("commands.configFacets.label");
    return open(owner, title, facets, readonly);
  }
  
  public static BFacets open(BWidget owner, String title, BFacets facets, boolean readonly) throws Exception
  {
    BFacetsEditor editor = new BFacetsEditor(facets, readonly);
    // 3 = ok/cancel buttons, 1 = ok pressed
    int r = BDialog.open(owner, title, editor, 3);
    // Any result other than OK, including closing the dialog, yields null, so callers must handle
    // null.
    if (r != 1) return null;
    return editor.save();
  }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  public BFacetsEditor()
  {
    // Always throws; editors are only built through the two-argument constructor, which needs the
    // facets to show.
    throw new IllegalStateException();
  }

  public BFacetsEditor(BFacets facets, boolean readonly)
  {
    table = new BCellTable(new String[] { lexKey, lexType, lexValue },
      new double[] { 120, 100, 75 });
    tableSel = table.getSelection();
    table.setCellsEnabled(!readonly);

    this.readonly = readonly;

    String[] names = facets.list();
    // When the facets carry a precision entry, that one facet is passed as the context to every
    // row's value editor; otherwise the context is null.
    Context cx = null;
    BObject precision = facets.get("precision");
    if (precision != null)
    {
      cx = BFacets.make("precision", (BIDataValue)precision);
    }
    for(int i=0; i<names.length; ++i)
      table.addRow(new Row(SlotPath.unescape(names[i]), facets.getFacet(names[i]), true, cx).toArray());

    BConstrainedPane tablePane = new BConstrainedPane(table);
    tablePane.setMinHeight(150);
    tablePane.setMinWidth(300);
    
    // The history stores encoded facet strings under the facetsFE id; its controller decodes them
    // for display and selection.
    history = new BMruButton("facetsFE");
    history.setMruController(new MruController());
    history.setEnabled(!readonly);

    BGridPane buttons = new BGridPane(4);
    buttons.setHalign(BHalign.right);
    buttons.add(null, btnAdd = newButton(new Add(this)));
    buttons.add(null, btnRemove = newButton(new Remove(this)));
    buttons.add(null, history);
    // Remove starts disabled and is enabled only by doTableSelectionModified once a row is
    // selected in an editable editor.
    btnRemove.setEnabled(false);
    btnAdd.setEnabled(!readonly);

    BEdgePane buttonPane = new BEdgePane();
    buttonPane.setCenter(buttons);

    BEdgePane edge = new BEdgePane();
    edge.setCenter(tablePane);
    edge.setBottom(new BBorderPane(buttonPane, 3, 0, 6, 0));
    setCenter(edge);
    
    linkTo("linkTable", table, BCellTable.selectionModified, tableSelectionModified);
  }
  
  ////////////////////////////////////////////////////////////////
  // Convenience
  ////////////////////////////////////////////////////////////////
  
  private static BButton newButton(Command cmd)
  {
    BButton b = new BButton(cmd, true, true);
    b.setHalign(BHalign.left);
    return b;
  }

  public BFacets save()
    throws Exception
  {
    // Keys and values are collected in rows-list order, which matches the table's row order.
    String[] keys = new String[rows.size()];
    BIDataValue[] values = new BIDataValue[rows.size()];
    for(int i=0; i<rows.size(); ++i)
    {
      Row row = rows.get(i);
      keys[i] = SlotPath.escape(row.keyCe.saveValue().toString());
      values[i] = (BIDataValue)row.valCe.saveValue();
    }
    BFacets facets = BFacets.make(keys, values);
    // Every successful save, including the one open performs after OK, records the encoded facets
    // in the history.
    history.getMruOptions().save(facets.encodeToString());
    return facets;
  }

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////
    
  public void doTableSelectionModified()
  {
    if (!readonly)
    {
      // getRow gives -1 when nothing is selected, which disables Remove.
      int n = tableSel.getRow();
      btnRemove.setEnabled(n != -1);
    }
  }

  public void doRowKeyModified(BWidgetEvent event)
  {
    BMiniTextField editor = (BMiniTextField)event.getWidget();
    // The typed text is looked up among the predefined keys; a hit maps to a string whose first
    // character is a DataTypes symbol giving the expected value type.
    String sym = BFacetsKeyCE.getPredefinedKeys().getProperty(editor.getText());

    if (sym != null)
    {
      Type type = DataTypes.getBySymbol(sym.charAt(0));

      if (type != null)
      {
        // The event widget is the mini text field inside the key editor, and its parent's parent
        // is the key editor used as the keyToRow key.
        Row row = (Row)keyToRow.get(editor.getParent().getParent());
        // The type link is dropped while the type editor is reloaded and restored afterwards;
        // row.typeLink must hold the new link because Remove and the history's select remove links
        // through it.
        remove(row.typeLink);

        // Update the type editor with the new type
        row.typeCe.loadValue(type.getTypeSpec());

        // Re-link the type editor
        row.typeLink = linkTo(row.typeCe, BListDropDownCE.dropDownModified, rowTypeModified);

        // Finally, replace the entire row
        BObject instance = type.getInstance();
        row.valCe = BWbCellEditor.makeFor(instance);
        row.valCe.loadValue(instance);
        // The row's list index is also its table index, so the table row is replaced in place with
        // the new value editor.
        int idx = rows.indexOf(row);
        table.removeRow(idx);
        table.insertRow(idx, row.toArray());
        table.relayout();
      }
    }
  }

  public void doRowTypeModified(BWidgetEvent event)
  {
    BMiniListDropDown drop = (BMiniListDropDown)event.getWidget();
    Row row = (Row)typeToRow.get(drop.getParent());

    // Figure the new value
    int sel = drop.getSelectedIndex();
    // The drop-down's selected index indexes BFacetsTypeCE.TYPES; the new value editor starts from
    // that type's default instance, so the previous value is discarded.
    BObject instance = BFacetsTypeCE.TYPES[sel].getInstance();

    row.valCe = BWbCellEditor.makeFor(instance);
    row.valCe.loadValue(instance);
    int idx = rows.indexOf(row);
    table.removeRow(idx);
    table.insertRow(idx, row.toArray());
    table.relayout();
  }
    
  ////////////////////////////////////////////////////////////////
  // Inner classes
  ////////////////////////////////////////////////////////////////
    
  private class Add extends Command implements ObjectUtil.NameContainer
  {
    Add(BWidget owner) { super(owner, wbLex, "facetsFE.add"); }
    
    /**
     * Lets ObjectUtil.generateUniqueSlotName avoid keys already in use, comparing against each
     * row's current unescaped key text.
     */
    public boolean contains(String name)
    {
      try
      {
        for(int i=0; i<rows.size(); ++i)
        {
          Row row = rows.get(i);
          String key = row.keyCe.saveValue().toString();
          if (key.equals(name))
            return true;
        }
        return false;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    public CommandArtifact doInvoke()
    {
      // The row count before adding is the index the new row will get, which is then selected.
      int count = BFacetsEditor.this.table.getRowCount();
      // New rows start with a generated key based on key, a default string value and editable key
      // and type cells; Row's constructor has already added itself to rows.
      BFacetsEditor.this.table.addRow(new Row(
        ObjectUtil.generateUniqueSlotName("key", this),
        BString.DEFAULT, false, null).toArray());
      BFacetsEditor.this.tableSel.deselectAll();
      BFacetsEditor.this.tableSel.select(count);
      BFacetsEditor.this.table.relayout();
      return null;
    }
  }

  private class Remove extends Command
  {
    Remove(BWidget owner) { super(owner, wbLex, "facetsFE.remove"); }

    public CommandArtifact doInvoke()
    {
      if (BFacetsEditor.this.readonly)
        return null;

      // Remove the row from all internal structures
      int n = BFacetsEditor.this.tableSel.getRow();
      // Remove is enabled only while a row is selected, so -1 here means the button state and the
      // selection disagree.
      if (n == -1) throw new IllegalStateException();
      
      Row row = BFacetsEditor.this.rows.get(n);

      // The row is taken out of the links, both maps and the list before the table, keeping list
      // and table indexes aligned.
      BFacetsEditor.this.remove(row.keyLink);
      BFacetsEditor.this.remove(row.typeLink);
      BFacetsEditor.this.keyToRow.remove(row.keyCe);
      BFacetsEditor.this.typeToRow.remove(row.typeCe);
      BFacetsEditor.this.rows.remove(n);

      // And the underlying table
      BFacetsEditor.this.table.removeRow(n);
      BFacetsEditor.this.tableSel.deselectAll();
      int len = BFacetsEditor.this.table.getRowCount();
      if (len > 0)
        BFacetsEditor.this.tableSel.select((n == len) ? n-1 : n);
      BFacetsEditor.this.table.relayout();

      return null;
    }
  }

  private class Row
  {
    /**
     * Registers itself in rows and both maps and links its editors; the caller must add toArray()
     * to the table straight away so that the list and the table stay in step.
     */
    Row(String key, BObject value, boolean readOnly, Context cx)
    {
      // The value editor is chosen from the value's own type, and the type drop-down is loaded
      // with that type's spec.
      this.valCe = BWbCellEditor.makeFor(value);
        keyCe.setReadonly(readOnly); 
        typeCe.setReadonly(readOnly); 
        keyCe.loadValue(BString.make(key));
        typeCe.loadValue(value.getType().getTypeSpec());
        valCe.loadValue(value, cx);
        this.keyLink = BFacetsEditor.this.linkTo(keyCe, BTextDropDownCE.textModified, rowKeyModified);
        this.typeLink = BFacetsEditor.this.linkTo(typeCe, BListDropDownCE.dropDownModified, rowTypeModified);
        BFacetsEditor.this.rows.add(this);
        BFacetsEditor.this.keyToRow.put(keyCe, this);
        BFacetsEditor.this.typeToRow.put(typeCe, this);
      }
    
    BWbCellEditor[] toArray() { return new BWbCellEditor[] { keyCe, typeCe, valCe }; }
    
    /**
     * Each row owns its key and type editors, which also serve as the keys of keyToRow and
     * typeToRow.
     */
    BFacetsKeyCE keyCe = new BFacetsKeyCE();
    BFacetsTypeCE typeCe = new BFacetsTypeCE();
    BWbCellEditor valCe;
    BLink keyLink;
    BLink typeLink;
  }
  
  class MruController extends BMruButton.MruController
  {
    public String toDisplayString(String value)
    {
      try
      {
        // A history entry that fails to decode is shown as its raw encoded string.
        return BFacets.make(value).toString(null);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return value;
      }
    }

    /**
     * Replaces every row with the decoded history facets, always removing index 0 so that the list
     * and the table shrink together; rebuilt rows get locked keys and types, as when loading.
     */
    public void select(String value)
    {
      try
      {
        // Remove everything
        while (BFacetsEditor.this.rows.size() > 0)
        {
          Row row = BFacetsEditor.this.rows.get(0);
      
          BFacetsEditor.this.remove(row.keyLink);
          BFacetsEditor.this.remove(row.typeLink);
          BFacetsEditor.this.keyToRow.remove(row.keyCe);
          BFacetsEditor.this.typeToRow.remove(row.typeCe);
          BFacetsEditor.this.rows.remove(0);

          BFacetsEditor.this.table.removeRow(0);
        }

        // And the underlying table
        BFacetsEditor.this.tableSel.deselectAll();
        BFacetsEditor.this.table.relayout();

        // Now add stuff back in
        BFacets facets = BFacets.make(value);
        String[] names = facets.list();
        Context cx = null;
        BObject precision = facets.get("precision");
        if (precision != null)
        {
          cx = BFacets.make("precision", (BIDataValue)precision);
        }
        for(int i=0; i<names.length; ++i)
          BFacetsEditor.this.table.addRow(new Row(SlotPath.unescape(names[i]), facets.getFacet(names[i]), true, cx).toArray());
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Static
  ////////////////////////////////////////////////////////////////
  private static Lexicon wbLex = Lexicon.make("wbutil");
  /**
   * Column headers come from the wbutil lexicon, which this class refers to as wbLex.
   */
  private static String lexKey = wbLex.getText("facetsFE.key");
  private static String lexType = wbLex.getText("facetsFE.type");
  private static String lexValue = wbLex.getText("facetsFE.value");

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BCellTable table;
  private TableSelection tableSel;
  private BButton btnRemove;
  private BButton btnAdd;
  private BMruButton history;
  /**
   * Parallel to the table's rows: index i in this list is table row i.
   */
  private List<Row> rows = new ArrayList<Row>();
  /**
   * Map the key and type editors back to their rows for the handlers of key and type edits.
   */
  private Map<BFacetsKeyCE, Row> keyToRow = new HashMap<BFacetsKeyCE, Row>();
  private Map<BFacetsTypeCE, Row> typeToRow = new HashMap<BFacetsTypeCE, Row>();
  /**
   * Set once in the constructor; disables cell editing, Add, history and Remove, and makes the
   * Remove command do nothing.
   */
  private boolean readonly = false;
}
