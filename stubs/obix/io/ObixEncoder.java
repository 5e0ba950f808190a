// Stand-in for the oBIX toolkit library (package obix.io), not served by a registry: XML encoding and decoding of oBIX objects.
package obix.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import obix.*;

/** Writes oBIX objects as XML. */
public class ObixEncoder
{
  public static ObixEncoder make(OutputStream out, Object options) { return new ObixEncoder(out); }

  public ObixEncoder(OutputStream out)
  {
    this.out = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  /** The object as an XML document. */
  public static String toString(Obj obj)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ObixEncoder e = new ObixEncoder(b);
    e.encode(obj);
    e.flush();
    return new String(b.toByteArray(), StandardCharsets.UTF_8);
  }

  public void encode(Obj obj) { encode(obj, 0, true); }

  private void encode(Obj obj, int indent, boolean root)
  {
    for (int i = 0; i < indent; ++i) out.print("  ");
    out.print('<');
    out.print(obj.getElement());
    if (root) attr("xmlns", "http://obix.org/ns/schema/1.0");
    attr("name", obj.getName());
    if (obj.getHref() != null) attr("href", obj.getHref().get());
    if (obj.getIs() != null) attr("is", obj.getIs().toString());
    if (obj instanceof Val && !obj.isNull()) attr("val", ((Val)obj).encodeVal());
    if (obj instanceof Abstime) attr("tz", ((Abstime)obj).getTimeZone().getID());
    if (obj instanceof List && ((List)obj).getOf() != null) attr("of", ((List)obj).getOf().toString());
    if (obj instanceof Op && ((Op)obj).getIn() != null) attr("in", ((Op)obj).getIn().toString());
    if (obj instanceof Op && ((Op)obj).getOut() != null) attr("out", ((Op)obj).getOut().toString());
    // This stub never writes the unit, min, max, precision or range facets, which oBIX carries as
    // attributes, so an Int, Real, Bool or Enum decoded with them loses them when encoded again.
    attr("display", obj.getDisplay());
    attr("displayName", obj.getDisplayName());
    if (obj.getStatus() != Status.ok) attr("status", obj.getStatus().toString());
    if (obj.isNull()) attr("null", "true");
    if (obj.isWritable()) attr("writable", "true");
    Obj[] kids = obj.list();
    if (kids.length == 0) { out.print("/>\n"); return; }
    out.print(">\n");
    for (Obj k : kids) encode(k, indent + 1, false);
    for (int i = 0; i < indent; ++i) out.print("  ");
    out.print("</" + obj.getElement() + ">\n");
  }

  private void attr(String name, String val)
  {
    if (val == null) return;
    out.print(' ');
    out.print(name);
    out.print("='");
    for (char c : val.toCharArray())
    {
      switch (c)
      {
        case '<': out.print("&lt;"); break;
        case '&': out.print("&amp;"); break;
        case '\'': out.print("&apos;"); break;
        case '"': out.print("&quot;"); break;
        default: out.print(c);
      }
    }
    out.print('\'');
  }

  public void flush() { out.flush(); }

  private final PrintWriter out;
}
