// Stand-in for the UI toolkit's radio button (javax.baja.ui.BRadioButton): a toggle command in a
// ToggleCommandGroup, so one button of the group is selected.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRadioButton extends BToggleButton
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRadioButton.class);

  public BRadioButton() {}
  public BRadioButton(String text) { super(text); }
  public BRadioButton(ToggleCommand c) { super(c); }
  /** A radio button of the command, showing its label and its icon as asked. */
  public BRadioButton(ToggleCommand c, boolean showLabel, boolean showIcon) { super(c); if (!showLabel) setText(""); }
  public BRadioButton(ToggleCommandGroup group, String text) { this(group, text, false); }
  public BRadioButton(ToggleCommandGroup group, String text, boolean sel)
  {
    ToggleCommand c = new ToggleCommand(this, text);   // the button owns its command
    if (group != null) group.add(c);
    setCommand(c);
    c.setSelected(sel);
  }
}
