// Stand-in for the framework's XML text content (javax.baja.xml.XText).
package javax.baja.xml;

public class XText
  extends XContent
{
  public XText(String text) { this.text = text; }

  public String string() { return text; }

  final String text;
}
