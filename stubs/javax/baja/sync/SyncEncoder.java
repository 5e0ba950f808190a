// Stand-in for the framework's component sync (javax.baja.sync.SyncEncoder): writes sync ops and the
// values they carry through a value-document format plugin. An op is an element "o": k = its kind
// (a character), h = the component's handle, then what the op carries (n = slot name, v = a value
// element, ...). A value is an element "p": n = slot name, t = type, v = a simple's encoding, h = a
// component's handle, f and x = the slot's flags and facets, and its properties as elements of the
// array "s"; a component's child components below the depth are stubs (stub = true, no properties).
package javax.baja.sync;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

public class SyncEncoder
  extends ValueDocEncoder
{
  public SyncEncoder(IEncoderPlugin plugin, Context cx) throws IOException
  {
    super(plugin, cx);
  }

  /** Writes the op as an element "o". */
  public void encode(SyncOp op) throws IOException
  {
    plugin.start("o");
    plugin.attr("k", String.valueOf((char)op.getId()));
    if (op.getComponent() != null) plugin.attr("h", String.valueOf(op.getComponent().getHandle()));
    op.encode(this);
    encodingSyncOp(op);
    plugin.endAttr();
    plugin.end("o");
  }

  /**
   * Writes the value as an element "p", named when in a parent (null: none); a component with its
   * child components to the depth (-1: all), those below it as stubs.
   */
  public void encode(String name, BValue value, int depth) throws IOException
  {
    encode(null, null, name, value, depth, false);
  }

  private void encode(BComplex parent, Property prop, String name, BValue value, int depth, boolean stub) throws IOException
  {
    plugin.start("p");
    if (name != null) plugin.attr("n", name);
    if (parent != null) encodingSlot(parent, prop);
    plugin.attr("t", value.getType().toString());
    if (value instanceof BSimple) plugin.attr("v", ((BSimple)value).encodeToString());
    if (value instanceof BComponent)
    {
      if (stub) encodingComponentStub((BComponent)value);
      else encodingComponent((BComponent)value);
    }
    encodingValue(value, getContext());
    if (parent != null)
    {
      int flags = parent.getFlags(prop);
      if (flags != 0) plugin.attr("f", Flags.encodeToString(flags));
      BFacets facets = parent.getSlotFacets(prop);
      if (facets != null && !facets.isNull()) plugin.attr("x", facets.encodeToString());
      encodingFacets(facets);
    }
    plugin.endAttr();
    if (value instanceof BComplex && !stub)
    {
      BComplex c = (BComplex)value;
      BPermissions permissions = c instanceof BComponent ? ((BComponent)c).getPermissions(getContext()) : null;
      plugin.startArray("s");
      for (Property p : c.getPropertiesArray())
      {
        BValue v = c.get(p);
        if (canSkipEncodingProperty(c, p, v, permissions)) continue;
        boolean kid = v instanceof BComponent;
        encode(c, p, p.getName(), v, kid && depth > 0 ? depth - 1 : depth, kid && depth == 0);
      }
      plugin.endArray();
    }
    plugin.end("p");
  }

  /** Hook: what a format adds to an op's element. */
  protected void encodingSyncOp(SyncOp op) throws IOException {}

  /** Whether the property may be left out: a frozen one that holds its default simple value (the other side knows it). */
  protected boolean canSkipEncodingProperty(BComplex complex, Property prop, BValue value, BPermissions permissions)
  {
    return prop.isFrozen() && value instanceof BSimple && value.equivalent(prop.getDefaultValue());
  }

  protected void encodingComponent(BComponent c) throws IOException
  {
    plugin.attr("h", String.valueOf(c.getHandle()));
  }

  protected void encodingComponentStub(BComponent c) throws IOException
  {
    plugin.attr("h", String.valueOf(c.getHandle()));
    plugin.attr("stub", "true");
  }

  /** Writes out what the plugin holds. */
  public void flush() throws IOException { plugin.flush(); }
}
