// Stand-in for the OPC UA core module's client security mode (com.tridium.opcUaCore.enums).
package com.tridium.opcUaCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSecurityMode extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int SIGN_BASIC128_RSA15 = 1;
  public static final int SIGN_ECRIPT_BASIC128_RSA15 = 2;
  public static final int SIGN_BASIC256 = 3;
  public static final int SIGN_ECRIPT_BASIC256 = 4;
  public static final int SIGN_BASIC256_SHA256 = 5;
  public static final int SIGN_ECRIPT_BASIC256_SHA256 = 6;
  public static final BSecurityMode none = new BSecurityMode(NONE);
  public static final BSecurityMode signBasic128Rsa15 = new BSecurityMode(SIGN_BASIC128_RSA15);
  public static final BSecurityMode signEcriptBasic128Rsa15 = new BSecurityMode(SIGN_ECRIPT_BASIC128_RSA15);
  public static final BSecurityMode signBasic256 = new BSecurityMode(SIGN_BASIC256);
  public static final BSecurityMode signEcriptBasic256 = new BSecurityMode(SIGN_ECRIPT_BASIC256);
  public static final BSecurityMode signBasic256Sha256 = new BSecurityMode(SIGN_BASIC256_SHA256);
  public static final BSecurityMode signEcriptBasic256Sha256 = new BSecurityMode(SIGN_ECRIPT_BASIC256_SHA256);
  public static final BSecurityMode DEFAULT = none;

  public static BSecurityMode make(int ordinal) { return (BSecurityMode)none.getRange().get(ordinal, false); }
  public static BSecurityMode make(String tag) { return (BSecurityMode)none.getRange().get(tag); }

  private BSecurityMode(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSecurityMode.class);
}
