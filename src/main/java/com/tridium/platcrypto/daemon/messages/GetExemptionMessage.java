/*
 * Requests the exemption for a host, passed as a URL-encoded parameter.
 */
package com.tridium.platcrypto.daemon.messages;

public class GetExemptionMessage extends CryptoServletMessage
{

  public GetExemptionMessage(String host)
  {
    add("host", host);
  }

  public String getAction()  { return "getExemption"; }
}
