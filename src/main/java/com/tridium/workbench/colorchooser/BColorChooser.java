package com.tridium.workbench.colorchooser;

import javax.baja.gx.BColor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;

/**
 * BColorChooser picks a color: the saturation and brightness box of the
 * chooser's color model.  openInDialog shows it in a dialog and gives the
 * chosen color, or null when the dialog is cancelled.
 */
public class BColorChooser
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColorChooser.class);

  /** The color chosen from the initial color, or null when cancelled. */
  public static BColor openInDialog(BWidget owner, BColor initial)
  {
    BColorChooser chooser = new BColorChooser(initial);
    if (BDialog.OK == BDialog.open(owner, lex.getText("colorChooser.title"), chooser, BDialog.OK_CANCEL))
      return chooser.getColor();
    return null;
  }

  /** The color chosen from black, or null when cancelled. */
  public static BColor openInDialog(BWidget owner) { return openInDialog(owner, BColor.black); }

  public BColorChooser() { this(BColor.black); }

  public BColorChooser(BColor initial)
  {
    if (initial == null || initial.isNull()) model.setNull(true);
    else model.setWithAlpha(initial);
    setCenter(new BSatBrightBox(model));
  }

  /** The chosen color (NULL when none). */
  public BColor getColor() { return model.isNull() ? BColor.NULL : model.toRGB(); }

  public void setColor(BColor c) { model.setWithAlpha(c); model.fireColorChanged(); }

  private final ColorModel model = new ColorModel();
  private static final Lexicon lex = Lexicon.make("workbench");
}
