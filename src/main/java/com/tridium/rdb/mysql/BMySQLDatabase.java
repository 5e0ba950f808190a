package com.tridium.rdb.mysql;

import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.rdb.aes.AesSysKeyEncoder;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.mysql.history.BMySQLHistoryDeviceExt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;

import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsTimestampStorage;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.ddl.Constraint;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMySQLDatabase
    extends BRdbms
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "timestampStorage"

  /**
   * Slot for the {@code timestampStorage} property.
   * @see #getTimestampStorage
   * @see #setTimestampStorage
   */
  public static final Property timestampStorage = newProperty(5, BRdbmsTimestampStorage.dialectDefault, null);

  /**
   * Get the {@code timestampStorage} property.
   * @see #setTimestampStorage
   */
  public BRdbmsTimestampStorage getTimestampStorage() { return (BRdbmsTimestampStorage)get(timestampStorage); }

  /**
   * Set the {@code timestampStorage} property.
   * @see #getTimestampStorage
   */
  public void setTimestampStorage(BRdbmsTimestampStorage v) { set(timestampStorage, v, null); }

  //endregion Property "timestampStorage"

  //region Property "databaseName"

  /**
   * Slot for the {@code databaseName} property.
   * @see #getDatabaseName
   * @see #setDatabaseName
   */
  public static final Property databaseName = newProperty(0, "", null);

  /**
   * Get the {@code databaseName} property.
   * @see #setDatabaseName
   */
  public String getDatabaseName() { return getString(databaseName); }

  /**
   * Set the {@code databaseName} property.
   * @see #getDatabaseName
   */
  public void setDatabaseName(String v) { setString(databaseName, v, null); }

  //endregion Property "databaseName"

  //region Property "port"

  /**
   * Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, 3306, null);

  /**
   * Get the {@code port} property.
   * @see #setPort
   */
  public int getPort() { return getInt(port); }

  /**
   * Set the {@code port} property.
   * @see #getPort
   */
  public void setPort(int v) { setInt(port, v, null); }

  //endregion Property "port"

  //region Property "histories"

  /**
   * Slot for the {@code histories} property.
   * @see #getHistories
   * @see #setHistories
   */
  public static final Property histories = newProperty(0, new BMySQLHistoryDeviceExt(), null);

  /**
   * Get the {@code histories} property.
   * @see #setHistories
   */
  public BMySQLHistoryDeviceExt getHistories() { return (BMySQLHistoryDeviceExt)get(histories); }

  /**
   * Set the {@code histories} property.
   * @see #getHistories
   */
  public void setHistories(BMySQLHistoryDeviceExt v) { set(histories, v, null); }

  //endregion Property "histories"

  //region Property "connectionPool"

  /**
   * Slot for the {@code connectionPool} property.
   * @see #getConnectionPool
   * @see #setConnectionPool
   */
  public static final Property connectionPool = newProperty(4, new BMySQLConnectionPool(), null);

  /**
   * Get the {@code connectionPool} property.
   * @see #setConnectionPool
   */
  public BMySQLConnectionPool getConnectionPool() { return (BMySQLConnectionPool)get(connectionPool); }

  /**
   * Set the {@code connectionPool} property.
   * @see #getConnectionPool
   */
  public void setConnectionPool(BMySQLConnectionPool v) { set(connectionPool, v, null); }

  //endregion Property "connectionPool"

  //region Property "extraConnectionProperties"

  /**
   * Slot for the {@code extraConnectionProperties} property.
   * Database specific connection properties can be entered here.
   * @see #getExtraConnectionProperties
   * @see #setExtraConnectionProperties
   */
  public static final Property extraConnectionProperties = newProperty(0, "", null);

  /**
   * Get the {@code extraConnectionProperties} property.
   * Database specific connection properties can be entered here.
   * @see #setExtraConnectionProperties
   */
  public String getExtraConnectionProperties() { return getString(extraConnectionProperties); }

  /**
   * Set the {@code extraConnectionProperties} property.
   * Database specific connection properties can be entered here.
   * @see #getExtraConnectionProperties
   */
  public void setExtraConnectionProperties(String v) { setString(extraConnectionProperties, v, null); }

  //endregion Property "extraConnectionProperties"

  //region Property "mySqlServerCert"

  /**
   * Slot for the {@code mySqlServerCert} property.
   * This alias is used to locate the certificate that is used to authenticate the server.
   * @see #getMySqlServerCert
   * @see #setMySqlServerCert
   */
  public static final Property mySqlServerCert = newProperty(0, "",
    BFacets.make(BFacets.make(BFacets.make(BFacets.make("fieldEditor", BString.make("workbench:UserTrustCertificateAliasFE")), BFacets.make("uxFieldEditor", BString.make("webEditors:CertificateAliasEditor"))), BFacets.make("storeId", BString.make("USER_TRUST_STORE"))), BFacets.make("purposeId", BString.make(""))));

  /**
   * Get the {@code mySqlServerCert} property.
   * This alias is used to locate the certificate that is used to authenticate the server.
   * @see #setMySqlServerCert
   */
  public String getMySqlServerCert() { return getString(mySqlServerCert); }

  /**
   * Set the {@code mySqlServerCert} property.
   * This alias is used to locate the certificate that is used to authenticate the server.
   * @see #getMySqlServerCert
   */
  public void setMySqlServerCert(String v) { setString(mySqlServerCert, v, null); }

  //endregion Property "mySqlServerCert"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMySQLDatabase.class);

  //endregion Type

  /**
   * Null Constructor
   */
  public BMySQLDatabase()
  {
  }

  /**
   * Initializes host address and port
   */
  public BMySQLDatabase(BOrd address, int port)
  {
    setHostAddress(address);
    setPort(port);
  }

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

  /**
   * Called after any slot changes
   */
  @Override
  public void changed(Property prop, Context cx)
  {
    // Only a change to the certificate alias rewrites the trust store, and only while running;
    // rdbmsStarted covers an alias set before start.
    if (prop.equals(mySqlServerCert) && isRunning())
    {
      updateMySqlTrustStore(cx);
    }
  }


  @Override
  public void rdbmsStarted()
  {
    //if certificate is configured, create file system storage locations and config
    if (!"".equals(getMySqlServerCert()))
    {
      updateMySqlTrustStore(null);
    }
  }


  URI getTrustCertificateKeyStoreURI()
  {
    return AccessController.doPrivileged((PrivilegedAction<URI>)
                                             () -> new File(RDB_MY_SQL_DIR, getTrustStoreName()).toURI());
  }

  SecretChars getTrustCertificateKeyStorePassword()
  {
    return TRUST_STORE_PASSWORD;
  }

  /**
   * @return the key store type used for the certificate trust keystore.
   */
  String getTrustCertificateKeyStoreType()
  {
    return SecurityInitializer.getInstance().getCryptoProvider().getDefaultKeyStoreType();
  }

  /**
   * Synchronized because the changed() and rdbmsStarted() paths could otherwise read, edit and
   * write the shared trust store file at the same time.
   */
  private synchronized void updateMySqlTrustStore(Context cx)
  {
    try
    {
      //ensure that our data directory exists before we try to access it
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        if (!RDB_MY_SQL_DIR.exists()) RDB_MY_SQL_DIR.mkdirs();
        return null;
      });

      KeyStore ks = KeyStore.getInstance(getTrustCertificateKeyStoreType());

      File trustStoreFile = new File(RDB_MY_SQL_DIR, getTrustStoreName());
      //load existing keystore if present
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        // A null stream makes KeyStore.load start an empty store, so the first run needs no
        // existing file.
        try (InputStream is = trustStoreFile.exists() ? new FileInputStream(trustStoreFile) : null)
        {
          ks.load(is, TRUST_STORE_PASSWORD.get());
        }
        // The file is marked for deletion when the JVM exits, so it is rebuilt from the user trust
        // store after every restart.
        trustStoreFile.deleteOnExit();
        return null;
      });

      X509Certificate cert = null;
      if (!"".equals(getMySqlServerCert()))
      {
        //look up the certificate; throws CertificateException if not found
        cert = CertManagerFactory.getInstance()
          .getUserTrustStore().getCertificate(getMySqlServerCert());
        if (cert == null) throw new CertificateException(
          getLexicon().getText("rdbMysql.error.invalidCertificate",
                               new Object[]{getMySqlServerCert(), getDisplayName(cx)}));
      }

      // The entry is keyed by this component's handle ord, so several database components can
      // share one trust store file without replacing each other's certificates. Clearing the alias
      // removes only this component's entry.
      if (cert != null) ks.setCertificateEntry(getHandleOrd().toString(), cert);
      else if (ks.containsAlias(getHandleOrd().toString())) ks.deleteEntry(getHandleOrd().toString());

      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        //store in trust store file
        try (FileOutputStream fos = new FileOutputStream(trustStoreFile))
        {
          ks.store(fos, TRUST_STORE_PASSWORD.get());
        }
        return null;
      });

      // Clears only a non-fatal fault; a fatal fault from elsewhere is left in place.
      if (!isFatalFault())
      {
        setStatus(BStatus.makeFault(getStatus(), false));
        setFaultCause("");
        updateStatus();
      }
    }
    catch (Exception e)
    {
      // Any failure, including an unknown alias, puts the database in fault, and getConnection
      // then returns null until the certificate is fixed.
      setStatus(BStatus.makeFault(getStatus(), true));
      String faultText = getLexicon().getText("rdbMySql.error.selfSignedConfigError",
                                              new Object[]{e.getLocalizedMessage()});
      setFaultCause(faultText);
      getLogger().log(Level.SEVERE, faultText, e);
    }
  }

  private String getTrustStoreName()
  {
    // The extension follows the crypto provider's key store type, so a change of provider gives a
    // different file name.
    return TRUST_STORE_NAME + '.' + getTrustCertificateKeyStoreType();
  }

  /**
   * {@inheritDoc}
   */
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "rdbMySQL");
  }


  ///////////////////////////////////////////////////////////////////////////////////////
  //   Database Connection
  ///////////////////////////////////////////////////////////////////////////////////////

  @Override
  public Connection getConnection(String userName, BPassword password) throws SQLException
  {
    if (!isRunning()) throw new BajaRuntimeException("Database not running");
    BStatus status = getStatus();
    // A faulted database returns null rather than throwing, so callers must check for null.
    if (status.isFault()) return null;
    return getConnectionPool().getConnection(userName,
                                             AccessController.doPrivileged((PrivilegedAction<String>)password::getValue));
  }


  ///////////////////////////////////////////////////////////////////////////////////////
  //   RdbmsContext
  ///////////////////////////////////////////////////////////////////////////////////////


  @Override
  public RdbmsContext getRdbmsContext()
  {
    return DIALECT;
  }

  /**
   * MySQL SQL dialect. Operations that throw UnsupportedOperationException are ones the shared RDB
   * layer must not call for MySQL.
   */
  private final RdbmsDialect DIALECT = new RdbmsDialect()
  {

    ///////////////////////////////////////////////////////////////////////////////////////
    //   General
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getValidationQuery()
    {
      return "select 1;";
    }

    @Override
    public void issueCheckpoint(Connection conn)
        throws SQLException
    {
      // No checkpoints in mySQL

    }

    @Override
    public boolean supportsBatchInsert()
    {
      return true;
    }

    @Override
    public boolean supportsBatchUpdate()
    {
      return true;
    }

    @Override
    public boolean supportsBatchDelete()
    {
      return true;
    }

    @Override
    public int getInsertionMode()
    {
      return 1;
    }

    @Override
    public String getIdentityCreation()
    {
      return "AUTO_INCREMENT";
    }

    @Override
    public String getIdentityLookup()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getSequenceName(String tableName)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getSequenceLookup(String tableName)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getAlterColumn()
    {
      return "MODIFY";
    }

    @Override
    public String getAlterColumnSuffix()
    {
      return null;
    }

    @Override
    public boolean getAlterColumnSupportsNotNull()
    {
      return true;
    }

    @Override
    public String getStringLengthFunctionName()
    {
      return "CHAR_LENGTH";
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    //   Identifiers
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getMaxTableName()
    {
      // MySQL limits identifiers to 64 characters; the same limit is used for tables, indexes,
      // constraints and columns.
      return 64;
    }

    @Override
    public int getMaxIndexName()
    {
      return 64;
    }

    @Override
    public int getMaxConstraintName()
    {
      return 64;
    }

    @Override
    public int getMaxColumnName()
    {
      return 64;
    }

    @Override
    public boolean allowsUnicodeNames()
    {
      return true;
    }

    @Override
    public String getColumnIdentifier(final String schemaName, final String tableName, final String columnName)
    {
      if (schemaName != null && schemaName.length() > 0)
      {
        // Only the column name is backquoted. Schema and table names are inserted as given, so
        // they must already be valid unquoted identifiers.
        return schemaName + '.' + tableName + ".`" + columnName + '`';
      }
      return tableName + ".`" + columnName + '`';
    }

    @Override
    public String getTableIdentifier(final String schemaName, final String tableName)
    {
      if (schemaName != null && schemaName.length() > 0)
      {
        return schemaName + '.' + tableName;
      }
      return tableName;
    }

    @Override
    public String getDropIndex(final String tableName, final String indexName)
    {
      return "ALTER TABLE " + tableName + " DROP INDEX " + indexName;
    }

    @Override
    public String getDropConstraint(final String tableName, final Constraint constraint)
    {
      String keyword = "CONSTRAINT";

      // constraint type 1 is a primary key, 2 a foreign key
      if (constraint.getConstraintType() == 1)
      {
        keyword = "PRIMARY KEY";
      }
      else if ( constraint.getConstraintType() == 2)
      {
        keyword = "FOREIGN KEY";
      }

      // This produces a doubled space, for example "ALTER TABLE t DROP  FOREIGN KEY fk", which
      // MySQL accepts. A primary key is dropped without a name.
      return "ALTER TABLE " + tableName + " DROP " +
             " " + keyword +  //primary, constraint, etc...
             (constraint.getConstraintType() == 1 ? "" : " " + constraint.getName());
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    //   Vendor Specific Data Types
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getIntType()
    {
      return "INTEGER";
    }

    @Override
    public String getLongType()
    {
      return "BIGINT";
    }

    @Override
    public String getFloatType()
    {
      return "FLOAT";
    }

    @Override
    public String getDoubleType()
    {
      return "DOUBLE";
    }

    @Override
    public String getCharType()
    {
      return getUseUnicodeEncodingScheme() ? "NCHAR" : "CHAR";
    }

    @Override
    public String getVarCharType()
    {
      return getUseUnicodeEncodingScheme() ? "NVARCHAR" : "VARCHAR";
    }

    @Override
    public String getUuidType()
    {
      return "BINARY(16)";
    }

    @Override
    public String getDateType()
    {
      return "DATE";
    }

    @Override
    public String getBooleanType()
    {
      // Booleans are stored as TINYINT, which matches getJdbcTypeBoolean.
      return "TINYINT";
    }

    @Override
    public String getTimestampType()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsBooleanType()
    {
      return true;
    }

    @Override
    public boolean supportsDateType()
    {
      return true;
    }

    @Override
    public boolean supportsMillisecondTimestamp()
    {
      return false;
    }

    @Override
    public boolean useUtcTimestamps()
    {
      return false;
    }

    @Override
    public String getBlobType()
    {
      return "MEDIUMBLOB";
    }

    @Override
    public boolean usesDefaultBlobTranslator()
    {
      return true;
    }

    @Override
    public void setBlobValue(RdbmsPreparedStatement prep, int index, byte[] bytes)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getClobType()
    {
      if(!getUseUnicodeEncodingScheme())
      {
        return "TEXT";
      }
      // With Unicode on, text columns are created as utf8, to match the useUnicode and
      // characterEncoding settings added to the connection URL.
      return "TEXT CHARACTER SET utf8 COLLATE utf8_unicode_ci";
    }

    @Override
    public boolean usesDefaultClobTranslator()
    {
      return true;
    }
    @Override
    public void setClobValue(RdbmsPreparedStatement prep, int index, String str)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public AesSysKeyEncoder getSysEncoder()
    {
      return getEncoder();
    }

    @Override
    public String getOnDelete(int onDelete)
    {
      switch(onDelete)
      {
        case 0:
          return "NO ACTION";
        case 1:
          return "CASCADE";
      }
      // Only 0 (NO ACTION) and 1 (CASCADE) are mapped; any other code throws
      // IllegalStateException.
      throw new IllegalStateException();
    }

    @Override
    public boolean supportsDropColumn() { return true; }

    @Override
    public boolean supportsRenameTable() { return false; }

    @Override
    public boolean supportsClusteredIndex() { return false; }

    @Override
    public int getJdbcTypeBlob()
    {
      return Types.LONGVARBINARY;
    }

    @Override
    public int getJdbcTypeBoolean()
    {
      return Types.TINYINT;
    }

    @Override
    public int getJdbcTypeChar()
    {
      return Types.CHAR;
    }

    @Override
    public int getJdbcTypeClob()
    {
      return Types.LONGVARCHAR;
    }

    @Override
    public int getJdbcTypeDouble()
    {
      return Types.DOUBLE;
    }

    @Override
    public int getJdbcTypeFloat()
    {
      return Types.REAL;
    }

    @Override
    public int getJdbcTypeInt()
    {
      return Types.INTEGER;
    }

    @Override
    public int getJdbcTypeLong()
    {
      return Types.BIGINT;
    }

    // Timestamps are stored as BIGINT numbers rather than as a SQL timestamp type, which is why
    // getTimestampType is unsupported.
    @Override
    public int getJdbcTypeTimestamp()
    {
      return Types.BIGINT;
    }

    @Override
    public int getJdbcTypeUuid()
    {
      return Types.BINARY;
    }

    @Override
    public int getJdbcTypeVarchar()
    {
      return Types.VARCHAR;
    }

    @Override
    public int getJdbcTypeDate()
    {
      return Types.DATE;
    }
  };

  private static String TRUST_STORE_NAME = "rdbMySql";
  /**
   * The trust store lives under the protected station home, away from the regular station files.
   */
  private static File RDB_MY_SQL_DIR = new File(Sys.getProtectedStationHome(), "rdbMySql");
  /**
   * The trust store uses the default password; the file holds only public certificates.
   */
  private static SecretChars TRUST_STORE_PASSWORD = BPassword.DEFAULT.getSecretChars();
}
