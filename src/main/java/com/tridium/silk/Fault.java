/*
 * An IOException that carries a SoapFault, so SOAP errors pass through IO-style throws clauses and
 * the fault's envelope can later be written back as a response; toString appends the whole
 * envelope after the message.
 */
package com.tridium.silk;

import java.io.IOException;

/**
 * Fault exception is thrown on error by SoapClient or a Soaplet.
 */
public class Fault extends IOException
{ 
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
    
  public Fault(SoapFault fault)
  {
    super(summary(fault));
    this.fault = fault;
  }
  
  public Fault(String msg, SoapFault fault) 
  { 
    super(msg); 
    this.fault = fault; 
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public SoapFault getSoapFault() { return fault; }

  protected SoapFault fault;

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public static String summary(SoapFault sf)
  {
    // Reason wins over code, and code over detail; passing false to getDetail reads the detail
    // without adding an empty Detail element.
    if (sf.getReason() != null)
      return sf.getReason().string();
    
    if (sf.getCode() != null)
      return sf.getCode().string();

    if (sf.getDetail(false) != null)
      return sf.getDetail(false).string();
    
    return "Soap fault";      
  }

////////////////////////////////////////////////////////////////
// overrides
////////////////////////////////////////////////////////////////
 
  public String toString()
  {
    // A fault passed as null through the message constructor falls back to the plain exception
    // text.
    if (fault == null) return super.toString();
    StringBuffer buf = new StringBuffer();
    String s = getMessage();
    if (s != null && s.length() > 0)
      buf.append(s).append(":\n");
    buf.append(fault.getEnvelope().toString());
    return buf.toString();
  }

  
}
