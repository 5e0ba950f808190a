package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;

////////////////////////////////////////////////////////////////
// Niagara
//
// SOAP 1.1
//
public class Soap11Envelope
    extends SoapEnvelope
{

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public Soap11Envelope()
  {
    super();
    
    // The root element is built in the SOAP 1.1 envelope namespace with the "env" prefix, so later
    // code that reads envelope.ns() gets this namespace and prefix.
    setRoot(new XElem("env", SOAP_11.toString(), getEnvelopeTag()));

  } // Soap11Envelope

  public Soap11Envelope(XElem root)
  {
    super();
    
    // The given element becomes the root as is; nothing here checks that it is an envelope or that
    // it uses the SOAP 1.1 namespace.
    setRoot(root);

  } // Soap11Envelope
  
//////////////////////////////////////////////////////////////////
// Override
//////////////////////////////////////////////////////////////////

  /**
   * This method lets you treat this envelope as a fault. If the 
   * envelope is not a fault this method throws IllegalStateException.
   * If the envelope is a fault, then this method returns a SoapFault
   * interface.  
   */
  @Override
  public SoapFault asFault()
  {
    if (!isFault())
      throw new IllegalStateException("Not a fault envelope");
    
    // The fault wraps the same root element, so changes made through the returned SoapFault show
    // up in this envelope too.
    return new Soap11Fault(envelope);
    
  } // asFault
  
  /**
   * The MIME content-type for SOAP envelopes using this
   * version of the protocol.
   */
  @Override
  public String getContentType()
  {
    return "text/xml";
    
  } // getContentType
  
  /**
   * Create a new SOAP envelope of this protocol version.
   */
  @Override
  public SoapEnvelope newEnvelope()
  { 
    // The new root reuses this envelope's namespace object, so a new envelope keeps the same
    // prefix as the one it was made from.
    XElem root = new XElem(envelope.ns(), getEnvelopeTag());
    // The namespace is declared on the root so the new document names it itself and does not rely
    // on a parent element.
    root.defineNs(envelope.ns());
    return new Soap11Envelope(root);
    
  } // newEnvelope
  
  /**
   * Create a new SOAP fault of this protocol version.
   */
  @Override
  public SoapFault newFault(String code, String subcode, String reason, XContent detail)
  {
    return new Soap11Fault(code, subcode, reason, detail);
    
  } // newFault
  
  /**
   * Create a new SOAP receiver fault.
   */
  @Override
  public SoapFault newReceiverFault(String subcode, String reason, Throwable detail)
  {
    // SOAP 1.1 uses the code "Server" where SOAP 1.2 uses "Receiver".
    return new Soap11Fault(Soap11Fault.CODE_SERVER, subcode, reason, toXml(detail));
    
  } // newReceiverFault
  
  /**
   * Create a new SOAP sender fault.
   */
  @Override
  public SoapFault newSenderFault(String subcode, String reason, Throwable detail)
  {
    // SOAP 1.1 uses the code "Client" where SOAP 1.2 uses "Sender".
    return new Soap11Fault(Soap11Fault.CODE_CLIENT, subcode, reason, toXml(detail));
    
  } // newSenderFault
  
} // Soap11Envelope
