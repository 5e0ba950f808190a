/*
 * Version-neutral view of a SOAP fault: code tests and access to its envelope and fault elements.
 */
package com.tridium.silk;

import javax.baja.xml.XElem;

public interface SoapFault
{
  boolean isSender();
  boolean isReceiver();
  boolean isMustUnderstand();
  boolean isVersionMismatch();
  
  SoapEnvelope getEnvelope();
  XElem getFault();
  XElem getReason();
  XElem getDetail(boolean ensure);
  XElem getCode();
  XElem getRole(boolean ensure);
}
