// Stand-in for the framework's XML error (javax.baja.xml.XException): a document that cannot be read
// or does not hold what the reader expects.
package javax.baja.xml;

public class XException
  extends RuntimeException
{
  public XException(String msg) { super(msg); }

  public XException(Throwable cause) { super(cause); }

  public XException(String msg, XElem elem) { super(msg); }

  public XException(String msg, XElem elem, Throwable cause) { super(msg, cause); }
}
