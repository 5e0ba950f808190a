package com.tridium.hx;

import javax.baja.hx.BHxProfile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The default hx profile: every view may be shown.
 */
public class BDefaultHxProfile
  extends BHxProfile
{
  public static final BDefaultHxProfile INSTANCE = new BDefaultHxProfile();

  protected BDefaultHxProfile() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultHxProfile.class);
}
