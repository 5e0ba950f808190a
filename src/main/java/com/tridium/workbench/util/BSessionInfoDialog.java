package com.tridium.workbench.util;

import com.tridium.util.BSessionInfo;

import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;

/**
 * BSessionInfoDialog is the agent which shows the information of a
 * session: one line per property of the session info.
 */
public class BSessionInfoDialog
  extends BObject
{
  public void show(BSessionInfo info)
  {
    BGridPane grid = new BGridPane(2);
    for (Property p : info.getPropertiesArray())
    {
      grid.add(null, new BLabel(info.getDisplayName(p, null)));
      grid.add(null, new BLabel(info.get(p).toString(null)));
    }
    BDialog.open(null, info.getType().getDisplayName(null), grid, BDialog.OK);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfoDialog.class);
}
