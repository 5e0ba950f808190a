package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbsTimeFE edits a BAbsTime as its text (the time's encoded form, such as
 * "2024-05-01T10:30:00.000-04:00").
 */
public class BAbsTimeFE
  extends BTextFieldFE
{
  public BAbsTimeFE() {}

  /** An editor with the time loaded. */
  public BAbsTimeFE(BAbsTime value) { loadValue(value); }

  @Override
  protected String toText(BObject value, Context cx) { return ((BAbsTime)value).encodeToString(); }

  @Override
  protected BObject fromText(String s, Context cx)
    throws Exception
  {
    return BAbsTime.DEFAULT.decodeFromString(s);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFE.class);
}
