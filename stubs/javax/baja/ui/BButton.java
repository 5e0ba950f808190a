// Stand-in for the UI toolkit's push button (javax.baja.ui.BButton).
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BButton extends BAbstractButton
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButton.class);

  public BButton() {}
  public BButton(String text) { super(text); }
  public BButton(BImage image) { super(image, ""); }
  public BButton(BImage image, String text) { super(image, text); }
  public BButton(Command c) { super(c); }
  public BButton(Command c, boolean showLabel, boolean showIcon) { super(c); if (!showLabel) setText(""); }

  /** What a click does besides invoking the button's command: a subclass's own action. */
  public void doInvokeAction(CommandEvent event) {}
  @Override void doPress() { doInvokeAction(new CommandEvent((javax.baja.ui.event.BInputEvent)null)); }

  /** The space between the button's border and its label. */
  public void setPadding(javax.baja.gx.BInsets padding) { this.padding = padding; }
  public javax.baja.gx.BInsets getPadding() { return padding; }
  private javax.baja.gx.BInsets padding = javax.baja.gx.BInsets.NULL;
}
