// Stand-in for the OPC UA client driver's user authentication mode (com.tridium.opcUaClient).
package com.tridium.opcUaClient;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOpcUserAuthenticationMode extends BFrozenEnum
{
  public static final int ANONYMOUS = 0;
  public static final int USER_NAME_AND_PASSWORD = 1;
  public static final BOpcUserAuthenticationMode anonymous = new BOpcUserAuthenticationMode(ANONYMOUS);
  public static final BOpcUserAuthenticationMode userNameAndPassword = new BOpcUserAuthenticationMode(USER_NAME_AND_PASSWORD);
  public static final BOpcUserAuthenticationMode DEFAULT = anonymous;

  public static BOpcUserAuthenticationMode make(int ordinal) { return (BOpcUserAuthenticationMode)anonymous.getRange().get(ordinal, false); }
  public static BOpcUserAuthenticationMode make(String tag) { return (BOpcUserAuthenticationMode)anonymous.getRange().get(tag); }

  private BOpcUserAuthenticationMode(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUserAuthenticationMode.class);
}
