// Stand-in for the UI toolkit's wizard header (javax.baja.ui.wizard.BWizardHeader): an icon, the
// title of the wizard's step and a line describing it.
package javax.baja.ui.wizard;

import javax.baja.gx.BImage;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;

public class BWizardHeader extends BLabel
{
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardHeader.class);

  public BWizardHeader() {}
  public BWizardHeader(BImage icon, String title) { super(icon, title); }
  public BWizardHeader(BImage icon, String title, String description) { super(icon, title); setDescription(description); }

  public String getTitle() { return getText(); }
  public void setTitle(String title) { setText(title); }
}
