/*
 * Wraps BExprComponent under its own registered Type and adds no behaviour; being final, it cannot
 * be extended.
 */
package com.tridium.kitControl.util;

import javax.baja.bql.util.BExprComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBqlExprComponent
  extends BExprComponent
{


  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlExprComponent.class);
}
