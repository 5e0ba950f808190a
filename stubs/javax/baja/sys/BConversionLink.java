// Stand-in for the framework core (javax.baja.sys): a link whose value passes through a converter on
// its way from the source slot to the target slot (the null converter passes nothing).
package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.util.BConverter;
import javax.baja.util.BNullConverter;

public class BConversionLink extends BLink
{
  public static final Property converter = newProperty(0, new BNullConverter(), null);
  public BConverter getConverter() { return (BConverter)get(converter); }
  public void setConverter(BConverter v) { set(converter, v, null); }

  public static final Type TYPE = Sys.loadType(BConversionLink.class);
  public Type getType() { return TYPE; }

  public BConversionLink() {}

  /** A link from a source held directly. */
  public BConversionLink(BComponent source, Slot sourceSlot, Slot targetSlot, BConverter conv)
  {
    super(source, sourceSlot.getName(), targetSlot.getName(), true);
    setConverter(conv);
  }

  public BConversionLink(BOrd sourceOrd, String sourceSlot, String targetSlot, boolean enabled, BConverter conv)
  {
    super(sourceOrd, sourceSlot, targetSlot, enabled);
    setConverter(conv);
  }

  /** The null converter gives nothing to pass on. */
  public void propagate(BValue value)
  {
    if (getConverter() instanceof BNullConverter) return;
    super.propagate(value);
  }
}
