// Stand-in for the UI toolkit's web widget properties (javax.baja.ui.util.WebProperty): the
// properties of a web widget that its browser-side code reads; a web property is a property of the
// widget, set from its text form.
package javax.baja.ui.util;

import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.ui.BWidget;

public final class WebProperty
{
  private WebProperty() {}

  /** Set the widget's property of the name from the text; the property set, or null when the
   *  widget has no such property or the text does not decode to its type. */
  public static Property setProperty(BWidget widget, String name, String value)
  {
    Property p = widget.getProperty(name);
    if (p == null) return null;
    BValue old = widget.get(p);
    try
    {
      BValue v = old instanceof BSimple && !(old instanceof BString) ? (BValue)((BSimple)old).decodeFromString(value) : BString.make(value);
      widget.set(p, v, null);
      return p;
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
