package com.tridium.workbench.tools;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

/**
 * Full mode shows five columns, a toolbar with every command and both filters; compact mode shows
 * only the summary column, the add command and the group filter, with no table header.
 */
public class BTodoList
    extends BWbView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTodoList.class);

/**
 * Create the list in full mode.
 */
  public BTodoList() { this(MODE_FULL); }

  /**
   * The commands and filters must exist before the table and toolbar, and updateView runs last so
   * the first rows are built with the empty filters and the stored tasks. Typing in either filter
   * fires the filter action, a selection change re-enables commands, and any save of the options
   * refreshes the table.
   */
  public BTodoList(int mode)
  {
    this.mode = mode;

    tasks = BOptions.load("wbutil-TodoList", BOptions.TYPE);

    cmdAdd            = new Add(this);
    cmdEdit           = new Edit(this);
    cmdComplete       = new Completed(this);
    cmdMoveToTop      = new MoveToTop(this);
    cmdMoveUp         = new MoveUp(this);
    cmdMoveDown       = new MoveDown(this);
    cmdMoveToBottom   = new MoveToBottom(this);
    cmdRemove         = new Remove(this);

    filterSummary = new BTextDropDown("", 15, true);
    filterGroup   = new BTextDropDown("", 15, true);
    linkTo(filterSummary.getEditor(), BTextField.textModified, filter);
    linkTo(filterGroup.getEditor(),   BTextField.textModified, filter);

    model = new Model();
    BTable table = new BTable(model);
    table.setStyleClasses("sidebar-table");
    table.setController(new TodoController());
    table.setCellRenderer(new TodoRenderer());
    table.setSelection(new TableSelection());
    if (isCompact())
      table.setHeaderVisible(false);
    linkTo(table, BTable.selectionModified, setEnabledStates);

    linkTo(tasks, BOptions.optionsSaved, refreshTable);

    BToolBar tools = new BToolBar();
    tools.add(null, cmdAdd);
    if (!isCompact())
    {
      tools.add(null, cmdComplete);
      tools.add(null, cmdEdit);
      tools.add(null, new BSeparator());
      tools.add(null, cmdMoveToTop);
      tools.add(null, cmdMoveUp);
      tools.add(null, cmdMoveDown);
      tools.add(null, cmdMoveToBottom);
      tools.add(null, new BSeparator());
      tools.add(null, cmdRemove);
    } 

    BGridPane filters = null;
    if (!isCompact())
    {
      filters = new BGridPane(4);
      filters.setRowAlign(BValign.fill);
      filters.add(null, new BBorderPane(new BLabel(text("summary"), Theme.widget().getBoldText()), 0, 0, 0, 5));
      filters.add(null, filterSummary);
      filters.add(null, new BBorderPane(new BLabel(text("group"), Theme.widget().getBoldText()), 0, 0, 0, 5));
      filters.add(null, filterGroup);
    }

    BEdgePane top = new BEdgePane();
    top.setLeft(tools);
    if (isCompact())
      top.setCenter(new BBorderPane(filterGroup, 0, 0, 0, 5));
    else
      top.setRight(filters);

    BEdgePane pane = new BEdgePane();
    if (isCompact())
    {
      pane.setTop(new BBorderPane(top, 5, 5, 5, 5));
      pane.setCenter(table);
    }
    else
    {
      pane.setTop(new BBorderPane(top, 0, 0, 5, 0));
      pane.setCenter(new BBorderPane(table, BBorder.none, BInsets.DEFAULT));
    }
    StyleUtils.addStyleClass(pane.getTop(), "sidebar-header");
    setContent(pane);

    updateView();
    // Sorting by column 2 ascending lists tasks in stored slot order, i.e. by priority.
    model.sortByColumn(2, true);
    model.updateTable(true);
    model.getSelection().updateTable();
  }

  /**
   * Wraps a command in a button drawn in toolbar style.
   */
  BButton makeButton(Command c)
  {
    BButton b = new BButton(c);
    b.setButtonStyle(BButtonStyle.toolBar);
    return b;
  }

  boolean isCompact() { return mode==MODE_COMPACT; }

  /**
   * Rows come from kids, the filtered task list, so row numbers index kids and not the stored
   * options.
   */
  class Model extends TableModel
  {
    public int getRowCount()    { return kids.size(); }
    public int getColumnCount() { return isCompact() ? 1 : 5; }
    public String getColumnName(int col)
    {
      switch (col)
      {
        case 0: return text("summary");
        case 1: return text("group");
        case 2: return text("priority");
        case 3: return text("date");
        case 4: return text("dateCompleted");
        default: return "";
      }
    }

    /**
     * The priority column shows the task's slot position in the options rather than its row, so a
     * filtered or re-sorted view can show gaps or unsorted numbers. An open task has no
     * dateCompleted and shows a fixed text instead.
     */
    public Object getValueAt(int row, int col)
    {
      BComponent c = kids.get(row);
      switch (col)
      {
        case 0: return c.get("summary");
        case 1: return c.get("group");
        case 2: return Integer.toString(getIndexOf(c));
        case 3: return c.get("date");
        case 4:
        {
          return  c.get("dateCompleted") == null
                ? new String("Task Still Open")
                : c.get("dateCompleted");
        }
        default: return "";
      }
    }

    public Object getSubject(int row)
    {
      return kids.get(row);
    }

    public BImage getRowIcon(int row)
    {
      return taskIcon;
    }

    public boolean isColumnSortable(int col) { return true; }

    /**
     * Sorts kids in place; the rows are reordered, but the stored task order, and with it
     * priority, is untouched.
     */
    @Override
    public void sortByColumn(int col, boolean ascending)
    {
      BComponent[] c = kids.toArray(new BComponent[kids.size()]);
      Arrays.sort(c, new Sorter(col, ascending));
      kids.clear();
      for (int i=0; i<c.length; ++i) kids.add(c[i]);
    }

    /**
     * A task is kept only if its group contains the group filter and its summary contains the
     * summary filter, both compared in lower case; an empty filter matches everything. For
     * example, group filter "work" keeps groups "Work" and "Homework" but drops "Home". The group
     * and summary slots must hold BString values or the cast fails.
     */
    public void refresh()
    {
      kids.clear();
      Property[] props = tasks.getPropertiesArray();
      for (int i=0; i<props.length; ++i)
      {
        BComponent c = tasks.get(props[i]).asComponent();
        String filter = filterGroup.getText().toLowerCase();
        String g = ((BString) c.get("group")).getString().toLowerCase();
        if (filter.length() == 0 || g.indexOf(filter) != -1)
        {
          filter = filterSummary.getText().toLowerCase();
          g = ((BString) c.get("summary")).getString().toLowerCase();
          if (filter.length() == 0 || g.indexOf(filter) != -1)
            kids.add(c);
        }
      }
      updateTable(true);
    }

    ArrayList<BComponent> kids = new ArrayList<>();
  }

  /**
   * Counts every slot the cursor yields until the name matches the task's own name, so the result
   * is the task's position among the options' slots, or -1 if none matches.
   */
  int getIndexOf(BComponent c)
  {
    SlotCursor<Slot> cur = tasks.getSlots();
    int i=0;
    while (cur.next())
    {
      if (cur.slot().getName().equals(c.getName())) return i;
      i++;
    }
    return -1;
  }

  /**
   * Compares tasks for one column; the ascend flag reverses each result. Summary and group compare
   * their text ignoring case, priority compares slot positions, and date compares creation times.
   */
  class Sorter implements Comparator<BComponent>
  {
    public Sorter(int col, boolean ascend)
    {
      this.col = col;
      this.ascend = ascend;
    }

    @Override
    public int compare(BComponent o1, BComponent o2)
    {
      BComponent c1 = o1;
      BComponent c2 = o2;
      String a, b;

      switch (col)
      {
        case 0: // summary
        {
          a = c1.get("summary").toString();
          b = c2.get("summary").toString();
          return ascend ? a.compareToIgnoreCase(b) : b.compareToIgnoreCase(a);
        }
        case 1: // group
        {
          a = c1.get("group").toString();
          b = c2.get("group").toString();
          return ascend ? a.compareToIgnoreCase(b) : b.compareToIgnoreCase(a);
        }
        case 2: // priority
        {
          int ia = getIndexOf(c1);
          int ib = getIndexOf(c2);
          if (ia < ib) return ascend ? -1 : 1;
          if (ia > ib) return ascend ? 1 : -1;
          return 0;
        }
        case 3: // date
        {
          BAbsTime ta = (BAbsTime) c1.get("date");
          BAbsTime tb = (BAbsTime) c2.get("date");
          return ascend ? ta.compareTo(tb) : tb.compareTo(ta);
        }
        // With ascend set, open tasks (no dateCompleted) come before completed ones, and two open
        // tasks compare equal.
        case 4: //dateCompleted
        {
          BAbsTime tc = (BAbsTime) c1.get("dateCompleted");
          BAbsTime td = (BAbsTime) c2.get("dateCompleted");
          if (tc != null && td != null) 
            return ascend ? tc.compareTo(td) : td.compareTo(tc);
          else if (tc == null && td == null) return 0;
          else if (tc != null && td == null) return ascend ? 1 : -1;
          else if (tc == null && td != null) return ascend ? -1 : 1;
          break;
        }
      }

      return 0;
    }

    int col = 0;
    boolean ascend = true;
  }

  /**
   * Empties both filter editors and rebuilds the rows, so every stored task is shown again.
   */
  class ClearFilters extends Command
  {
    public ClearFilters(BWidget owner)
    {
      super(owner, "");
    }

    /**
     * A null label leaves only the icon to show.
     */
    @Override
    public String getLabel()
    {
      return null;
    }

    @Override
    public BImage getIcon()
    {
      return removeIcon;
    }

    @Override
    public CommandArtifact doInvoke()
    {
      filterSummary.getEditor().setText("");
      filterGroup.getEditor().setText("");
      doFilter();
      return null;
    }
  }

  /**
   * Asks for a summary and a group, offering every group already in use and starting from the last
   * group added. Only when the dialog returns 1 is a task stored, stamped with the current time;
   * it is added under a null name and then saved through updateView.
   */
  class Add extends Command
  {
    public Add(BWidget owner) { super(owner, text("add")); }
    @Override
    public BImage getIcon() { return addIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      BTextField      field = new BTextField("", 50);
      BTextDropDown  group = new BTextDropDown(lastGroup, 30, true);
      loadGroups(group.getList());

      BGridPane grid = new BGridPane(2);
      grid.add(null, new BLabel(text("summary")));
      grid.add(null, field);
      grid.add(null, new BLabel(text("group")));
      grid.add(null, group);
      if (1 == BDialog.open(getOwner(), text("add"), new BBorderPane(grid), 3))
      {
        BComponent c = new BComponent();
        c.add("summary",  BString.make(field.getText()));
        c.add("group",     BString.make(group.getText()));
        c.add("date",     BAbsTime.now());
        tasks.add(null, c);
        updateView();
        // The group just used becomes the default for the next add.
        lastGroup = group.getText();
        model.getSelection().deselectAll();
      }
      return null;
    }
  }

  /**
   * Edits the task in the lead selected row in place, keeping its slot and therefore its priority;
   * its date is not changed.
   */
  class Edit extends Command
  {
    public Edit(BWidget owner) { super(owner, text("edit")); }
    @Override
    public BImage getIcon() { return editIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      if (model.kids.size() == 0) return null;
      int row = model.getSelection().getRow();
      BComponent c = model.kids.get(row);

      BTextField      field = new BTextField(c.get("summary").toString(), 50);
      BTextDropDown  group = new BTextDropDown(c.get("group").toString(), 30, true);
      loadGroups(group.getList());

      BGridPane grid = new BGridPane(2);
      grid.add(null, new BLabel(text("summary")));
      grid.add(null, field);
      grid.add(null, new BLabel(text("group")));
      grid.add(null, group);

      if (1 == BDialog.open(getOwner(), text("edit"), new BBorderPane(grid), 3))
      {
        c.set("summary", BString.make(field.getText()));
        c.set("group",    BString.make(group.getText()));
        updateView();
        model.getSelection().deselectAll();
      }
      return null;
    }
  }

  /**
   * Toggles completion for each selected row. A task never marked done gets both the completed
   * flag and the completion time; a done task is reopened and loses its completion time, so
   * dateCompleted exists exactly while completed is TRUE. Values are compared by identity with the
   * BBoolean constants.
   */
  class Completed extends Command
  {
    public Completed(BWidget owner) { super(owner, text("completed")); }
    @Override
    public BImage getIcon() { return completeIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      if (model.kids.size() == 0) return null;

      int[] rows = model.getSelection().getRows();
      for (int i=0; i<rows.length; ++i)
      {
        BComponent c = model.kids.get(rows[i]);
        BBoolean v = (BBoolean) c.get("completed");
        if (v == null)
        {
          c.add("completed", BBoolean.TRUE);
          c.add("dateCompleted", BAbsTime.now());
        }
        else if (v == BBoolean.FALSE)
        {
          c.set("completed", BBoolean.TRUE);
          c.add("dateCompleted", BAbsTime.now());
        }
        else if (v == BBoolean.TRUE)
        {
          c.set("completed", BBoolean.FALSE);
          c.remove("dateCompleted");
        }
      }
      updateView();
      return null;
    }
  }

  /**
   * The reorder codes used by the four move commands are -3 to top, -1 up, 1 down and -2 to
   * bottom.
   */
  class MoveToTop extends Command
  {
    public MoveToTop(BWidget owner) { super(owner, text("moveToTop")); }
    @Override
    public BImage getIcon() { return moveToTopIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      doReorder(-3);
      return null;
    }
  }

  class MoveUp extends Command
  {
    public MoveUp(BWidget owner) { super(owner, text("moveUp")); }
    @Override
    public BImage getIcon() { return moveUpIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      doReorder(-1);
      return null;
    }
  }

  class MoveDown extends Command
  {
    public MoveDown(BWidget owner) { super(owner, text("moveDown")); }
    @Override
    public BImage getIcon() { return moveDownIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      doReorder(1);
      return null;
    }
  }

  class MoveToBottom extends Command
  {
    public MoveToBottom(BWidget owner) { super(owner, text("moveToBottom")); }
    @Override
    public BImage getIcon() { return moveToBottomIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      doReorder(-2);
      return null;
    }
  }

  /**
   * Removes every selected task after a confirmation that must return 4. Each task is removed from
   * the options through the property it sits under, then the removal is saved and the rows are
   * rebuilt.
   */
  class Remove extends Command
  {
    public Remove(BWidget owner) { super(owner, text("remove")); }
    @Override
    public BImage getIcon() { return removeIcon; }
    @Override
    public CommandArtifact doInvoke()
    {
      if (model.kids.size() == 0) return null;
      int[] rows = model.getSelection().getRows();
      if (rows.length == 0) return null;

      if (4 == BDialog.confirm(getOwner(), text("remove"), text("removeQuery")))
      {
        for (int i=rows.length-1; i>=0; --i)
        {
          BComponent c = model.kids.get(rows[i]);
          tasks.remove(c.getPropertyInParent());
        }
        updateView();
        model.getSelection().deselectAll();
      }
      return null;
    }
  }

  /**
   * Only the first selected row is moved. Up and down step past tasks the filter hides, so a move
   * always swaps with a visible neighbour; e.g. with stored order A, B, C and B filtered out,
   * moving C up yields C, B, A. After the swap the moved property lies behind the scan direction,
   * so the loop cannot move it a second time.
   */
  void doReorder(int target)
  {
    if (model.kids.size() == 0) return;
    int[] rows = model.getSelection().getRows();

    BComponent c = model.kids.get(rows[0]);
    Property slot = c.getPropertyInParent();

    switch (target)
    {
      case -1: // move up
      {
        Property[] slots = tasks.getPropertiesArray();
        for (int i=0; i<slots.length; ++i)
        {
          // Move up swaps the property with the nearest predecessor in the stored order that the
          // filter shows; a property with none shown before it is left in place.
          if (slots[i] == slot && i>0)
          {
            int j = i-1;
            while (j>=0 && !model.kids.contains(tasks.get(slots[j]))) --j;
            if (j<0) break;
            Property temp = slots[j], temp2 = slots[i];
            slots[j] = temp2;
            slots[i] = temp;
            tasks.reorder(slots);
          }
        }
        break;
      }
      // Mirrors move up, scanning from the end so the moved property is not met again.
      case 1: // move down
      {
        Property[] slots = tasks.getPropertiesArray();
        for (int i=slots.length-1; i>=0; --i)
        {
          if (slots[i] == slot && i<slots.length-1)
          {
            int j = i+1;
            while (j<slots.length && !model.kids.contains(tasks.get(slots[j]))) ++j;
            if (j>=slots.length) break;
            Property temp = slots[j], temp2 = slots[i];
            slots[j] = temp2;
            slots[i] = temp;
            tasks.reorder(slots);
          }
        }
        break;
      }
      // The new selection index is set before the rows are rebuilt; the row count stays the same,
      // so index 0 is the top visible task once updateView has run.
      case -3: // move to top
      {
        tasks.reorderToTop(slot);
        model.getSelection().deselectAll();
        model.getSelection().select(0);
        break;
      }
      // Selects the last row for the same reason; the row count is unchanged by the reorder.
      case -2: // move to bottom
      {
        tasks.reorderToBottom(slot);
        model.getSelection().deselectAll();
        model.getSelection().select(model.kids.size()-1);
        break;
      }
    }
    // Saving and refreshing rebuilds kids in the new stored order.
    updateView();
    // A task moved up or down is selected again after the rows are rebuilt.
    if (target == -1 || target == 1)
    {
      model.getSelection().deselectAll();
      model.getSelection().select(model.kids.indexOf(c));
    }
  }

  /**
   * Keeps the table's normal key handling first, then adds the shortcuts; a double click on any
   * cell edits the selected task, and the popup menu offers the same commands as the full toolbar.
   */
  class TodoController extends TableController
  {
    @Override
    public void keyPressed(BKeyEvent event)
    {
      super.keyPressed(event);
      switch(event.getKeyCode())
      {
        case 65 /*'A'*/: cmdAdd.invoke();    break;
        case 127 /*delete*/: cmdRemove.invoke();    break;
      }
    }

    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      cmdEdit.invoke();
    }

    protected BMenu makePopup(TableSubject subject)
    {
      BMenu menu = new BMenu();
      menu.add(null, cmdAdd);
      menu.add(null, cmdComplete);
      menu.add(null, cmdEdit);
      menu.add(null, new BSeparator());
      menu.add(null, cmdMoveToTop);
      menu.add(null, cmdMoveUp);
      menu.add(null, cmdMoveDown);
      menu.add(null, cmdMoveToBottom);
      menu.add(null, new BSeparator());
      menu.add(null, cmdRemove);
      return menu;
    }
  }

  /**
   * Completed tasks are drawn grey and struck through in every column.
   */
  class TodoRenderer extends TableCellRenderer
  {
    @Override
    public BBrush getForeground(Cell cell)
    {
      BComponent c = model.kids.get(cell.row);
      if (c.get("completed") == BBoolean.TRUE)
        return completedColor;
      return super.getForeground(cell);
    }

    /**
     * The strike line is drawn at half the cell height across the measured text width plus one
     * pixel, starting further right in column 0 than in other columns, and turns white on selected
     * rows.
     */
    @Override
    public void paintCell(Graphics g, Cell cell)
    {
      super.paintCell(g, cell);

      // strike through the text of completed tasks
      BComponent c = model.kids.get(cell.row);
      if (c.get("completed") == BBoolean.TRUE)
      {
        String s = getCellText(cell);
        BFont f  = getFont(cell);
        double x = cell.column == 0 ? 21 : 1;
        double y = cell.height / 2.0;
        double w = f.width(s);
        g.setBrush(cell.selected ? BColor.white.toBrush() : completedColor);
        g.strokeLine(x, y, x+w+1, y);
      }
    }

    BBrush completedColor = BBrush.make("#999");
  }

  /**
   * The order matters: the save must come first so the rows and group list reflect stored tasks.
   * The save also fires optionsSaved, which triggers refreshTable.
   */
  void updateView()
  {
    tasks.save();
    model.refresh();
    loadGroups(filterGroup.getList());
  }

  /**
   * Lists each distinct group once, in stored order; duplicates are found by exact, case-sensitive
   * text.
   */
  void loadGroups(BList list)
  {
    list.removeAllItems();
    Property[] props = tasks.getPropertiesArray();
    for (int i=0; i<props.length; ++i)
    {
      BComponent c = tasks.get(props[i]).asComponent();
      String v = ((BString) c.get("group")).getString(); 
      if (list.indexOfItem(v) == -1)
        list.addItem(v);
    }
  }

  /**
   * Runs when either filter's text changes; only the rows are rebuilt, nothing is saved.
   */
  public void doFilter()
  {
    model.refresh();
  }

  /**
   * Edit, complete and remove need a selected row; the move commands also need more than one
   * visible row.
   */
  public void doSetEnabledStates()
  {
    boolean sel = model.getSelection().getRows().length > 0;
    cmdComplete.setEnabled(sel);
    cmdEdit.setEnabled(sel);
    cmdRemove.setEnabled(sel);
    boolean multiple = model.getRowCount() > 1;
    cmdMoveToTop.setEnabled(sel && multiple);
    cmdMoveUp.setEnabled(sel && multiple);
    cmdMoveDown.setEnabled(sel && multiple);
    cmdMoveToBottom.setEnabled(sel && multiple);
  }

  /**
   * Runs after each save of the options; when no rows remain the selection is cleared.
   */
  public void doRefreshTable()
  {
    model.refresh();
    loadGroups(filterGroup.getList());
    if (model.getRowCount() == 0)
      model.getSelection().deselectAll();
  }

  static BImage   addIcon           = BImage.make("module://icons/x16/add.png");
  static BImage   editIcon          = BImage.make("module://icons/x16/edit.png");
  static BImage   completeIcon      = BImage.make("module://icons/x16/ok.png");
  static BImage   moveToTopIcon     = BImage.make("module://icons/x16/moveToTop.png");
  static BImage   moveUpIcon        = BImage.make("module://icons/x16/moveUp.png");
  static BImage   moveDownIcon      = BImage.make("module://icons/x16/moveDown.png");
  static BImage   moveToBottomIcon  = BImage.make("module://icons/x16/moveToBottom.png");
  static BImage   removeIcon        = BImage.make("module://icons/x16/delete.png");
  static BImage   taskIcon          = BImage.make("module://icons/x16/task.png");

  static final int    MODE_FULL     = 1;
  static final int    MODE_COMPACT  = 2;

  static Lexicon lex = Lexicon.make("wbutil");

  static String text(String key)
  {
    return lex.getText("todoList." + key);
  }

  Model model;
  /**
   * Stored tasks; slot order here is the priority order.
   */
  BOptions tasks;

  BTextDropDown      filterSummary;
  BTextDropDown      filterGroup;
  /**
   * Default group for the next added task, updated after each add.
   */
  String             lastGroup = "General";

  int mode;

  Command cmdAdd;
  Command cmdEdit;
  Command cmdComplete;
  Command cmdMoveToTop;
  Command cmdMoveUp;
  Command cmdMoveDown;
  Command cmdMoveToBottom;
  Command cmdRemove;

  /**
   * Each action below runs its matching doX method when invoked, so filter calls doFilter,
   * refreshTable calls doRefreshTable and setEnabledStates calls doSetEnabledStates.
   */
  public void filter(){invoke(filter,null,null);}

  public static final Action filter = newAction(0,null);
  public void refreshTable(){invoke(refreshTable,null,null);}

  public static final Action refreshTable = newAction(0,null);
  public void setEnabledStates(){invoke(setEnabledStates,null,null);}

  public static final Action setEnabledStates = newAction(0,null);}
