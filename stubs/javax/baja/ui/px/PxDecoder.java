// Stand-in for the UI toolkit's px reader (javax.baja.ui.px.PxDecoder, host code): a px document is
// plain XML.
//   <px version="1.0" media="module:Media">
//     <import><module name="kitPx"/></import>            modules whose types the elements name
//     <properties><property name="p" type="baja:String" value="v"/></properties>
//     <layers><layer name="l"/></layers>
//     <content> one root widget element </content>
//   </px>
// A widget or binding element is named after its type: "Label" (looked up in the imported modules,
// then in the toolkit's "ui" module and "baja"), or a class name.  Its "name" attribute names its
// slot; each other attribute sets the property of that name from its text form (a property the
// component does not have is added as a text property, which is how a value binding's formats are
// given).  Child elements are its children; one named after a property the parent has replaces
// that property's value.
package javax.baja.ui.px;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PxDecoder
{
  public PxDecoder(BIFile file) throws Exception { this(file, null); }
  public PxDecoder(BIFile file, Context cx) throws Exception { this(file.getNavOrd(), file.getInputStream(), cx); }
  public PxDecoder(BOrd baseOrd, InputStream in) throws Exception { this(baseOrd, in, null); }
  public PxDecoder(BOrd baseOrd, InputStream in, Context cx)
  {
    this.baseOrd = baseOrd;
    this.in = in;
    this.cx = cx;
  }

  /** Closes the document's input (decodeDocument closes it as it ends). */
  public void close() { try { in.close(); } catch (java.io.IOException e) {} }

  /** Read the document: its root widget. */
  public BWidget decodeDocument()
    throws Exception
  {
    Document doc;
    try (InputStream s = in)
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = f.newDocumentBuilder().parse(s);
    }
    Element px = doc.getDocumentElement();
    if (!px.getTagName().equals("px")) throw new IllegalArgumentException("Not a px document: " + baseOrd);
    String m = px.getAttribute("media");
    if (!m.isEmpty()) media = Sys.getType(m).getTypeInfo();
    BWidget root = null;
    for (Element e : children(px))
    {
      switch (e.getTagName())
      {
        case "import":
          for (Element mod : children(e)) imports.add(mod.getAttribute("name"));
          break;
        case "properties":
          for (Element p : children(e))
          {
            BValue v = BString.make(p.getAttribute("value"));
            if (!p.getAttribute("type").isEmpty())
              v = (BValue)((BSimple)Sys.getType(p.getAttribute("type")).getInstance()).decodeFromString(p.getAttribute("value"));
            properties.add(new PxProperty(p.getAttribute("name"), v));
          }
          break;
        case "layers":
          for (Element l : children(e)) layers.add(new PxLayer(l.getAttribute("name")));
          break;
        case "content":
          for (Element w : children(e)) root = (BWidget)decode(w);
          break;
        default:
          break;
      }
    }
    if (root == null) throw new IllegalArgumentException("No content in px document: " + baseOrd);
    return root;
  }

  /** The document as XML, without decoding it (its root is the "px" element). */
  public javax.baja.xml.XElem parse() throws Exception
  {
    try (InputStream s = in) { return javax.baja.xml.XParser.make(s).parse(); }
  }

  public BOrd getBaseOrd() { return baseOrd; }
  /** The media the document is drawn for; null when it names none. */
  public TypeInfo getMedia() { return media; }
  public PxProperty[] getPxProperties() { return properties.toArray(new PxProperty[0]); }
  public PxLayer[] getPxLayers() { return layers.toArray(new PxLayer[0]); }

  private BComponent decode(Element e)
    throws Exception
  {
    BComponent c = (BComponent)typeOf(e.getTagName()).getInstance();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node a = attrs.item(i);
      if (a.getNodeName().equals("name")) continue;
      setValue(c, a.getNodeName(), a.getNodeValue());
    }
    for (Element k : children(e))
    {
      BComponent kid = decode(k);
      String name = k.getAttribute("name");
      Property p = name.isEmpty() ? null : c.getProperty(name);
      if (p != null && !p.isDynamic()) c.set(p, kid, cx);
      else c.add(name.isEmpty() ? null : name, kid, 0, null, cx);
    }
    return c;
  }

  private void setValue(BComplex c, String name, String text)
    throws Exception
  {
    Property p = c.getProperty(name);
    if (p == null)
    {
      if (c instanceof BComponent) ((BComponent)c).add(name, BString.make(text), 0, null, cx);
      return;
    }
    BValue def = c.get(p);
    if (!(def instanceof BSimple)) throw new IllegalArgumentException("Property " + name + " of " + c.getType() + " is not a simple");
    c.set(p, (BValue)((BSimple)def).decodeFromString(text), cx);
  }

  private Type typeOf(String name)
  {
    if (name.indexOf('.') > 0) return Sys.getType(name);
    if (name.indexOf(':') > 0) return Sys.getType(name);
    List<String> modules = new ArrayList<>(imports);
    modules.add("ui");
    modules.add("baja");
    for (String m : modules)
    {
      try { return Sys.getType(m + ":" + name); }
      catch (RuntimeException ignore) { /* next module */ }
    }
    throw new IllegalArgumentException("Unknown px type " + name + " (imports " + imports + ")");
  }

  static List<Element> children(Element e)
  {
    List<Element> list = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) list.add((Element)n);
    return list;
  }

  private final BOrd baseOrd;
  private final InputStream in;
  private final Context cx;
  private TypeInfo media;
  private final List<String> imports = new ArrayList<>();
  private final List<PxProperty> properties = new ArrayList<>();
  private final List<PxLayer> layers = new ArrayList<>();
}
