/*
 * Requests provider information, optionally for one provider given as a URL-encoded name
 * parameter.
 */
package com.tridium.platcrypto.daemon.messages;

public class GetProviderMessage
  extends CryptoServletMessage
{
  public GetProviderMessage() { }
  public GetProviderMessage(String name){ add("name", name);}

  public String getAction() { return "getProvider"; }
}
