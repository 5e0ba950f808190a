package com.tridium.rdb.jdbc;

import com.tridium.rdb.aes.AesSysKeyEncoder;

import java.sql.Connection;
import java.sql.SQLException;

import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.ddl.Constraint;

/**
 * Class intended to encapsulate the various differences between 
 * RDBMS implementations to improve portability.
 *
 */
public interface RdbmsDialect
  extends RdbmsContext
{
  public boolean supportsDropColumn();

  public boolean supportsRenameTable();

  public boolean supportsClusteredIndex();

  public void issueCheckpoint(Connection c) throws SQLException;

  public boolean supportsBatchInsert();

  public boolean supportsBatchUpdate();

  public boolean supportsBatchDelete();

  /**
   * Selects how a new row's key is obtained; getInsertionMode returns one of these three values.
   */
  public static final int
    INSERT_VIA_SEQUENCE        = 0,
    INSERT_VIA_IDENTITY        = 1,
    INSERT_VIA_IDENTITY_LOOKUP = 2;

  /**
   * Returns one of the INSERT_VIA_* constants, which decides whether the sequence or the identity
   * methods below are used.
   */
  public int getInsertionMode();
  public String  getIdentityCreation();
  public String  getIdentityLookup();
  /**
   * Derives the sequence name for a table, to be passed to getSequenceLookup when the mode is
   * INSERT_VIA_SEQUENCE.
   */
  public String  getSequenceName(String tableName);
  public String  getSequenceLookup(String seqName);

  /**
   * The column-altering clause; getAlterColumnSuffix is appended after it, and NOT NULL is only
   * added when getAlterColumnSupportsNotNull is true.
   */
  public String getAlterColumn();
  public String getAlterColumnSuffix();
  public boolean getAlterColumnSupportsNotNull();

  /** Get the name of the function used to find string length;
   *  typically DB-dependent.
   */
  public String getStringLengthFunctionName();

  /**
   * Identifier length limits; generated table, index, constraint and column names must fit within
   * these.
   */
  public int getMaxTableName();
  public int getMaxIndexName();
  public int getMaxConstraintName();
  public int getMaxColumnName();

  /** 
   * @return true if this dialect is able to support building tables with 
   *          column names with non-ASCII characters.
   */
  public boolean allowsUnicodeNames();

  /**
   * Get an expression for the column identifier.  This may be used in
   * the middle of some longer expression, such as within a
   * <code>where</code> clause.
   */
  public String getColumnIdentifier(String fromClause, String toTable, String col);

  /** 
   * Get an expression for the table identifier.  This may be used in
   * the middle of some longer expression, such as within a
   * <code>from</code> clause.
   */
  public String getTableIdentifier(String fromClause, String toTable);
  /**
   * The drop statement differs per database, so the table name is passed in case the index must be
   * qualified by its table.
   */
  public String getDropIndex(String cname, String tname);
  public String getDropConstraint(String ctype, Constraint constraint);

  public String getIntType();
  public String getLongType();
  public String getFloatType();
  public String getDoubleType();
  public String getBooleanType();
  public String getDateType();
  public String getTimestampType();

  public String getCharType();
  public String getVarCharType();
  public String getUuidType();

  public boolean supportsBooleanType();
  public boolean supportsMillisecondTimestamp();
  /**
   * When true, timestamps are stored as UTC rather than local time.
   */
  public boolean useUtcTimestamps();

  /**
   * Does this dialect support a <code>DATE</code> datatype.
   */
  public boolean supportsDateType();

  public String getBlobType();
  /**
   * When false, blobs must be written through setBlobValue instead of the default translator;
   * usesDefaultClobTranslator and setClobValue follow the same rule for clobs.
   */
  public boolean usesDefaultBlobTranslator();

  public void setBlobValue(RdbmsPreparedStatement ps, int pos, byte[] value);

  public String getClobType();

  public boolean usesDefaultClobTranslator();

  public void setClobValue(RdbmsPreparedStatement ps, int pos, String value);

  public AesSysKeyEncoder getSysEncoder();

// <editor-fold desc="FK ON DELETE">

  /**
   * Get a ON DELETE qualifier for the specified rule.
   */
  public String getOnDelete(int rule);

// </editor-fold>

// <editor-fold desc="SQL/JDBC Types">

  public int getJdbcTypeBlob();
  /**
   * These return the java.sql.Types code each logical type maps to, for use with setNull and
   * similar calls.
   */
  public int getJdbcTypeBoolean();
  public int getJdbcTypeChar();
  public int getJdbcTypeClob();
  public int getJdbcTypeDouble();
  public int getJdbcTypeFloat();
  public int getJdbcTypeInt();
  public int getJdbcTypeLong();
  public int getJdbcTypeTimestamp();
  public int getJdbcTypeUuid();
  public int getJdbcTypeVarchar();
  public int getJdbcTypeDate();

// </editor-fold>

// <editor-fold desc="JDBC Validation">

  /**
   * Get a query that may be used for validating a database connection.
   * This should be as simple/low overhead as possible and ideally
   * non-table-specific.
   */
  public String getValidationQuery();

// </editor-fold>

}
