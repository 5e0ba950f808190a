// Stand-in for the UI toolkit's check box (javax.baja.ui.BCheckBox).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCheckBox extends BToggleButton
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckBox.class);

  public boolean getSelected() { return isSelected(); }

  public BCheckBox() {}
  public BCheckBox(String text) { super(text); }
  public BCheckBox(String text, boolean sel) { super(text, sel); }
  public BCheckBox(ToggleCommand c) { super(c); }
}
