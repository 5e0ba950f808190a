package com.tridium.silk;

/**
 * Soaplet can process a Soap request and return 
 * a corresponding Soap response. 
 */
public interface Soaplet
{
  /**
   * May throw Fault to return that fault's envelope as the response.
   */
  void service(SoapContext cx)
    throws Exception, Fault;
}
