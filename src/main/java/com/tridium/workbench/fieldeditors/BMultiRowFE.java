package com.tridium.workbench.fieldeditors;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BMultiRowFE edits a value as a list of rows: a subclass splits the value into row values, makes
 * the widget of each row (a row value of null is a new, empty row, which the add button appends)
 * and builds the saved value from the row widgets.
 */
public abstract class BMultiRowFE
  extends BWbFieldEditor
{
  /** Linked to the add button: appends an empty row. */
  public static final Action addRow = newAction(Flags.HIDDEN, null);

  public BMultiRowFE()
  {
    add("rows", rows);
    add("add", addButton);
    linkTo("lkAdd", addButton, BButton.actionPerformed, addRow);
  }

  /** The values of the rows of the value. */
  protected abstract Object[] makeRowValues(BObject value, Context cx) throws Exception;

  /** The value the row widgets stand for. */
  protected abstract BObject makeSaveValue(BWidget[] rowWidgets, BObject value, Context cx) throws CannotSaveException, Exception;

  /** Adds the widget of the row value (null for a new row) to the parent, and returns it. */
  protected abstract BWidget addRowWidget(BWidget parent, Object rowValue, Context cx);

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    rows.removeAll();
    rowWidgets.clear();
    for (Object rowValue : makeRowValues(value, cx)) rowWidgets.add(addRowWidget(rows, rowValue, cx));
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    return makeSaveValue(rowWidgets.toArray(new BWidget[0]), value, cx);
  }

  public void doAddRow()
  {
    rowWidgets.add(addRowWidget(rows, null, getCurrentContext()));
    setModified();
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    addButton.setEnabled(!readonly);
  }

  /** The descendant widget of the name under the row widget; null when there is none. */
  protected BWidget findWidget(BWidget row, String name)
  {
    for (BComponent kid : row.getChildComponents())
    {
      if (kid instanceof BWidget && name.equals(kid.getName())) return (BWidget)kid;
      BWidget hit = kid instanceof BWidget ? findWidget((BWidget)kid, name) : null;
      if (hit != null) return hit;
    }
    return null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiRowFE.class);

  private final BGridPane rows = new BGridPane(1);
  private final BButton addButton = new BButton("+");
  private final List<BWidget> rowWidgets = new ArrayList<>();
}
