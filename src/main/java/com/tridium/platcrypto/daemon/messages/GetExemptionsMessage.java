/*
 * Requests the exemptions; the query carries only the action.
 */
package com.tridium.platcrypto.daemon.messages;

public class GetExemptionsMessage extends CryptoServletMessage
{

  public String getAction()  { return "getExemptions"; }
}
