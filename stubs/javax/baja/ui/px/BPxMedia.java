// Stand-in for the UI toolkit's px media (javax.baja.ui.px.BPxMedia): the target a px page is
// drawn for, which says what widgets and bindings it can show. The plain media shows everything;
// a media that cannot show some overrides the checks.
package javax.baja.ui.px;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

public class BPxMedia extends BObject
{
  public static final BPxMedia DEFAULT = new BPxMedia();

  public boolean isWidgetSupported(TypeInfo type) { return true; }
  public boolean isBindingSupported(TypeInfo type) { return true; }
  /** A warning about the widget, or null when it shows as it is. */
  public String validateWidget(BWidget widget, Context cx) { return null; }
  public String validateBinding(BBinding binding, Context cx) { return null; }
  public BWidget[] getChildWidgetsToValidate(BWidget widget, Context cx) { return widget.getChildWidgets(); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxMedia.class);
}
