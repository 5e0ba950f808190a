/*
 * Lays out an installable's name and version, plus its module part for a module installable, as
 * label and value rows of a two-column grid that becomes the view's content.
 */
package com.tridium.platDaemon.ui;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.view.BWbView;

/**
 * BModuleView shows the details of a software installable: its name,
 * version and, for a module, the module part's description of itself.
 */
@NiagaraType
public class BModuleView
  extends BWbView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleView.class);

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The loaded value must be a BInstallable; any other object fails this cast with a
    // ClassCastException.
    BInstallable inst = (BInstallable)value;
    BGridPane grid = new BGridPane(2);
    add(grid, "Name", inst.getInstallableName());
    // String.valueOf writes "null" for a null version instead of failing.
    add(grid, "Version", String.valueOf(inst.getVersion()));
    if (inst instanceof BModuleInstallable)
    {
      BModulePart part = ((BModuleInstallable)inst).getModulePart();
      add(grid, "Part", part.toString());
    }
    setContent(grid);
  }

  /**
   * Adds one row: the grid has two columns, so the label fills the first cell and the value the
   * second.
   */
  private static void add(BGridPane grid, String label, String value)
  {
    grid.add(null, new BLabel(label));
    grid.add(null, new BLabel(value));
  }
}
