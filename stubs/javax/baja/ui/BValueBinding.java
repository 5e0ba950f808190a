// Stand-in for the UI toolkit's value binding (javax.baja.ui.BValueBinding): binds a widget to a
// value.  Each of its dynamic properties is named after a property of the widget and holds a format
// ("%out.value%", a BFormat or its text); on each change of the target the formats are applied to
// the target and the results set on the widget (decoded to the widget property's type).
package javax.baja.ui;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BValueBinding extends BBinding
{
  /** Where the bound widget links to; null for none. */
  public static final javax.baja.sys.Property hyperlink = newProperty(0, javax.baja.naming.BOrd.NULL, null);

  public javax.baja.naming.BOrd getHyperlink() { return (javax.baja.naming.BOrd)get(hyperlink); }
  public void setHyperlink(javax.baja.naming.BOrd v) { set(hyperlink, v, null); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValueBinding.class);

  public BValueBinding() {}

  /** The target's value: the bound object. */
  public BObject getValue() { return getTarget() == null ? null : getTarget().get(); }

  @Override public void targetChanged()
  {
    super.targetChanged();
    OrdTarget target = getTarget();
    BWidget w = getWidget();
    if (w == null || target == null) return;
    for (Property p : getDynamicPropertiesArray())
    {
      BValue f = get(p);
      String pattern = f instanceof BFormat ? ((BFormat)f).getFormat() : f instanceof BString ? ((BString)f).getString() : null;
      Property wp = w.getProperty(p.getName());
      if (pattern == null || wp == null) continue;
      String text = BFormat.format(pattern, target.get(), null);
      BValue old = w.get(wp);
      try
      {
        w.set(wp, old instanceof BString || !(old instanceof BSimple) ? BString.make(text) : (BValue)((BSimple)old).decodeFromString(text), null);
      }
      catch (Exception e)
      {
        // a text that does not decode to the widget property's type leaves the property as it is
      }
    }
  }
}
