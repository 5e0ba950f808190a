/*
 * Appends the virtual scheme to the href attribute and passes all other attributes through
 * unchanged. Its finishing step only delegates to the base agent.
 */
package com.tridium.obix.server;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixVirtualSpaceAgent appends the virtual scheme
 * to the encoded href.
 */
public class BObixVirtualSpaceAgent
  extends BObixAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixVirtualSpaceAgent.class);

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encodeFinishing()
    throws Exception
  {
    super.encodeFinishing();
  }

////////////////////////////////////////////////////////////////
// Object Representation
////////////////////////////////////////////////////////////////

  public String processAttr(String name, String value)
  {
    if (name.equals("href"))
    {
      // The suffix is added to whatever href the encoder produced on every call; for example, /x
      // becomes /x|virtual:.
      value = value+"|virtual:";
    }
    return value;
  }
}
