package javax.baja.workbench.celleditor;

import javax.baja.gx.Graphics;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BButtonCE is a cell editor shown as a button with the value's text;
 * subclasses paint the value and open their own editor on a press.
 */
public abstract class BButtonCE
  extends BWbCellEditor
{
  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    this.value = value;
  }

  @Override
  protected BObject doSaveValue(BObject v, Context cx)
    throws Exception
  {
    return value;
  }

  protected void paintBackground(Graphics g) {}

  protected void paintButton(Graphics g) {}

  protected void drawString(Graphics g, String s) { g.drawString(s, 2, getHeight() - 4); }

  @Override
  public String describe() { return getType().getTypeName() + " [" + (value == null ? "" : value.toString(null)) + "]"; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButtonCE.class);

  /** The value shown. */
  protected BObject value;
}
