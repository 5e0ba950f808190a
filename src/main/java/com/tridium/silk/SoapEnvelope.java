package com.tridium.silk;

import com.tridium.silk.impl.Soap11Envelope;
import com.tridium.silk.impl.Soap12Envelope;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * SoapEnvelope represents the SOAP namespace and protocol version.  
 */
public abstract class SoapEnvelope
{           
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Make a new empty SOAP Envelope for the
   * specified protocol version.
   */
  public static SoapEnvelope make(Version v)
  {
    // Any version other than SOAP_11, including null, produces a 1.2 envelope.
    if (v == SOAP_11)
      return new Soap11Envelope();    
    else
      return new Soap12Envelope();    
  }
  
  /**
   * New empty SoapEnvelope for the same protocol version.
   */
  public abstract SoapEnvelope newEnvelope();
  
////////////////////////////////////////////////////////////////
// Structure
////////////////////////////////////////////////////////////////
  
  /**
   * Get the root <em>Envelope</em> element. 
   */
  public XElem getRoot() 
  { 
    return envelope; 
  }
   
  /**
   * Set the root <em>Envelope</em> element. 
   */
  public void setRoot(XElem root) 
  {
    this.envelope = root; 
  }
 
  /**
   * Get the qualified namespace for the SOAP protocol version.
   */
  public XNs getEnvelopeNs() 
  { 
    // Requires a root element; with no root this and the other element lookups fail.
    return envelope.ns(); 
  }

  /**
   * Get the <em>Body</em> element or null if not set.
   */
  public XElem getBody() 
  { 
    return elemBody(false); 
  }
  
  /**
   * Get the <em>Header</em> element or null if not set.
   */
  public XElem getHeader() 
  { 
    return elemHeader(false); 
  }
  
////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////
  
  /**
   * Return if the root <em>/Envelope/Body</em> includes
   * a <em>/Envelope/Body/Fault</em> element.
   */
  public boolean isFault() 
  { 
    // Looks up without ensure so the query never adds Body or Fault elements.
    XElem fault = elemFault(false);
    return fault != null;
  }
  
  /**
   * Answer this envelope as a fault or null if not a fault.
   */
  public abstract SoapFault asFault();

  
////////////////////////////////////////////////////////////////
// Fault builders
////////////////////////////////////////////////////////////////
  
  /** 
   * Make a new typed fault for a "Sender" code. 
   * Any unexpected IO or format type errors which interfere in some way
   * with communication between processing nodes.
   */
  public abstract SoapFault newSenderFault(String reason, String text, Throwable detail);
  
  /** 
   * Make a new typed fault for a "Receiver" code. 
   * Any internal processing failure which is not caused by the SoapContext.
   */
  public abstract SoapFault newReceiverFault(String reason, String text, Throwable detail);

  /**
   * Make a new fault.  The semantics of the four parameters vary slightly
   * between 1.1 and 1.2 protocols (see the specs for more info).
   * 
   * @param code required for 1.2 and ignored for 1.1
   */
  public abstract SoapFault newFault(String code, String reason, String text, XContent detail);
  
////////////////////////////////////////////////////////////////
// Body
////////////////////////////////////////////////////////////////
 
  /**
   * Get the top <em>/Envelope/Body/</em> Elements or zero
   * length array if Body is not set.
   */
  public XElem[] getEntries()
  {
    XElem h = elemBody(false);
    // Empty array rather than null when Body is absent, so callers can iterate directly.
    if (h == null) return new XElem[0];
    return h.elems();
  }

  /**
   * Convenience for <code>getBody().elem(name)</code>
   * which gets the first top level <em>/Envelope/Body/Name</em>
   * or returns null if not found.
   */
  public XElem getEntry(String qname)
  {
    XElem e = getBody();
    if (e == null) return null;
    return e.elem(qname);
  }

  /**
   * Convenience for <code>getBody().addContent(child)</code>
   * which adds a top level <em>/Envelope/Body/child</em>.
   * The Body element is first created if it does not exist.
   */
  public void addEntry(XElem child)
  {
    // Creates Body on first use, so entries never need a separate setup step.
    elemBody(true).addContent(child);
  }
  
////////////////////////////////////////////////////////////////
// Header
////////////////////////////////////////////////////////////////
  
  /**
   * Get the top <em>/Envelope/Header/</em> Elements or zero
   * length array if Header is not set.
   */
  public XElem[] getHeaders()
  {
    XElem h = elemHeader(false);
    if (h == null) return new XElem[0];
    return h.elems();
  }
  
