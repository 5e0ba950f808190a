/*
 * Rewrites only the href attribute by appending the virtual scheme and returns every other
 * attribute value exactly as passed in.
 */
package com.tridium.obix.server;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixVirtualGatewayAgent appends the virtual scheme
 * to the encoded href.
 */
public class BObixVirtualGatewayAgent
  extends BObixAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixVirtualGatewayAgent.class);

////////////////////////////////////////////////////////////////
// Object Representation
////////////////////////////////////////////////////////////////

  public String processAttr(String name, String value)
  {
    if (name.equals("href"))
    {
      // The suffix is appended on every call; for example, /obix/x becomes /obix/x|virtual:.
      value = value+"|virtual:";
    }
    return value;
  }


}
