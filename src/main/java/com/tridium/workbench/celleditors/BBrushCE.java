/*
 * Paints the cell editor as a button labelled with the brush's text, or "(default)" when the value
 * is null or the null brush.
 */
package com.tridium.workbench.celleditors;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.celleditor.BButtonCE;

/**
 * BBrushCE cell editor: a button showing the brush.
 */
public class BBrushCE
    extends BButtonCE {

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrushCE.class);

  //endregion Type

  public void paint(Graphics g) {
    // The background and button face are painted first so the label drawn after them sits on top.
    super.paintBackground(g);
    super.paintButton(g);

    BBrush brush = (BBrush) value;
    drawString(g, brush == null || brush.isNull() ? "(default)" : brush.toString());
  }
}
