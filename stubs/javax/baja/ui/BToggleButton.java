// Stand-in for the UI toolkit's toggle button (javax.baja.ui.BToggleButton): press flips selected.
package javax.baja.ui;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BToggleButton extends BAbstractButton
{
  public static final Property selected = newProperty(0, false, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToggleButton.class);

  public BToggleButton() {}
  public BToggleButton(String text) { super(text); }
  public BToggleButton(String text, boolean sel) { super(text); setSelected(sel); }
  public BToggleButton(ToggleCommand c) { super(c); }
  public BToggleButton(ToggleCommand c, boolean showLabel, boolean showIcon) { super(c); if (!showLabel) setText(""); }
  public BToggleButton(Command c) { super(c); }

  @Override public boolean isSelected()
  {
    if (getCommand() instanceof ToggleCommand) return ((ToggleCommand)getCommand()).isSelected();
    return getBoolean(selected);
  }
  @Override public void setSelected(boolean v)
  {
    if (getCommand() instanceof ToggleCommand) ((ToggleCommand)getCommand()).setSelectedFromSync(v);
    setBoolean(selected, v, null);
  }

  public boolean getSelected() { return isSelected(); }
  /** What the button's action does: flip (or invoke the toggle command). */
  public void doInvokeAction(CommandEvent e) { press(); }

  @Override void doPress()
  {
    if (!(getCommand() instanceof ToggleCommand)) setSelected(!isSelected());
  }

  @Override public String describe() { return getType().getTypeName() + " \"" + getText() + "\" " + (isSelected() ? "[x]" : "[ ]"); }

  public void setPadding(javax.baja.gx.BInsets padding) { this.padding = padding; }
  public javax.baja.gx.BInsets getPadding() { return padding; }
  private javax.baja.gx.BInsets padding = javax.baja.gx.BInsets.NULL;
}
