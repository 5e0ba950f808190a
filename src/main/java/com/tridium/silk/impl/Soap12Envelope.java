package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;

////////////////////////////////////////////////////////////////
// Niagara
//
// SOAP 1.2
//
/**
 * A SOAP 1.2 envelope.
 */
public class Soap12Envelope
    extends SoapEnvelope
{

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public Soap12Envelope()
  {
    super();
    
    // The root element is built in the SOAP 1.2 envelope namespace with the "env" prefix. The
    // fault checks compare code text against this prefix.
    setRoot(new XElem("env", SOAP_12.toString(), getEnvelopeTag()));

  } // Soap12Envelope

  public Soap12Envelope(XElem root)
  {
    super();
    
    // The given element becomes the root as is; nothing here checks its namespace or tag.
    setRoot(root);

  } // Soap12Envelope
  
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
    
    // The fault wraps the same root element, so edits made through the fault also change this
    // envelope.
    return new Soap12Fault(envelope);
    
  } // asFault

  /**
   * The MIME content-type for SOAP envelopes using this
   * version of the protocol.
   */
  @Override
  public String getContentType()
  {
    // SOAP 1.2 uses its own media type, where SOAP 1.1 uses text/xml.
    return "application/soap+xml";
    
  } // getContentType
  
  /**
   * Create a new SOAP envelope of this protocol version.
   */
  @Override
  public SoapEnvelope newEnvelope()
  { 
    // The new envelope keeps this envelope's namespace and prefix.
    XElem root = new XElem(envelope.ns(), getEnvelopeTag());
    root.defineNs(envelope.ns());
    return new Soap12Envelope(root);
    
  } // newEnvelope
  
  /**
   * Create a new SOAP version 1.2 fault.
   */
  @Override
  public SoapFault newFault(String code, String subcode, String reason, XContent detail)
  {
    return new Soap12Fault(code, subcode, reason, detail);
    
  } // newFault
  
  /**
   * Create a new SOAP version 1.2 receiver fault.
   */
  @Override
  public SoapFault newReceiverFault(String subcode, String reason, Throwable detail)
  {
    // "Receiver" is the SOAP 1.2 name for the SOAP 1.1 "Server" code.
    return new Soap12Fault(Soap12Fault.CODE_RECEIVER, subcode, reason, toXml(detail));
    
  } // newReceiverFault
  
  /**
   * Create a new SOAP version 1.2 sender fault.
   */
  @Override
  public SoapFault newSenderFault(String subcode, String reason, Throwable detail)
  {
    // "Sender" is the SOAP 1.2 name for the SOAP 1.1 "Client" code.
    return new Soap12Fault(Soap12Fault.CODE_SENDER, subcode, reason, toXml(detail));
    
  } // newSenderFault
  
} // Soap12Envelope
