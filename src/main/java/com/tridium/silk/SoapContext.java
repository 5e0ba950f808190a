/*
 * Wraps a WebOp as an OrdTarget and, when constructed, parses the request body into a SOAP 1.1 or
 * 1.2 envelope chosen by the root element's namespace. The response envelope is built lazily in
 * the request's version unless a handler sets its own, and a language set here overrides the
 * inherited one. The static parse method is also used on the client side to read responses.
 */
package com.tridium.silk;

import com.tridium.silk.impl.Soap11Envelope;
import com.tridium.silk.impl.Soap11Fault;
import com.tridium.silk.impl.Soap12Envelope;
import com.tridium.silk.impl.Soap12Fault;

import java.io.InputStream;

import javax.baja.naming.OrdTarget;
import javax.baja.web.WebOp;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;
import javax.baja.xml.XParser;

/**
 * SoapContext wraps a WebOp together with its parsed
 * request envelope and the response envelope.
 */
public class SoapContext extends OrdTarget
{           
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public SoapContext(WebOp cx) throws Exception
  {
    super(cx);
    this.cx = cx;
    // Parsing happens in the constructor, so a malformed body or unknown namespace throws before
    // any handler runs.
    this.request = parse(cx.getRequest().getInputStream());
  }

  
////////////////////////////////////////////////////////////////
// OrdTarget
////////////////////////////////////////////////////////////////

  public String getLanguage() 
  { 
    if (this.lang == null) return super.getLanguage(); 
    return lang; 
  }
           
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public SoapEnvelope getRequest() { return request; }
  
  public SoapEnvelope getResponse()
  {
    // Created on first use, so a handler that calls setResponse never builds a spare envelope; the
    // new one matches the request's SOAP version.
    if (response == null)
      response = request.newEnvelope();
    return response;
  }
  
  public WebOp getWebOp() { return cx; }
  
  public void setLanguage(String lang)
  {
    this.lang = lang;
  }
  
  public void setResponse(SoapEnvelope response)
  {
    this.response = response;
  }
   
  WebOp cx;         // wrapped up context
  String lang;      // xml:lang 
  SoapEnvelope request;   // soap packet
  SoapEnvelope response;  // soap packet

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  protected static boolean isSoap11(XNs ns)
  {
    return ns.uri().equalsIgnoreCase(SoapEnvelope.SOAP_11.toString());
  }
  
  protected static boolean isSoap12(XNs ns)
  {
    return ns.uri().equalsIgnoreCase(SoapEnvelope.SOAP_12.toString());
  }

  /**
   * Parse from stream and return corresponding SoapEnvelope.
   * If a version is recognized, then look for Fault section and
   * answer the corresponding SoapFault instance.
   */  
  static SoapEnvelope parse(InputStream in)
    throws Exception
  {
    SoapEnvelope ret = null;

    XElem e = XParser.make(in).parse(false);
    XNs ns = e.ns();

    if      (isSoap11(ns)) ret = new Soap11Envelope(e);
    else if (isSoap12(ns)) ret = new Soap12Envelope(e);
    if (ret == null) throw new IllegalArgumentException("Unrecognized namespace:" + ns);

    // A fault body is re-wrapped in the version's fault class on the same root element, so callers
    // can use asFault and the SoapFault accessors on it.
    if (ret.isFault())
    {
      if      (isSoap11(ns)) ret = new Soap11Fault(ret.getRoot());
      else if (isSoap12(ns)) ret = new Soap12Fault(ret.getRoot());
    }
    
    return ret;
  }

}
