package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;

////////////////////////////////////////////////////////////////
// Implementation
//
// SOAP 1.2 fault
//
/**
 * A SOAP 1.2 fault. 
 */
public class Soap12Fault
  extends Soap12Envelope
  implements SoapFault
{

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public Soap12Fault()
  {
    elemFault(true);
    elemCode(true);
    elemReason(true);
    
  } // Soap12Fault
  
  /**
   * The code and reason must not be null. A null subcode or detail is left out.
   */
  public Soap12Fault(String code, String subcode, String reason, XContent detail)
  {                 
    if (code == null)
      throw new NullPointerException("Fault code can not be null.");

    if (reason == null)
      throw new NullPointerException("Fault reason can not be null.");
   
    XNs ns = getEnvelopeNs();
    
    elemFault(true);
    
    // In SOAP 1.2 the code is a Value child of Code, with a qualified name. For example, "Sender"
    // with prefix "env" gives <Value>env:Sender</Value>.
    XElem value = new XElem(ns, getCodeValueTag());
    value.addText(ns.prefix() + ':' + code);
    elemCode(true).addContent(value);
    
    // The subcode is added after Value, so it becomes the first Subcode nested under Code.
    if (subcode != null)
      addSubcode(subcode);
    
    // The single reason is stored with the default language, en-US.
    addReason(reason);
    
    if (detail != null)
      elemDetail(true).addContent(detail);
    
  } // Soap12Fault
  
  /**
   * The XML element must be the envelope element.
   */
  public Soap12Fault(XElem env)
  {
    super(env);
    
  } // Soap12Fault

//////////////////////////////////////////////////////////////////
// Subcodes
//////////////////////////////////////////////////////////////////
  
  /**
   * Add a subcode to the fault. Subcodes are nested within 
   * each other under the code element.
   */
  public void addSubcode(String subcode)
  {
    // The loop walks down to the deepest Subcode. Each call nests one level further, so two calls
    // give Code/Subcode/Subcode.
    XElem parent = elemCode(true);
    XElem scode = parent.elem(getSubcodeTag());
    while (scode != null)
    {
      parent = scode;
      scode = parent.elem(getSubcodeTag());
    }
    
    // Subcode text is stored exactly as given. Unlike the main code, it gets no namespace prefix.
    scode = new XElem(getEnvelopeNs(), getSubcodeTag());
    XElem value = new XElem(getEnvelopeNs(), getCodeValueTag());
    value.addText(subcode);
    scode.addContent(value);
    parent.addContent(scode);
    
  } // addSubcode
  
//////////////////////////////////////////////////////////////////
// Reason
//////////////////////////////////////////////////////////////////
  
  /**
   * Add a reason to the fault. A SOAP 1.2 fault can have
   * multiple reasons, each in a different language.
   */
  public void addReason(String reason)
  {
    addReason(reason, "en-US");
  }
  
  /**
   * Add a reason to the fault. A SOAP 1.2 fault can have
   * multiple reasons, each in a different language.
   */
  public void addReason(String reason, String lang)
  {
    // Each call adds another Text element and never replaces an existing one, even when the
    // language is the same.
    XElem text = new XElem(getEnvelopeNs(), getReasonTextTag());
    // The language is stored as an xml:lang attribute on the Text element.
    text.addAttr(getTextLangTag(), lang);
    text.addText(reason);
    elemReason(true).addContent(text);
    
  } // addReason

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
   * Get the SOAP envelope that contains this fault.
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
    // Every is-check reads Code/Value and returns false if an element or its text is missing. None
    // of them ever creates elements.
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem value = code.elem(getCodeValueTag());
    if (value == null) return false;
    
    String reason = value.string();
    if (reason == null) return false;
    
    // The check is a prefix match on the trimmed Value text, so it needs the same prefix as this
    // envelope's namespace.
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_MUSTUNDERSTAND);
    
  } // isMustUnderstand
  
  /**
   * Is this a receiver fault?
   */
  public boolean isReceiver()
  {
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem value = code.elem(getCodeValueTag());
    if (value == null) return false;
    
    String reason = value.string();
    if (reason == null) return false;
    
    // This checks for "Receiver", the SOAP 1.2 counterpart of the SOAP 1.1 "Server" code.
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_RECEIVER);
    
  } // isReceiver
  
  /**
   * Is this a sender fault?
   */
  public boolean isSender()
  {
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem value = code.elem(getCodeValueTag());
    if (value == null) return false;
    
    String reason = value.string();
    if (reason == null) return false;
    
    // This checks for "Sender", the SOAP 1.2 counterpart of the SOAP 1.1 "Client" code.
    return reason.trim().startsWith(envelope.ns().prefix() + ':' + CODE_SENDER);
    
  } // isSender
  
  /**
   * Is this a version mismatch fault?
   */
  public boolean isVersionMismatch()
  {
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem value = code.elem(getCodeValueTag());
    if (value == null) return false;
    
    String reason = value.string();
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
    // When create is false, nothing is added and null comes back if the Fault element is missing.
    // When create is true, the missing parents are created first.
    XElem fault = elemFault(create);
    if (fault == null) return null;
    
    XElem ret = fault.elem(getCodeTag());
    if (ret == null && create)
    {
      // Code, Detail, Reason and Role are created in the envelope namespace, like Value, Subcode
      // and Text.
      ret = new XElem(getEnvelopeNs(), getCodeTag());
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
      ret = new XElem(getEnvelopeNs(), getDetailTag());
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
      ret = new XElem(getEnvelopeNs(), getReasonTag());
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
      ret = new XElem(getEnvelopeNs(), getRoleTag());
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
    return "Code";
    
  } // getCodeTag
  
  /**
   * Get the code Value subelement XML tag.
   */
  public String getCodeValueTag()
  {
    return "Value";
    
  } // getCodeValueTag
  
  /**
   * Get the detail subelement XML tag.
   */
  public String getDetailTag()
  {
    return "Detail";
    
  } // getDetailTag
  
  /**
   * Get the reason subelement XML tag.
   */
  public String getReasonTag()
  {
    return "Reason";
    
  } // getReasonTag
  
  /**
   * Get the reason Text subelement XML tag.
   */
  public String getReasonTextTag()
  {
    return "Text";
    
  } // getReasonTextTag
  
  /**
   * Get the role subelement XML tag.
   */
  public String getRoleTag()
  {
    return "Role";
    
  } // getRoleTag
  
  /**
   * Get the subcode subelement XML tag.
   */
  public String getSubcodeTag()
  {
    return "Subcode";
    
  } // getSubcodeTag
  
  /**
   * Get the text language code subelement XML tag.
   */
  public String getTextLangTag()
  {
    // This is used as an attribute name, not an element tag, and its xml prefix names the reserved
    // XML namespace.
    return "xml:lang";
    
  } // getTextLangTag
  
//////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////
      
  public static String CODE_VERSIONMISMATCH   = "VersionMismatch";
  /**
   * These fields are public and not final, so reassigning one changes what the is-checks match.
   */
  public static String CODE_MUSTUNDERSTAND    = "MustUnderstand";
  public static String CODE_SENDER            = "Sender";
  public static String CODE_RECEIVER          = "Receiver";
  
} // Soap12Fault
