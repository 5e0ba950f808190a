// Stand-in for the framework's XML content node (javax.baja.xml.XContent): the common base of the
// content items of an element.
package javax.baja.xml;

public abstract class XContent
{
}
