// Stand-in for the framework's XML element (javax.baja.xml): an element with its attributes and
// child elements, read through the JDK's XML parser.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XElem
{
  XElem(Element e) { this.e = e; }

  /** The child elements with the given name. */
  public XElem[] elems(String name)
  {
    List<XElem> list = new ArrayList<>();
    NodeList kids = e.getChildNodes();
    for (int i = 0; i < kids.getLength(); i++)
    {
      Node n = kids.item(i);
      if (n instanceof Element && ((Element)n).getTagName().equals(name)) list.add(new XElem((Element)n));
    }
    return list.toArray(new XElem[0]);
  }

  /** The first child element with the name, or null. */
  public XElem elem(String name) { XElem[] e = elems(name); return e.length == 0 ? null : e[0]; }

  /** The attribute's value; a missing attribute is an error. */
  public String get(String name)
  {
    if (!e.hasAttribute(name)) throw new IllegalStateException("missing attribute " + name);
    return e.getAttribute(name);
  }

  /** The attribute's value, or def when it is missing. */
  public String get(String name, String def)
  {
    return e.hasAttribute(name) ? e.getAttribute(name) : def;
  }

  /** The attribute as an int (decimal, or hex after 0x), or def when missing. */
  public int geti(String name, int def)
  {
    String s = get(name, null);
    if (s == null) return def;
    s = s.trim();
    return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
  }

  /** The attribute as a boolean, or def when missing. */
  public boolean getb(String name, boolean def)
  {
    String s = get(name, null);
    return s == null ? def : Boolean.parseBoolean(s.trim());
  }

  private final Element e;
}
