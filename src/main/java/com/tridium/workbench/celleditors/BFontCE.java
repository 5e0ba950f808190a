/*
 * Cell editor button that paints its font value as text, and shows "(default)" in place of the
 * null font.
 */
package com.tridium.workbench.celleditors;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.celleditor.BButtonCE;

/**
 * BFontCE cell editor.
 */
public class BFontCE
    extends BButtonCE {

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFontCE.class);

  //endregion Type

  public void paint(Graphics g) {
    // The background and button are painted first so that the text is drawn on top.
    super.paintBackground(g);
    super.paintButton(g);

    BFont font = (BFont) value;

    drawString(g, font.equals(BFont.NULL) ? "(default)" : font.toString());
  }
}
