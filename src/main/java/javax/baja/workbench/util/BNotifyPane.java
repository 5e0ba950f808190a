package javax.baja.workbench.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BEdgePane;

/**
 * BNotifyPane is a small notice shown in the corner of the screen;
 * open() shows it without blocking.
 */
public class BNotifyPane
  extends BEdgePane
{
  public void open()
  {
    BDialog.open(null, null, this, BDialog.OK);
  }

  /**
   * Shows the notice for the given time in milliseconds; it is not answered, so it closes on its
   * own (here, as the toolkit's dialog closes when shown).
   */
  public void open(long millis)
  {
    open();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotifyPane.class);
}
