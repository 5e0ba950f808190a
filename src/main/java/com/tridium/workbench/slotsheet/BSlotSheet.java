/*
 * Shows a property container's slots as table rows, one SlotEntry per slot in slot order.
 * doLoadValue stores the container, registers for events when it is a mounted component, and calls
 * updateModels. updateModels rebuilds the entries array and the displayNames map, which the inner
 * Model reads on each cell request. Selection changes go to the shared SlotSheetCommands, so the
 * command states follow the rows picked.
 */
package com.tridium.workbench.slotsheet;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BSlotSheet lists every slot of a component (or other property container): its kind, index,
 * name, display name, definition, flags, type and facets, with the SlotSheetCommands to add, copy,
 * delete, rename, flag, facet, reorder and name the slots.
 */
public class BSlotSheet
  extends BWbComponentView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlotSheet.class);

  public static final BImage propertyIcon = BImage.make("module://icons/x16/slotProperty.png");
  public static final BImage actionIcon = BImage.make("module://icons/x16/slotAction.png");
  public static final BImage topicIcon = BImage.make("module://icons/x16/slotTopic.png");

  public BSlotSheet()
  {
    // The table's model reads entries, which starts as an empty array, so the table has zero rows
    // before any value loads.
    table = new BTable(model);
    table.setSelection(new Selection());
    setContent(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT));
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Only a mounted BComponent gets events, so an unmounted container changes on screen only when
    // updateModels is called.
    component = (BIPropertyContainer)value;
    if (value instanceof BComponent && ((BComponent)value).isMounted())
      registerForComponentEvents((BComponent)value);
    updateModels();
  }

  /** A mounted component's slot changes show at once. */
  @Override
  public void handleComponentEvent(BComponentEvent event) { updateModels(); }

  @Override
  public BMenu[] getViewMenus() { return commands.getViewMenus(); }
  @Override
  public BToolBar getViewToolBar() { return commands.getViewToolBar(); }

  /** Rebuild the rows from the component's slots; the selection is cleared. */
  public void updateModels()
  {
    Slot[] s = component.getSlotsArray();
    SlotEntry[] e = new SlotEntry[s.length];
    for (int i = 0; i < s.length; i++) e[i] = new SlotEntry(i, s[i]);
    // A displayNames value that is not a BNameMap leaves the map null, so every row falls back to
    // the container's own display name.
    BValue names = component.get("displayNames");
    displayNames = names instanceof BNameMap ? (BNameMap)names : null;
    entries = e;
    // Once entries are replaced, old row numbers no longer name the same slots, so the selection
    // is cleared before relayout.
    table.getSelection().deselectAll();
    table.relayout();
  }

  public Slot[] getSelectedSlots()
  {
    SlotEntry[] e = getSelectedEntries();
    Slot[] slots = new Slot[e.length];
    for (int i = 0; i < e.length; i++) slots[i] = e[i].slot;
    return slots;
  }

  public SlotEntry[] getSelectedEntries()
  {
    int[] rows = table.getSelection().getRows();
    SlotEntry[] e = new SlotEntry[rows.length];
    // Selected row numbers index entries directly, because the model's rows are the entries in
    // order.
    for (int i = 0; i < rows.length; i++) e[i] = entries[rows[i]];
    return e;
  }

  /** Enable one of the view's edit commands: 1 copy, 4 delete, 5 rename. */
  public void setCommandEnabled(int index, boolean enabled) { commandEnabled[index] = enabled; }
  /**
   * Indexes run from 0 to 5, matching the six-element commandEnabled array; any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  public boolean isCommandEnabled(int index) { return commandEnabled[index]; }

  public BTable getTable() { return table; }

////////////////////////////////////////////////////////////////
// Table
////////////////////////////////////////////////////////////////

  class Model extends TableModel
  {
    @Override public int getRowCount() { return entries.length; }
    @Override public int getColumnCount() { return COLUMNS.length; }
    /**
     * Column headers come from the lexicon key slotsheet.<column id>; for example, column 2 reads
     * slotsheet.name.
     */
    @Override public String getColumnName(int col) { return lex.getText("slotsheet." + COLUMNS[col]); }
    @Override public Object getSubject(int row) { return entries[row]; }
    @Override public BImage getRowIcon(int row) { return entries[row].icon; }

    @Override
    public Object getValueAt(int row, int col)
    {
      SlotEntry e = entries[row];
      // Columns follow COLUMNS in order; the default branch serves column 7, facets, since
      // getColumnCount limits col to 0 through 7.
      switch (col)
      {
        case 0: return e.kind;
        case 1: return String.valueOf(e.index);
        case 2: return e.slot.getName();
        case 3: return e.toDisplayName();
        case 4: return lex.getText(e.slot.isFrozen() ? "slotsheet.frozen" : "slotsheet.dynamic");
        // Flags and facets are read from the container at each cell request rather than stored in
        // the entry.
        case 5: return Flags.encodeToString(component.getFlags(e.slot));
        case 6: return e.type;
        default: return component.getSlotFacets(e.slot).toString();
      }
    }
  }

  class Selection extends TableSelection
  {
    @Override
    public void updateTable() { commands.updateCommands(); }
  }

  public class SlotEntry
  {
    SlotEntry(int index, Slot slot)
    {
      this.index = index;
      this.slot = slot;
      if (slot.isAction())
      {
        kind = lex.getText("slotsheet.action");
        icon = actionIcon;
        // An action's type shows its return type, then its parameter type in parentheses, with
        // each null type shown as void; an action with neither shows "void (void)".
        type = name(slot.asAction().getReturnType()) + " (" + name(slot.asAction().getParameterType()) + ")";
      }
      else if (slot.isTopic())
      {
        kind = lex.getText("slotsheet.topic");
        icon = topicIcon;
        type = name(slot.asTopic().getEventType());
      }
      else
      {
        kind = lex.getText("slotsheet.property");
        icon = propertyIcon;
        // A property's type is the runtime type of its current value; a null value shows as void.
        BValue v = component.get(slot.asProperty());
        type = v == null ? "void" : v.getType().toString();
      }
    }

    /** The slot's display name: its entry in the displayNames map, else the container's. */
    public String toDisplayName()
    {
      // The map entry's format text wins; with no map or no entry, the container's display name
      // for the slot is used, with a null context.
      BFormat f = displayNames == null ? null : displayNames.get(slot.getName());
      return f != null ? f.getFormat() : component.getDisplayName(slot, null);
    }

    private String name(Type t) { return t == null ? "void" : t.toString(); }

    public final int index;
    public final Slot slot;
    final String kind;
    final BImage icon;
    final String type;
  }

  static final String[] COLUMNS = { "slot", "index", "name", "displayName", "definition", "flags", "type", "facets" };

  final UiLexicon lex = UiLexicon.bajaui();
  /** The property container the sheet shows. */
  public BIPropertyContainer component;
  public final SlotSheetCommands commands = new SlotSheetCommands(this);
  final Model model = new Model();
  final BTable table;
  SlotEntry[] entries = new SlotEntry[0];
  BNameMap displayNames;
  /**
   * All six start false and are indexed as setCommandEnabled describes.
   */
  final boolean[] commandEnabled = new boolean[6];
}
