package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDefaultSimpleFE edits any simple as its string encoding; it is
 * the editor of simples which have no editor of their own.
 */
public class BDefaultSimpleFE
  extends BTextFieldFE
{
  @Override
  protected String toText(BObject value, Context cx)
  {
    this.value = (BSimple)value;
    try { return this.value.encodeToString(); }
    catch (Exception e) { return value.toString(cx); }
  }

  @Override
  protected BObject fromText(String s, Context cx)
    throws Exception
  {
    return value.decodeFromString(s);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultSimpleFE.class);

  private BSimple value;
}
