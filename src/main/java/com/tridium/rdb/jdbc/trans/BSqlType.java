package com.tridium.rdb.jdbc.trans;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSqlType
  extends BFrozenEnum
{
  /**
   * Ordinal for the <code>sqlInt</code> enum.
   * @see #sqlInt
   */
  public static final int SQL_INT = 0;

  /**
   * Ordinal for the <code>sqlLong</code> enum.
   * @see #sqlLong
   */
  public static final int SQL_LONG = 1;

  /**
   * Ordinal for the <code>sqlFloat</code> enum.
   * @see #sqlFloat
   */
  public static final int SQL_FLOAT = 2;

  /**
   * Ordinal for the <code>sqlDouble</code> enum.
   * @see #sqlDouble
   */
  public static final int SQL_DOUBLE = 3;

  /**
   * Ordinal for the <code>sqlBoolean</code> enum.
   * @see #sqlBoolean
   */
  public static final int SQL_BOOLEAN = 4;

  /**
   * Ordinal for the <code>sqlTimestamp</code> enum.
   * @see #sqlTimestamp
   */
  public static final int SQL_TIMESTAMP = 5;

  /**
   * Ordinal for the <code>sqlChar</code> enum.
   * @see #sqlChar
   */
  public static final int SQL_CHAR = 6;

  /**
   * Ordinal for the <code>sqlVarchar</code> enum.
   * @see #sqlVarchar
   */
  public static final int SQL_VARCHAR = 7;

  /**
   * Ordinal for the <code>sqlNVarchar</code> enum.
   * @see #sqlNVarchar
   */
  public static final int SQL_NVARCHAR = 8;

  /**
   * Ordinal for the <code>sqlUuid</code> enum.
   * @see #sqlUuid
   */
  public static final int SQL_UUID = 9;

  /**
   * Ordinal for the <code>sqlBlob</code> enum.
   * @see #sqlBlob
   */
  public static final int SQL_BLOB = 10;

  /**
   * Ordinal for the <code>sqlDate</code> enum.
   * @see #sqlDate
   */
  public static final int SQL_DATE = 11;

  /**
   * Static constant for the <code>sqlInt</code> enum.
   * @see #SQL_INT
   */
  public static final BSqlType sqlInt = new BSqlType(SQL_INT);

  /**
   * Static constant for the <code>sqlLong</code> enum.
   * @see #SQL_LONG
   */
  public static final BSqlType sqlLong = new BSqlType(SQL_LONG);

  /**
   * Static constant for the <code>sqlFloat</code> enum.
   * @see #SQL_FLOAT
   */
  public static final BSqlType sqlFloat = new BSqlType(SQL_FLOAT);

  /**
   * Static constant for the <code>sqlDouble</code> enum.
   * @see #SQL_DOUBLE
   */
  public static final BSqlType sqlDouble = new BSqlType(SQL_DOUBLE);

  /**
   * Static constant for the <code>sqlBoolean</code> enum.
   * @see #SQL_BOOLEAN
   */
  public static final BSqlType sqlBoolean = new BSqlType(SQL_BOOLEAN);

  /**
   * Static constant for the <code>sqlTimestamp</code> enum.
   * @see #SQL_TIMESTAMP
   */
  public static final BSqlType sqlTimestamp = new BSqlType(SQL_TIMESTAMP);

  /**
   * Static constant for the <code>sqlChar</code> enum.
   * @see #SQL_CHAR
   */
  public static final BSqlType sqlChar = new BSqlType(SQL_CHAR);

  /**
   * Static constant for the <code>sqlVarchar</code> enum.
   * @see #SQL_VARCHAR
   */
  public static final BSqlType sqlVarchar = new BSqlType(SQL_VARCHAR);

  /**
   * Static constant for the <code>sqlNVarchar</code> enum.
   * @see #SQL_NVARCHAR
   */
  public static final BSqlType sqlNVarchar = new BSqlType(SQL_NVARCHAR);

  /**
   * Static constant for the <code>sqlUuid</code> enum.
   * @see #SQL_UUID
   */
  public static final BSqlType sqlUuid = new BSqlType(SQL_UUID);

  /**
   * Static constant for the <code>sqlBlob</code> enum.
   * @see #SQL_BLOB
   */
  public static final BSqlType sqlBlob = new BSqlType(SQL_BLOB);

  /**
   * Static constant for the <code>sqlDate</code> enum.
   * @see #SQL_DATE
   */
  public static final BSqlType sqlDate = new BSqlType(SQL_DATE);

  /**
   * Get the enum value for the given ordinal.
   */
  public static BSqlType make(int ordinal)
  {
    // The false argument makes the lookup of an unknown ordinal return no value instead of falling
    // back to a default.
    return (BSqlType)sqlInt.getRange().get(ordinal, false);
  }

  /**
   * Get the enum value for the given tag.
   */
  public static BSqlType make(String tag)
  {
    // Any enum constant gives access to the shared range, so sqlInt is used here only to reach it.
    return (BSqlType)sqlInt.getRange().get(tag);
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSqlType.class);

/**
 * Default value.
 */
  public static final BSqlType DEFAULT = sqlInt;

  /**
   * Private constructor.
   */
  private BSqlType(int ordinal)
  {
    super(ordinal);
  }
}
