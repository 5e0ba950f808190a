// Stand-in for the UI toolkit's drop down base (javax.baja.ui.BDropDown).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public abstract class BDropDown extends BWidget
{
  public static final Topic valueModified = newTopic(0, null);
  public static final Topic actionPerformed = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDropDown.class);

  public void setDropDownEnabled(boolean b) {}
}
