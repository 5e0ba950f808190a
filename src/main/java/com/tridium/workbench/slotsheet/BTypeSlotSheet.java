/*
 * Shows the slots of a type as an eight-column table in a workbench view. Loading a nav node
 * rebuilds the SlotEntry array, which the table model, the cell renderer and the selection
 * accessors all index by row. That array and the display-name map are shared state that each load
 * replaces together. Sorting reorders the array itself, so row numbers from the selection always
 * refer to the current order. Saving changes nothing.
 */
package com.tridium.workbench.slotsheet;

import com.tridium.sys.module.BTypeNavNode;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.workbench.view.BWbView;

/**
 * BTypeSlotSheet is used to view the slots of a Type.
 *
 **/
public class BTypeSlotSheet
  extends BWbView
{
////////////////////////////////////////////////////////////////
//  BWbView.
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    // The value must be a type nav node; any other object fails this cast. Its name is kept and
    // its slots become the table rows.
    BTypeNavNode typeNoe = (BTypeNavNode)(Object)value;
    name = typeNoe.getNavName();
    updateModels(typeNoe.getSlots());
  }

  /**
   * The sheet is read-only, so the value is handed back unchanged.
   */
  public BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    return value;
  }

////////////////////////////////////////////////////////////////
//  Accessors
////////////////////////////////////////////////////////////////

  public Slot[] getSelectedSlots()
  {
    // Selected row numbers index straight into the slots array, which a column sort may already
    // have reordered, so they match what the table shows.
    int[] rows = table.getSelection().getRows();
    Slot[] selected = new Slot[rows.length];
    for(int i=0; i<selected.length; i++)
      selected[i] = slots[rows[i]].slot;
    return selected;
  }

  public SlotEntry[] getSelectedEntries()
  {
    int[] rows = table.getSelection().getRows();
    SlotEntry[] selected = new SlotEntry[rows.length];
    for(int i=0; i<selected.length; i++)
      selected[i] = slots[rows[i]];
    return selected;
  }

////////////////////////////////////////////////////////////////
//  Table
////////////////////////////////////////////////////////////////

  class Model extends TableModel
  {
    public int getRowCount() { return slots.length; }
    /**
     * Column numbers here must match those in getValueAt, sortByColumn and the renderer's
     * display-name check on column 3.
     */
    public int getColumnCount() { return 8; }
    
    public String getColumnName(int col)
    {
      if (col == 0) return lexSlot;
      if (col == 1) return lexIndex;
      if (col == 2) return lexName;
      if (col == 3) return lexDisplayName;
      if (col == 4) return lexDefinition;
      if (col == 5) return lexFlags;
      if (col == 6) return lexType;
      if (col == 7) return lexFacets;
      // An out-of-range column gets a placeholder name instead of an exception.
      return "???";
    }

    public Object getSubject(int row) { return slots[row]; }
    
    public Object getValueAt(int row, int col)
    {
      SlotEntry se = slots[row];
      if (col == 0) return se.summary;
      if (col == 1) return String.valueOf(se.index);
      if (col == 2) return se.slot.getName();
      if (col == 3) return se.toDisplayName();
      if (col == 4) return se.definition;
      if (col == 5) return Flags.encodeToString(se.flags);
      if (col == 6) return se.type;
      if (col == 7) return se.facetsString;
      return "???";
    }

    public BImage getRowIcon(int row) { return slots[row].icon; }

    public boolean isColumnSortable(int col) { return true; }
    /**
     * Each row gets a sort key, and SortUtil sorts the keys and reorders the slots array to match.
     */
    public void sortByColumn(int col, boolean ascending)
    {
      Object[] keys = new Object[slots.length];
      for(int i=0; i<keys.length; ++i)
      {
        switch(col)
        {
          // The index column sorts by number. Every other column sorts by its shown text, where
          // "10" would come before "2".
          case 1:  keys[i] = new Integer(slots[i].index); break;
          default: keys[i] = getValueAt(i, col).toString();
        }
      }
      SortUtil.sort(keys, slots, ascending);
    }
  }

  class Selection extends TableSelection
  {
    public void updateTable() { super.updateTable(); }
  }

  class Renderer extends TableCellRenderer
  {
    public BFont getFont(Cell cell)
    {
      if (cell.column == 3)
      { 
        SlotEntry se = slots[cell.row];
        // A display name that comes from the type's name map is drawn in the override font, so it
        // stands out from a default name.
        if (se.isDisplayNameOverridden()) return overrideFont;
      }
      return super.getFont(cell); 
    }
  }
  /**
   * Same family and size as the theme's table cell font, with a style value of 1.
   */
  static BFont overrideFont =
    BFont.make(Theme.table().getCellFont().getName(),Theme.table().getCellFont().getSize(),1);

