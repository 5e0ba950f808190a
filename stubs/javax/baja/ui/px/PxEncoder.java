// Stand-in for the UI toolkit's px writer (javax.baja.ui.px.PxEncoder, host code): writes a widget
// tree as the plain px XML that PxDecoder reads (element per component named by its type spec,
// a property attribute per simple value that differs from its default, the "name" attribute for
// each slot name when identities are preserved or the slot is named by its parent's property).
package javax.baja.ui.px;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.ui.BWidget;
import javax.baja.util.BTypeSpec;

public class PxEncoder
{
  public PxEncoder(OutputStream out)
  {
    this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  /** Writes the px file. */
  public PxEncoder(java.io.File file) throws java.io.IOException { this(new java.io.FileOutputStream(file)); }

  public PxEncoder setPreserveIdentities(boolean b) { preserveIdentities = b; return this; }

  /** Writes the document with the properties, for the media of the view (when it names one). */
  public void encodeDocument(BWidget root, PxProperty[] props, javax.baja.agent.BPxView view) throws Exception
  {
    encodeDocument(root, props, new PxLayer[0], view);
  }

  /** Writes the document with the properties and layers, for the media of the view (when it names one). */
  public void encodeDocument(BWidget root, PxProperty[] props, PxLayer[] layers, javax.baja.agent.BPxView view) throws Exception
  {
    encodeDocumentWithMedia(root, props, layers, view != null && view.getSlot("media") != null ? view.getMedia() : null);
  }

  public void encodeDocument(BWidget root) throws Exception { encodeDocumentWithMedia(root, new PxProperty[0], new PxLayer[0], null); }

  public void encodeDocumentWithMedia(BWidget root, PxProperty[] props, PxLayer[] layers, BTypeSpec media)
    throws Exception
  {
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<px version=\"1.0\"");
    if (media != null) out.print(" media=\"" + esc(media.toString()) + "\"");
    out.print(">\n");
    if (props != null && props.length > 0)
    {
      out.print("<properties>\n");
      for (PxProperty p : props)
        out.print("  <property name=\"" + esc(p.getName()) + "\" type=\"" + esc(p.getValue().getType().getTypeSpec().toString())
          + "\" value=\"" + esc(((BSimple)p.getValue()).encodeToString()) + "\"/>\n");
      out.print("</properties>\n");
    }
    if (layers != null && layers.length > 0)
    {
      out.print("<layers>\n");
      for (PxLayer l : layers) out.print("  <layer name=\"" + esc(l.getName()) + "\"/>\n");
      out.print("</layers>\n");
    }
    out.print("<content>\n");
    encode(root, null, "");
    out.print("</content>\n</px>\n");
    out.flush();
  }

  private void encode(BComponent c, String name, String indent)
    throws Exception
  {
    out.print(indent + "<" + c.getType().getTypeSpec());
    if (name != null) out.print(" name=\"" + esc(name) + "\"");
    StringBuilder kids = new StringBuilder();
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v instanceof BComponent) continue;
      if (v instanceof BSimple && (p.isDynamic() || !p.isEquivalentToDefaultValue(v)))
        out.print(" " + p.getName() + "=\"" + esc(((BSimple)v).encodeToString()) + "\"");
    }
    boolean any = false;
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (!(v instanceof BComponent)) continue;
      if (!any) out.print(">\n");
      any = true;
      encode((BComponent)v, preserveIdentities || !p.isDynamic() ? p.getName() : null, indent + "  ");
    }
    out.print(any ? indent + "</" + c.getType().getTypeSpec() + ">\n" : "/>\n");
  }

  private static String esc(String s) { return HtmlWriter.escape(s); }

  private final PrintWriter out;
  private boolean preserveIdentities;
}
