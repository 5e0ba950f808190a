// Stand-in for the framework's session information (com.tridium.util.BSessionInfo): a struct of what a
// session knows of itself (its properties are the information shown).
package com.tridium.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSessionInfo extends BStruct
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfo.class);
}
