// Stand-in for the framework's nav files (javax.baja.nav): reads a nav file, an XML document whose
// root holds nested <node name=".." ord=".." displayName=".." description=".." icon=".."/> elements.
package javax.baja.nav;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class NavFileDecoder
{
  public NavFileDecoder(BIFile file) { this.file = file; }

  public BNavFileSpace decodeDocument() throws Exception
  {
    try (InputStream in = file.getInputStream())
    {
      XElem root = XParser.make(in).parse();
      BNavFileSpace.Node top = node(root);
      return new BNavFileSpace(top);
    }
  }

  /** The nav file an ord names. */
  public static BNavFileSpace load(BOrd ord) throws Exception
  {
    return new NavFileDecoder((BIFile)ord.get()).decodeDocument();
  }

  private static BNavFileSpace.Node node(XElem e)
  {
    String name = e.get("name", e.name());
    String icon = e.get("icon", null);
    BNavFileSpace.Node n = new BNavFileSpace.Node(name, e.get("displayName", name), e.get("description", ""),
      BOrd.make(e.get("ord", "")), icon == null ? BIcon.std("object.png") : BIcon.make(icon));
    for (XElem kid : e.elems()) if (kid.name().equals("node")) n.addChild(node(kid));
    return n;
  }

  private final BIFile file;
}
