// Stand-in for the workbench's filter set editor (com.tridium.workbench.bql.filter.BFilterSetEditor):
// edits a filter set, one row a filter entry (active check box and the entry's filter value).
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BFilterSetEditor
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterSetEditor.class);

  protected void doLoadValue(BObject value, Context cx)
  {
    set = (BFilterSet)value;
    BGridPane grid = new BGridPane(2);
    entries = set.getChildren(BFilterEntry.class);
    checks = new BCheckBox[entries.length];
    editors = new BWbFieldEditor[entries.length];
    for (int i = 0; i < entries.length; i++)
    {
      checks[i] = new BCheckBox(entries[i].getLabel());
      checks[i].setSelected(entries[i].getActive());
      linkTo(null, checks[i], BCheckBox.actionPerformed, setModified);
      grid.add(null, checks[i]);
      editors[i] = BWbFieldEditor.makeFor(entries[i].getFilter(), cx);
      linkTo(null, editors[i], BWbFieldEditor.pluginModified, setModified);
      grid.add(null, editors[i]);
    }
    setContent(grid);
  }

  /** The set with each entry's active state and filter as edited. */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    for (int i = 0; i < entries.length; i++)
    {
      entries[i].setActive(checks[i].isSelected());
      entries[i].setFilter((javax.baja.sys.BValue)editors[i].saveValue(cx));
    }
    return set;
  }

  private BFilterSet set;
  private BFilterEntry[] entries = new BFilterEntry[0];
  private BCheckBox[] checks = new BCheckBox[0];
  private BWbFieldEditor[] editors = new BWbFieldEditor[0];
}
