package com.tridium.rdb.sql;

/**
 * The value returned and used internally by the parser when parsing
 *  an SQL statement.
 **/
public final class SqlParserVal
{
  public SqlParserVal() {
  }

  public SqlParserVal(final int ival) {
    this.ival = ival;
  }

  public SqlParserVal(final double dval) {
    this.dval = dval;
  }

  public SqlParserVal(final String sval) {
    this.sval = sval;
  }

  public SqlParserVal(final Object obj) {
    this.obj = obj;
  }

  /**
   * Only the field matching the constructor used is set; the others keep their Java defaults of 0,
   * 0.0 or null.
   */
  public int ival;
  public double dval;
  public String sval;
  public Object obj;
}
