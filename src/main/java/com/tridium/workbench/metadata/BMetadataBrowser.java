package com.tridium.workbench.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.job.BJob;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BMetadataBrowser is the view of the metadata (properties flagged as
 * metadata) of the components under the target: a row per component,
 * a column per metadata name.  The commands add, set and remove a
 * metadata property on the selected rows through a BMetadataJob.
 */
public class BMetadataBrowser
  extends BWbComponentView
{
  /** The metadata flag of a property. */
  static final int METADATA = 0x4000;

  public BMetadataBrowser()
  {
    table = new BTable(model);
    commands = new MetadataCommands(this);
    setContent(table);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    target = (BComponent)value;
    unregisterForAllComponentEvents();
    registerForComponentEvents(target, Integer.MAX_VALUE);
    model.reload();
    commands.updateCommands();
  }

  @Override
  public void handleComponentEvent(BComponentEvent event)
  {
    model.reload();
    commands.updateCommands();
  }

  @Override
  public BMenu[] getViewMenus() { return new BMenu[] { commands.buildMenu() }; }

  /** The nav nodes of the selected rows. */
  public BINavNode[] getSelectedNodes()
  {
    int[] rows = table.getSelection().getRows();
    BINavNode[] r = new BINavNode[rows.length];
    for (int i = 0; i < rows.length; ++i) r[i] = model.rows.get(rows[i]);
    return r;
  }

  /** Run the job; the browser follows it and reloads when it changes. */
  public void setJob(BJob job)
  {
    this.job = job;
    job.submit(getCurrentContext());
    registerForComponentEvents(job);
  }

  /** The job of this browser which is still running, or null. */
  public BJob findJobInProgress()
  {
    return job != null && !job.getJobState().isComplete() ? job : null;
  }

  /** The table model: a row per descendant, a column per metadata name. */
  class Model extends TableModel
  {
    void reload()
    {
      rows.clear();
      columns.clear();
      if (target != null) scan(target);
      updateTable();
    }

    void scan(BComponent c)
    {
      for (BComponent kid : c.getChildComponents())
      {
        rows.add(kid);
        for (Property p : kid.getPropertiesArray())
          if ((kid.getFlags(p) & METADATA) != 0 && !columns.containsKey(p.getName()))
            columns.put(p.getName(), new Object[] { kid.get(p).getType(), p.isDynamic() });
        scan(kid);
      }
    }

    /** The names of the metadata columns. */
    public String[] getAllColumns() { return columns.keySet().toArray(new String[0]); }

    /** The names of the metadata columns; only dynamic ones unless frozen ones are included. */
    public String[] getAllColumns(boolean includeFrozen)
    {
      List<String> r = new ArrayList<>();
      for (Map.Entry<String, Object[]> e : columns.entrySet())
        if (includeFrozen || (Boolean)e.getValue()[1]) r.add(e.getKey());
      return r.toArray(new String[0]);
    }

    /** The type of the values of a column. */
    public Type getColumnType(String name) { Object[] c = columns.get(name); return c == null ? null : (Type)c[0]; }

    public int getRowCount() { return rows.size(); }
    public int getColumnCount() { return 1 + columns.size(); }
    public String getColumnName(int col) { return col == 0 ? "Name" : getAllColumns()[col - 1]; }
    public Object getValueAt(int row, int col)
    {
      BComponent c = rows.get(row);
      if (col == 0) return c.getSlotPath() == null ? c.getName() : c.getSlotPath().toString();
      BValue v = c.get(getAllColumns()[col - 1]);
      return v == null ? "" : v.toString(null);
    }
    public Object getSubject(int row) { return rows.get(row); }

    final List<BComponent> rows = new ArrayList<>();
    final Map<String, Object[]> columns = new LinkedHashMap<>();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMetadataBrowser.class);

  final Model model = new Model();
  final BTable table;
  final MetadataCommands commands;
  BComponent target;
  BJob job;
}
