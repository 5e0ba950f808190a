package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeFormatFE edits a time format pattern (a BString such as "D-MMM-YY h:mm:ss a z").
 */
public class BTimeFormatFE
  extends BTextFieldFE
{
  @Override
  protected String toText(BObject value, Context cx) { return ((BString)value).getString(); }

  @Override
  protected BObject fromText(String s, Context cx) { return BString.make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeFormatFE.class);
}
