package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;

////////////////////////////////////////////////////////////////
// Niagara
//
// SOAP 1.1 fault
//
public class Soap11Fault
  extends Soap11Envelope
  implements SoapFault
{

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public Soap11Fault()
  {
    // The fault, code and reason elements are created in that order, so an empty fault still has
    // its required children in document order.
    elemFault(true);
    elemCode(true);
    elemReason(true);
    
  } // Soap11Fault
  
  /**
   * The code and reason must not be null. The subcode and detail may be null, and then they are
   * left out.
   */
  public Soap11Fault(String code, String subcode, String reason, XContent detail)
  {                 
    if (code == null)
      throw new NullPointerException("Fault code can not be null.");

    if (reason == null)
      throw new NullPointerException("Fault reason can not be null.");
   
    // The envelope namespace prefix is read first, so the text of the code can be qualified with
    // it.
    XNs ns = getEnvelopeNs();
    
    elemFault(true);
    
    // In SOAP 1.1 a subcode is joined to the code with a dot. For example, code "Client" with
    // subcode "Auth" and prefix "env" gives "env:Client.Auth".
    String string = code;
    if (subcode != null)
      string += '.' + subcode;
    string = ns.prefix() + ':' + string;
    // The code element is created before the reason element, so faultcode comes before faultstring
    // in the output.
    elemCode(true).addText(string);
    
    elemReason(true).addText(reason);
    
    if (detail != null)
      elemDetail(true).addContent(detail);
    
  } // Soap11Fault
  
  /**
   * The element is used as the envelope root. Its fault children are looked up on demand and are
   * not checked here.
   */
  public Soap11Fault(XElem env)
  {
    super(env);
    
  } // Soap11Fault

//////////////////////////////////////////////////////////////////
// Override
//////////////////////////////////////////////////////////////////

  /**
   * This envelope is already a fault, so this returns itself.
   */
  @Override
  public SoapFault asFault()
  {
    return this;

  } // asFault

//////////////////////////////////////////////////////////////////
// SoapFault
//////////////////////////////////////////////////////////////////

  /**
   * Get the element of the fault code.
   */
  public XElem getCode()
  {
    return elemCode(false);
    
  } // getCode
  
  /**
   * Get the element of the fault detail.
   */
  public XElem getDetail(boolean create)
  {
    return elemDetail(create);
    
  } // getDetail
  
  /**
   * Get the SOAP envelope containing this fault.
   */
  public SoapEnvelope getEnvelope()
  {
    return this;
    
  } // getEnvelope
  
  /**
   * Get the element of the fault.
   */
  public XElem getFault()
  {
    return elemFault(false);
    
  } // getFault
  
  /**
   * Get the element of the fault message.
   */
  public XElem getReason()
  {
    return elemReason(false);
    
  } // getReason
  
  /**
   * Get the element of the fault role.
   */
  public XElem getRole(boolean create)
  {
    return elemRole(create);
    
  } // getRole
  
  /**
   * Is this a MustUnderstand fault?
   */
  public boolean isMustUnderstand()
  {
    // Every is-check returns false if the code element or its text is missing. None of them ever
    // creates elements.
    XElem e = elemCode(false);
    if (e == null) return false;
    
    String reason = e.string();
    if (reason == null) return false;
    
    // The check is a prefix match, so "env:MustUnderstand.X" also counts. It only matches if the
    // code uses the same prefix as this envelope's namespace.
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_MUSTUNDERSTAND);
    
  } // isMustUnderstand
  
  /**
   * Is this a receiver fault?
   */
  public boolean isReceiver()
  {
    XElem e = elemCode(false);
    if (e == null) return false;
    
    String reason = e.string();
    if (reason == null) return false;
    
    // "Server" is the SOAP 1.1 receiver code. Text with a subcode, such as "env:Server.Db", still
    // matches.
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_SERVER);
    
  } // isReceiver
  
  /**
   * Is this a sender fault?
   */
  public boolean isSender()
  {
    XElem e = elemCode(false);
    if (e == null) return false;
    
    String reason = e.string();
    if (reason == null) return false;
    
    // "Client" is the SOAP 1.1 sender code. The trim lets whitespace around the code text still
    // match.
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_CLIENT);
    
  } // isSender
  
  /**
   * Is this a version mismatch fault?
   */
  public boolean isVersionMismatch()
  {
    XElem e = elemCode(false);
    if (e == null) return false;
    
    String reason = e.string();
    if (reason == null) return false;
    
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_VERSIONMISMATCH);
    
  } // isVersionMismatch
  
//////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////
  
  /**
   * Get the code element.
   */
  protected XElem elemCode(boolean create)
  {
    // When create is false, nothing is added and null comes back if the fault element is missing.
    // When create is true, the missing parents are created first.
    XElem fault = elemFault(create);
    if (fault == null) return null;
    
    XElem ret = fault.elem(getCodeTag());
    if (ret == null && create)
    {
      // Child elements are created with no namespace, so faultcode, faultstring, detail and
      // faultactor stay unqualified.
      ret = new XElem(getCodeTag());
      fault.addContent(ret);
    }
    return ret;
    
  } // elemCode
  
  /**
   * Get the detail element.
   */
  protected XElem elemDetail(boolean create)
  {
    XElem fault = elemFault(create);
    if (fault == null) return null;
    
    XElem ret = fault.elem(getDetailTag());
    if (ret == null && create)
    {
      ret = new XElem(getDetailTag());
      fault.addContent(ret);
    }
    return ret;
    
  } // elemDetail
  
  /**
   * Get the reason element.
   */
  protected XElem elemReason(boolean create)
  {
    XElem fault = elemFault(create);
    if (fault == null) return null;
    
    XElem ret = fault.elem(getReasonTag());
    if (ret == null && create)
    {
      ret = new XElem(getReasonTag());
      fault.addContent(ret);
    }
    return ret;
    
  } // elemReason
  
  /**
   * Get the role element.
   */
  protected XElem elemRole(boolean create)
  {
    XElem fault = elemFault(create);
    if (fault == null) return null;
    
    XElem ret = fault.elem(getRoleTag());
    if (ret == null && create)
    {
      ret = new XElem(getRoleTag());
      fault.addContent(ret);
    }
    return ret;
    
  } // elemRole
  
//////////////////////////////////////////////////////////////
// Tags
//////////////////////////////////////////////////////////////
  
  /**
   * Get the code subelement XML tag.
   */
  public String getCodeTag()
  {
    return "faultcode";
    
  } // getCodeTag
  
  /**
   * Get the detail subelement XML tag.
   */
  public String getDetailTag()
  {
    return "detail";
    
  } // getDetailTag
  
  /**
   * Get the reason subelement XML tag.
   */
  public String getReasonTag()
  {
    return "faultstring";
    
  } // getReasonTag
  
  /**
   * Get the role subelement XML tag.
   */
  public String getRoleTag()
  {
    return "faultactor";
    
  } // getRoleTag
  
//////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////
      
  public static String CODE_VERSIONMISMATCH   = "VersionMismatch";
  /**
   * These fields are public and not final, so any code can reassign them. The is-checks read
   * whatever value they hold when they run.
   */
  public static String CODE_MUSTUNDERSTAND    = "MustUnderstand";
  public static String CODE_CLIENT            = "Client";
  public static String CODE_SERVER            = "Server";
  
} // Soap11Fault
