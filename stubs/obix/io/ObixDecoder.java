// Stand-in for the oBIX toolkit library (package obix.io), not served by a registry: XML encoding and decoding of oBIX objects.
package obix.io;

import java.io.InputStream;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import obix.*;

/** Reads an oBIX XML document into an object tree. */
public class ObixDecoder
{
  public static Obj decode(InputStream in) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return decode(f.newDocumentBuilder().parse(in).getDocumentElement());
  }

  public static Obj decode(Element e) throws Exception
  {
    String tag = e.getTagName();
    if (tag.indexOf(':') >= 0) tag = tag.substring(tag.indexOf(':') + 1);
    Obj o;
    switch (tag)
    {
      case "bool": o = new Bool(); break;
      case "int": o = new Int(); break;
      case "real": o = new Real(); break;
      case "enum": o = new obix.Enum(); break;
      case "abstime": o = new Abstime(); break;
      case "reltime": o = new Reltime(); break;
      case "uri": o = new Uri(); break;
      case "list": o = new List(); break;
      case "op": o = new Op(); break;
      case "err": o = new Err(); break;
      case "obj": o = new Obj(); break;
      case "ref": case "feed": o = new Obj(); o.setElement(tag); break;
      // Any element not matched above becomes a Str in this stub, including unknown ones and the
      // date and time elements of oBIX, which this stub has no types for; their val is kept as
      // plain text.
      default: o = new Str(); break;
    }
    if (e.hasAttribute("name")) o.setName(e.getAttribute("name"));
    if (e.hasAttribute("href")) o.setHref(new Uri(e.getAttribute("href")));
    if (e.hasAttribute("is")) o.setIs(new Contract(e.getAttribute("is")));
    if (e.hasAttribute("display")) o.setDisplay(e.getAttribute("display"));
    if (e.hasAttribute("displayName")) o.setDisplayName(e.getAttribute("displayName"));
    if (e.hasAttribute("status")) o.setStatus(Status.parse(e.getAttribute("status")));
    o.setNull("true".equals(e.getAttribute("null")));
    o.setWritable("true".equals(e.getAttribute("writable")));
    if (o instanceof Val && e.hasAttribute("val")) ((Val)o).decodeVal(e.getAttribute("val"));
    if (o instanceof Abstime && e.hasAttribute("tz")) ((Abstime)o).setTimeZone(TimeZone.getTimeZone(e.getAttribute("tz")));
    if (o instanceof List && e.hasAttribute("of")) ((List)o).setOf(new Contract(e.getAttribute("of")));
    if (o instanceof Op && e.hasAttribute("in")) ((Op)o).setIn(new Contract(e.getAttribute("in")));
    if (o instanceof Op && e.hasAttribute("out")) ((Op)o).setOut(new Contract(e.getAttribute("out")));
    Uri unit = e.hasAttribute("unit") ? new Uri(e.getAttribute("unit")) : null;
    Uri range = e.hasAttribute("range") ? new Uri(e.getAttribute("range")) : null;
    if (o instanceof Real) ((Real)o).setFacets(dbl(e, "min"), dbl(e, "max"), e.hasAttribute("precision") ? Integer.parseInt(e.getAttribute("precision")) : -1, unit);
    if (o instanceof Int) ((Int)o).setFacets(e.hasAttribute("min") ? Long.parseLong(e.getAttribute("min")) : Long.MIN_VALUE, e.hasAttribute("max") ? Long.parseLong(e.getAttribute("max")) : Long.MAX_VALUE, unit);
    if (o instanceof Bool) ((Bool)o).setRange(range);
    if (o instanceof obix.Enum) ((obix.Enum)o).setRange(range);
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) o.add(decode((Element)n));
    return o;
  }

  private static double dbl(Element e, String name) { return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : Double.NaN; }
}