////////////////////////////////////////////////////////////////
//  SlotEntry
////////////////////////////////////////////////////////////////

  void updateModels(Slot[] s)
  {
    // This local array shadows the field and is assigned to it once every entry is built.
    SlotEntry[] slots = new SlotEntry[s.length];
    BNameMap displayNames = null;
    for (int i=0; i<s.length; i++)
    {
      Slot slot = s[i];
      String name = slot.getName();
      slots[i] = new SlotEntry(i, slot);

      // if this is a Type, check if it has displayNames
      if (slot.isProperty() && name.equals("displayNames"))
      {
        Property prop = slot.asProperty();
        BObject val = prop.getDefaultValue();
        if (val instanceof BNameMap) displayNames = (BNameMap)val;
      }
    }

    table.relayout();

    this.slots        = slots;
    this.displayNames = displayNames;
  }

  class SlotEntry
  {
    SlotEntry(int index, Slot slot)
    {
      this.slot        = slot;
      this.index       = index;
      this.flags       = slot.getDefaultFlags();
      this.facetsString = slot.getFacets().toString();
      // Frozen slots get the frozen label and all others get the dynamic label.
      this.definition  = slot.isFrozen() ? lexFrozen : lexDynamic;

      if (slot.isAction())
      {
        this.summary = lexAction;
        this.icon    = BSlotSheet.actionIcon;
        // Shown as return type, then parameter type in brackets. An action with neither shows
        // "void (void)".
        this.type    = typestr(slot.asAction().getReturnType()) + " (" + typestr(slot.asAction().getParameterType()) + ")";
      }
      else if(slot.isTopic())
      {
        this.summary = lexTopic;
        this.icon    = BSlotSheet.topicIcon;
        this.type    = typestr(slot.asTopic().getEventType());
      }
      else
      {
        this.summary = lexProperty;
        this.icon    = BSlotSheet.propertyIcon;
        // Frozen properties show their value type. Dynamic ones show the slot's declaring type
        // instead.
        if (slot.isFrozen())
          this.type    = typestr(slot.asProperty().getType());
        else
          this.type    = slot.getDeclaringType().toString();
      }
    }

    boolean isDisplayNameOverridden()
    {
      // True only when the name map exists and has a format for this slot's name.
      return displayNames != null &&
             displayNames.get(slot.getName()) != null;
    }

    String toDisplayName()
    {
      if (displayNames != null)
      {
        // The name map's format string wins. Otherwise the slot's default display name is used,
        // asked with a null context.
        BFormat format = displayNames.get(slot.getName());
        if (format != null)
          return format.getFormat();
      }
      return slot.getDefaultDisplayName(null);
    }

    String typestr(Type type)
    {
      // A missing type, such as an action with no parameter, reads as "void".
      if (type == null) return "void";
      return type.toString();
    }

    String summary;
    int index;
    BImage icon;
    Slot slot;
    String definition;
    /**
     * The slot's default flags, which the flags column encodes as a string.
     */
    int flags;
    String type;
    String facetsString;
  }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSlotSheet.class);

  public BTypeSlotSheet()
  {
    // The model is a field initializer, so it already exists when this constructor passes it to
    // the table.
    this.table = new BTable(model);
    this.table.setCellRenderer(new Renderer());
    this.table.setSelection(new Selection());
    setContent(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT));
  }

  final UiLexicon lex           = UiLexicon.bajaui();
  final String lexProperty      = lex.getText("slotsheet.property");
  final String lexAction        = lex.getText("slotsheet.action");
  final String lexTopic         = lex.getText("slotsheet.topic");
  final String lexFrozen        = lex.getText("slotsheet.frozen");
  final String lexDynamic       = lex.getText("slotsheet.dynamic");
  final String lexSlot          = lex.getText("slotsheet.slot");
  final String lexIndex         = lex.getText("slotsheet.index");
  final String lexName          = lex.getText("slotsheet.name");
  final String lexDisplayName   = lex.getText("slotsheet.displayName");
  final String lexDefinition    = lex.getText("slotsheet.definition");
  final String lexFlags         = lex.getText("slotsheet.flags");
  final String lexType          = lex.getText("slotsheet.type");
  final String lexFacets        = lex.getText("slotsheet.facets");
  final String lexNameMap       = lex.getText("slotsheet.nameMap");

  Model model                   = new Model();
  BTable table;
  SlotEntry[] slots             = new SlotEntry[0];
  BNameMap displayNames         = null;
  String name;

}