  /**
   * Convenience for <code>getHeader().addContent(elem)</code>
   * which adds a top level <em>/Envelope/Header/child</em>.
   * The Header element is first created if it does not exist.
   */
  public void addHeader(XElem child)
  {
    // Header is created on demand like Body; it is appended after any existing children, so adding
    // a header after an entry places Header after Body.
    elemHeader(true).addContent(child);
  }

  
////////////////////////////////////////////////////////////////
// Elements
////////////////////////////////////////////////////////////////
  
  /**
   * Get the root <em>Envelope</em> element tag.  
   * Subclasses may override this value.
   */
  protected String getEnvelopeTag() 
  { 
    return "Envelope"; 
  }
  
  /**
   * Get the <em>Body</em> element tag.  
   * Subclasses may override this value.
   */
  protected String getBodyTag() 
  { 
    return "Body"; 
  }
  
  /**
   * Get the <em>Fault</em> element tag.  
   * Subclasses may override this value.
   */  
  protected String getFaultTag() 
  { 
    return "Fault"; 
  }

  /**
   * Get the <em>Header</em> element tag.  
   * Subclasses may override this value.
   */
  protected String getHeaderTag() 
  { 
    return "Header"; 
  }
  
  /**
   * Resolve the <em>/Envelope/Body</em> element.  
   * If not found and ensure is true, create one.
   */
  protected XElem elemBody(boolean ensure) 
  { 
    // Only the first child with this tag is used; new elements take the root's namespace so they
    // stay in the SOAP namespace.
    XElem e = envelope.elem(getBodyTag());
    if (e == null && ensure)
      envelope.addContent(e = new XElem(envelope.ns(), getBodyTag()));
    return e;
  }
  
  /**
   * Resolve the <em>/Envelope/Body/Fault</em> element.  
   * If not found and ensure is true, create one.
   */
  protected XElem elemFault(boolean ensure) 
  { 
    // With ensure true, a missing Body is created before the Fault inside it.
    XElem body = elemBody(ensure);
    if (body == null) return null;
    
    XElem fault = body.elem(getFaultTag());
    if (fault == null && ensure)
      body.addContent(fault = new XElem(envelope.ns(), getFaultTag()));
    return fault;
  }

  /**
   * Resolve the <em>/Envelope/Header</em> element.  
   * If not found and ensure is true, create one.
   */
  protected XElem elemHeader(boolean ensure) 
  { 
    XElem e = envelope.elem(getHeaderTag());
    if (e == null && ensure)
      envelope.addContent(e = new XElem(envelope.ns(), getHeaderTag()));
    return e;
  }
    
////////////////////////////////////////////////////////////////
// Streaming 
////////////////////////////////////////////////////////////////
  
  /**
   * Answer the recommended mime content type for this envelope.
   */
  public abstract String getContentType();

  /** 
   * Stream this envelope by serializing to the specified
   * output stream.
   */
  public void write(OutputStream out) 
    throws Exception
  {
    // The XML prolog is written before the root, so this should be the only content on the stream.
    XWriter x = new XWriter(out);
    x.prolog();
    envelope.write(x);
    x.flush();
  }

  /**
   * Debug helper to answer this envelope as a string.
   */
  public String toString()
  {
    // Serialization errors fall back to the default object text, keeping this usable for
    // debugging.
    String s = toString(envelope);
    if (s == null) return super.toString();
    return s;
  }
  
////////////////////////////////////////////////////////////////
// Util 
////////////////////////////////////////////////////////////////
  
  /** 
   * Utility to dump the specified throwable as an 
   * XText performing a very simple stack trace.
   */
  public static XText toXml(Throwable t)
  {
    // A null throwable yields null, so callers can pass an optional cause straight through.
    if (t == null) return null;    
    StringWriter s = new StringWriter();
    PrintWriter p = new PrintWriter(s);
    t.printStackTrace(p);
    p.close();
    return new XText(s.toString());
  }

  /**
   * Debug helper to answer an element as a string.
   */
  static String toString(XElem e)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XWriter x = new XWriter(out);
      e.write(x);
      x.flush();
      // Decodes with the platform default charset.
      return new String(out.toByteArray());
    }
    catch(Exception e2) { return null; }
  }

////////////////////////////////////////////////////////////////
// Version
////////////////////////////////////////////////////////////////
  
  /**
   * Public instances of SOAP version.
   */
  public static final Version SOAP_11 = new Version("http://schemas.xmlsoap.org/soap/envelope/");
  /**
   * Version constants are compared by identity in make; the private constructor keeps these two
   * the only instances.
   */
  public static final Version SOAP_12 = new Version("http://www.w3.org/2003/05/soap-envelope");

  public static class Version
  {
    private Version(String uri) { this.uri = uri; }
    public String toString() { return uri; }
    private String uri;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  protected XElem envelope;
}
