// Stand-in for the UI toolkit's wizard header (javax.baja.ui.wizard.BWizardHeader): an icon and a title.
package javax.baja.ui.wizard;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;

public class BWizardHeader extends BLabel
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardHeader.class);

  public BWizardHeader() {}
  public BWizardHeader(BImage icon, String title) { super(icon, title); }
}
