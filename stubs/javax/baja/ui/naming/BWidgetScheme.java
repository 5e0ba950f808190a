// Stand-in for the UI toolkit's widget ord scheme (javax.baja.ui.naming.BWidgetScheme): a widget is
// named by the slot path from its root widget, as "widget:/a/b".
package javax.baja.ui.naming;

import javax.baja.naming.BOrd;
import javax.baja.ui.BWidget;

public final class BWidgetScheme
{
  private BWidgetScheme() {}

  public static BOrd makeWidgetOrd(BWidget widget)
  {
    StringBuilder path = new StringBuilder();
    for (BWidget w = widget; w.getParentWidget() != null; w = w.getParentWidget())
      path.insert(0, "/" + w.getName());
    return BOrd.make("widget:" + (path.length() == 0 ? "/" : path.toString()));
  }
}
