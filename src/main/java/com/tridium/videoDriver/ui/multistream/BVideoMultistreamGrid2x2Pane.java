/*
 * Splits the pane into four equal cells, two per row, and places in each the widget held by its
 * rowRColC property. The video display view fills these cells with video players, finding them by
 * their row name prefix.
 */
package com.tridium.videoDriver.ui.multistream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * A 2 by 2 grid of video cells of equal size, filled row by row (rowRColC).
 */
@NiagaraType
public class BVideoMultistreamGrid2x2Pane
  extends BPane
{
  /**
   * Each cell holds an empty widget until a player is set into it.
   */
  public static final Property row1Col1 = newProperty(0, new BNullWidget(), null);
  public static final Property row1Col2 = newProperty(0, new BNullWidget(), null);
  public static final Property row2Col1 = newProperty(0, new BNullWidget(), null);
  public static final Property row2Col2 = newProperty(0, new BNullWidget(), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamGrid2x2Pane.class);

  @Override
  public void doLayout(BWidget[] children)
  {
    // For a 400 by 300 pane each cell is 200 by 150, and row2Col1 is placed at x 0, y 150.
    double w = getWidth() / 2, h = getHeight() / 2;
    for (int r = 0; r < 2; r++)
      for (int c = 0; c < 2; c++)
        ((BWidget)get("row" + (r + 1) + "Col" + (c + 1))).setBounds(c * w, r * h, w, h);
  }
}
