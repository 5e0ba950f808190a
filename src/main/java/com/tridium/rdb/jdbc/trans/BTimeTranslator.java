/*
 * Fixed-width column translator for time values that reports a column width of 12 from
 * getColumnWidth, with all other behaviour inherited from BFixedWidthTranslator.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeTranslator is a fixed width column translator for time values.
 */
public class BTimeTranslator
  extends BFixedWidthTranslator
{
  public BTimeTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  public int getColumnWidth()
  {
    return 12;
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTimeTranslator.class);
}
