package com.tridium.workbench.fieldeditors;

import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordFE edits a BPassword in a text field; the password loaded is never shown.
 */
public class BPasswordFE
  extends BTextFieldFE
{
  @Override
  protected String toText(BObject value, Context cx) { return ""; }

  @Override
  protected BObject fromText(String s, Context cx) { return BPassword.make(getTextField().getText()); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordFE.class);
}
