/*
 * Represents one SQL Server database in the station. It holds the connection settings, a history
 * extension and a hidden connection pool, and supplies an SQL dialect that describes SQL Server
 * types, identifiers and limits. getConnection refuses while the component is in fault and
 * otherwise delegates to the pool, which reads host, port, instance, connector and trust store
 * settings back from this object. When the component starts, or when the selected certificate
 * changes while it runs, updateTrustStore writes a trust store file holding that certificate and
 * caches its host name; the pool uses both for encrypted mssql URLs. Failures there put the
 * component in fault with a cause text.
 */
package com.tridium.rdb.sqlserver;

import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.rdb.aes.AesSysKeyEncoder;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.sqlserver.history.BSqlServerHistoryDeviceExt;

import java.io.File;
import java.io.FileOutputStream;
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
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * The SQL Server JDBC database.
 *
 */
public class BSqlServerDatabase
  extends BRdbms
{

  // ////////////////////////////////////////////////////////////////
  // Property
  // ////////////////////////////////////////////////////////////////
  // region Property

  public static final Property timestampStorage = newProperty(268435456, BRdbmsTimestampStorage.dialectDefault, null);

  public BRdbmsTimestampStorage getTimestampStorage()
  {
    return (BRdbmsTimestampStorage) get(timestampStorage);
  }

  public void setTimestampStorage(BRdbmsTimestampStorage v)
  {
    set(timestampStorage, v, null);
  }

  /**
   * The instance of the SQL server installation.
   */
  public static final Property instanceName = newProperty(0, "", null);

  /**
   * Empty means no instance part is added to the URL. For jtds a non-empty value follows the host
   * after a slash; for mssql it is passed as databaseName.
   */
  public java.lang.String getInstanceName()
  {
    return getString(instanceName);
  }

  /**
   * Set the 'instanceName' property.
   * The instance of the SQL server installation.
   *
   * @see #instanceName
   */
  public void setInstanceName(java.lang.String v)
  {
    setString(instanceName, v, null);
  }

  /**
   * The port for the SQL Server database service. Default = 1433.
   * 0 leaves the port out of the connection URL.
   */
  public static final Property port = newProperty(0, 1433, null);

  public int getPort()
  {
    return getInt(port);
  }

  /**
   * Set the 'port' property.
   * The port for the SQL Server database service. Default = 1433.
   * 0 will default to the SQL Server default port.
   *
   * @see #port
   */
  public void setPort(int v)
  {
    setInt(port, v, null);
  }

  /**
   * Child history device extension for this database.
   */
  public static final Property histories = newProperty(0, new BSqlServerHistoryDeviceExt(), null);

  public BSqlServerHistoryDeviceExt getHistories()
  {
    return (BSqlServerHistoryDeviceExt) get(histories);
  }

  public void setHistories(BSqlServerHistoryDeviceExt v)
  {
    set(histories, v, null);
  }

  /**
   * Hidden child. The pool casts its parent to this class, so it must stay a direct child of a
   * BSqlServerDatabase.
   */
  public static final Property connectionPool = newProperty(Flags.HIDDEN, new BConnectionPool(), null);

  public BConnectionPool getConnectionPool()
  {
    return (BConnectionPool) get(connectionPool);
  }

  public void setConnectionPool(BConnectionPool v)
  {
    set(connectionPool, v, null);
  }

  /**
   * Appended verbatim to the JDBC URL after a semicolon; an empty value adds nothing.
   */
  public static final Property extraConnectionProperties = newProperty(0, "", null);

  public java.lang.String getExtraConnectionProperties()
  {
    return getString(extraConnectionProperties);
  }

  public void setExtraConnectionProperties(java.lang.String v)
  {
    setString(extraConnectionProperties, v, null);
  }

  /**
   * The version's ordinal decides whether the dialect supports the DATE type.
   */
  public static final Property version = newProperty(268435456, BSqlServerVersion.sqlServer2008, null);

  public BSqlServerVersion getVersion()
  {
    return (BSqlServerVersion) get(version);
  }

  public void setVersion(BSqlServerVersion v)
  {
    set(version, v, null);
  }

  /**
   * The database connector to use for this database.
   * Default = "jTDS".
   */
  public static final Property connector = newProperty(0, BSqlServerConnector.jtds, null);

  /**
   * Get the 'connector' property.
   * @return the database connector to use for this database.
   * Default = "jTDS".
   *
   * @see #connector
   */
  
  public BSqlServerConnector getConnector()
  {
    // If this returns null, the pool writes the default connector back before building the URL.
    return (BSqlServerConnector) get(connector);
  }

  /**
   * Set the 'connector' property.
   * @see #connector
   */
  public void setConnector(BSqlServerConnector v)
  {
    set(connector, v, null);
  }

  /**
   * Get the 'sqlServerCert' property.
   * Optional trust certificate to be used for connecting to the MS SQL Server.
   * Default = "".
   * 
   * @see #sqlServerCert
   */
  public String getSqlServerCert()
  {
    // Alias of a certificate in the user trust store. An empty string means none: the mssql URL
    // then trusts the server certificate, and the trust store is written with no entry.
    return getString(sqlServerCert);
  }
  
  /**
   * Set the 'sqlServerCert' property.
   * @see #sqlServerCert
   */
  public void setSqlServerCert(String trustCertificate)
  {
    setString(sqlServerCert, trustCertificate, null);
  }

  /**
   * Store the certificate used by MS SQL Server.
   */
  public static final Property sqlServerCert = newProperty(Flags.HIDDEN, "",
    BFacets.make(BFacets.make(BFacets.make(BFacets.make("fieldEditor", BString.make("workbench:UserTrustCertificateAliasFE")),
      BFacets.make("uxFieldEditor", BString.make("webEditors:CertificateAliasEditor"))), BFacets.make("storeId", BString.make("USER_TRUST_STORE"))), BFacets.make("purposeId", BString.make(""))));

  // endregion Property

  // ////////////////////////////////////////////////////////////////
  // Type
  // ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BSqlServerDatabase.class);

  // ////////////////////////////////////////////////////////////////
  // Fields
  // ////////////////////////////////////////////////////////////////

  private final RdbmsDialect DIALECT = new RdbmsDialect()
  {
    // Dialect-level connection check; the pool sets its own validation query only for jtds.
    public String getValidationQuery() { return "select 1;"; }

    // RdbmsDialect
    public void issueCheckpoint(Connection c) 
      throws SQLException { }

    // Inserts are not batched, while updates and deletes are.
    public boolean supportsBatchInsert() { return false; }
    public boolean supportsBatchUpdate() { return true; }
    public boolean supportsBatchDelete() { return true; }

    public int getInsertionMode() { return 1; }

    public String getIdentityCreation() { return "IDENTITY"; }
    public String getIdentityLookup()
    {
      // Identity columns use IDENTITY, and the identity and sequence lookups are not supported and
      // throw.
      throw new UnsupportedOperationException();
    }
    
    public String getSequenceName(String table)
    {
      throw new UnsupportedOperationException();
    }

    public String getSequenceLookup(String seqName)
    {
      throw new UnsupportedOperationException();
    }

    public String getAlterColumn() { return "ALTER COLUMN"; }
    public String getAlterColumnSuffix() { return null; }

    public boolean getAlterColumnSupportsNotNull() { return true; }

    public String getStringLengthFunctionName() { return "LEN"; }
    
    // SQL Server limits identifiers to 128 characters.
    public int getMaxTableName() { return 128; }
    public int getMaxIndexName() { return 128; }
    public int getMaxConstraintName() { return 128; }
    public int getMaxColumnName() { return 128; }
    public boolean allowsUnicodeNames() {return true;}

    // Schema dbo, table t and column c give dbo.t."c"; a null or empty schema gives t."c". Only
    // the column name is quoted.
    public String getColumnIdentifier(String schema, String table, String column)
    {
      if (schema != null && schema.length() > 0)
        return schema + "." + table + ".\"" + column + "\"";
      else
        return table + ".\"" + column + "\"";
    }
    
    public String getTableIdentifier(String schema, String table)
    {
      if (schema != null && schema.length() > 0)
        return schema + "." + table;
      else
        return table;
    }
    
    public String getDropIndex(String table, String index)
    {
      // Uses the table.index form of DROP INDEX.
      return "DROP INDEX " + table + "." + index;
    }

    public String getDropConstraint(String table, Constraint c)
    {
      return "ALTER TABLE " + table + " DROP CONSTRAINT " + c.getName();
    }

    public String getIntType() { return "INTEGER"; }
    public String getLongType() { return "BIGINT"; }
    public String getFloatType() { return "REAL"; }
    public String getDoubleType() { return "DOUBLE PRECISION"; }
    // Character types switch to the N-prefixed Unicode forms when the inherited
    // useUnicodeEncodingScheme property is set; the CLOB type follows the same rule.
    public String getCharType() { return BSqlServerDatabase.this.getUseUnicodeEncodingScheme() ? "NCHAR" : "CHAR"; }
    public String getVarCharType() { return BSqlServerDatabase.this.getUseUnicodeEncodingScheme() ? "NVARCHAR" : "VARCHAR"; }
    public String getUuidType() { return "UNIQUEIDENTIFIER"; }
    public String getDateType() { return "DATE"; }
    public String getBooleanType() { return "BIT"; }
    public String getTimestampType() { return "DATETIME"; }

    public boolean supportsBooleanType() { return true; }
    public boolean supportsMillisecondTimestamp() { return false; }
    // True only when timestamp storage is utcTimestamp; any other value, including the
    // dialectDefault default, gives false.
    public boolean useUtcTimestamps() { return BSqlServerDatabase.this.getTimestampStorage().equals(BRdbmsTimestampStorage.utcTimestamp); }
    // True only for version ordinals of 2 or higher; otherwise getJdbcTypeDate reports TIMESTAMP.
    public boolean supportsDateType() { return BSqlServerDatabase.this.getVersion().getOrdinal() >= 2; }

    public String getBlobType() { return "IMAGE"; }
    public boolean usesDefaultBlobTranslator() { return true; }
    // Blob and clob values go through the default translators, and these direct setters throw.
    public void setBlobValue(RdbmsPreparedStatement stmt, int col, byte[] data)
    {
      throw new UnsupportedOperationException();
    }

    public String getClobType() { return BSqlServerDatabase.this.getUseUnicodeEncodingScheme() ? "NTEXT" : "TEXT"; }
    public boolean usesDefaultClobTranslator() { return true; }
    public void setClobValue(RdbmsPreparedStatement stmt, int col, String data)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public AesSysKeyEncoder getSysEncoder()
    {
      // Gives the dialect's users the database's own AES encoder.
      return BSqlServerDatabase.this.getEncoder();
    }
    
    public String getOnDelete(int onDeleteCode)
    {
      // Code 0 maps to NO ACTION and 1 to CASCADE; any other code throws IllegalStateException.
      switch (onDeleteCode)
      {
        case 0:
          return "NO ACTION";
        case 1:
          return "CASCADE";
        default:
          throw new IllegalStateException();
      }
    }
    
    public boolean supportsDropColumn() { return true; }
    public boolean supportsRenameTable() { return false; }
    public boolean supportsClusteredIndex() {return true; }
    
    public int getJdbcTypeBlob() { return Types.BLOB; }
    public int getJdbcTypeBoolean() { return Types.BIT; }
    public int getJdbcTypeChar() { return Types.CHAR; }
    public int getJdbcTypeClob() {return Types.CLOB; }
    public int getJdbcTypeDouble() { return Types.DOUBLE; }
    public int getJdbcTypeFloat() { return Types.REAL; }
    public int getJdbcTypeInt() { return Types.INTEGER; }
    public int getJdbcTypeLong() { return Types.BIGINT; }
    public int getJdbcTypeTimestamp() { return Types.BIGINT; }
    public int getJdbcTypeUuid() { return Types.CHAR; }
    public int getJdbcTypeVarchar() { return Types.VARCHAR; }
    public int getJdbcTypeDate() { return supportsDateType() ? Types.DATE : Types.TIMESTAMP; }
  };

  // ////////////////////////////////////////////////////////////////
  // Object
  // ////////////////////////////////////////////////////////////////

  public BSqlServerDatabase()
  {
  }

  public BSqlServerDatabase(BOrd addr, int port)
  {
    // Sets host address and port; all other properties keep their defaults.
    setHostAddress(addr);
    setPort(port);
  }

  // ////////////////////////////////////////////////////////////////
  // BComponent
  // ////////////////////////////////////////////////////////////////

  @Override
  public final Feature getLicenseFeature()
  {
    // Use of this database type depends on the rdbSqlServer license feature.
    return Sys.getLicenseManager().getFeature("tridium", "rdbSqlServer");
  }

  public Connection getConnection(String username, BPassword password)
    throws SQLException
  {
    // Returns null instead of throwing while the component is in any fault, so callers must check
    // for null.
    if (getStatus().isFault()) return null;
    // The password text is read inside a privileged block and passed to the pool, which compares
    // it with the current data source's password to decide whether to rebuild.
    return getConnectionPool().getConnection(username, AccessController.doPrivileged((PrivilegedAction<String>)password::getValue));
  }

  @Override
  public void changed(Property p, Context cx)
  {
    // The trust store is rewritten here only for certificate changes while running; at start
    // rdbmsStarted does it.
    if (p.equals(sqlServerCert) && isRunning())
    {
      updateTrustStore(cx);
    }

    // The certificate is only used by the mssql connector
    if (getConnector().equals(BSqlServerConnector.jtds))
    {
      // Runs on every property change, not only connector changes, so the certificate field's
      // visibility follows the current connector: hidden for jtds, shown otherwise.
      int flags = getFlags(sqlServerCert);
      flags |= Flags.HIDDEN;
      setFlags(sqlServerCert, flags);
    }
    else
    {
      int flags = getFlags(sqlServerCert);
      flags &= ~Flags.HIDDEN;
      setFlags(sqlServerCert, flags);
    }
  }

  @Override
  public void rdbmsStarted()
  {
    // Writes the trust store at start so the file exists before the pool builds an encrypted mssql
    // URL that names it.
    updateTrustStore(null);
  }

  /**
   * Keeps the trust store file in sync with the selected certificate from the user trust store.
   * 
   * @param cx an Javax Context object
   */
  private void updateTrustStore(Context cx)
  {
    try
    {
      // Creates the station's rdbSqlServer directory if it is not there yet.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        if (!RDB_SQL_SERVER_DIR.exists()) 
        {
          RDB_SQL_SERVER_DIR.mkdirs();
        }
        return null;
      });

      // A fresh store of the crypto provider's default type is built on each call and loaded empty
      // below, so the written file holds at most this database's one certificate.
      KeyStore ks = KeyStore.getInstance(getTrustStoreType());
      File trustStoreFile = new File(RDB_SQL_SERVER_DIR, getTrustStoreName());

      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        ks.load(null, TRUST_STORE_PASSWORD.get());
        // The file is marked for removal when the JVM exits; each start of the component writes it
        // again.
        trustStoreFile.deleteOnExit();
        return null;
      });

      X509Certificate cert = null;
      // An empty alias means no certificate: the store is written with no entry, and the cached
      // host name keeps its last value.
      if (!"".equals(getSqlServerCert()))
      {
        // After this lookup, the subject's first comma-separated part with its first three
        // characters removed is cached as the host name; for CN=dbhost,O=Org that gives dbhost.
        cert = CertManagerFactory.getInstance().getUserTrustStore().getCertificate(getSqlServerCert());

        if(cert == null)
        {
          // An alias missing from the user trust store reaches the catch block below and becomes a
          // fault.
          throw new CertificateException(getLexicon().getText("rdbSqlServer.error.invalidCertificate", new Object[] { getSqlServerCert(), getDisplayName(cx) }));
        }
        
        // Cache certificate hostname for use by the connection pool
        certificateHostName = cert.getSubjectX500Principal().getName().split(",")[0].substring(3);
      
      }

      if (cert != null)
      {
        // The entry's alias is this component's handle ord.
        ks.setCertificateEntry(getHandleOrd().toString(), cert);
      }
      else
      {
        if (ks.containsAlias(getHandleOrd().toString()))
        {
          ks.deleteEntry(getHandleOrd().toString());
        }
      }

      // Overwrites the file named by getTrustStoreName, using the fixed password that the pool
      // also places in the mssql URL.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        try (FileOutputStream fos = new FileOutputStream(trustStoreFile)) {
          ks.store(fos, TRUST_STORE_PASSWORD.get());
        }
        return null;
      });

      // Clear fault if no fatal fault present
      if (!isFatalFault())
      {
        // Clears only the fault flag, then calls updateStatus so the inherited status logic can
        // re-evaluate.
        setStatus(BStatus.makeFault(getStatus(), false));
        setFaultCause("");
        updateStatus();
      }
    }
    catch (Exception e)
    {
      // Any failure, such as a missing certificate or an I/O error, leaves the component in fault,
      // so getConnection returns null until a later successful update clears it.
      setStatus(BStatus.makeFault(getStatus(), true)); // Flag fault
      String faultText = getLexicon().getText("rdbSqlServer.error.selfSignedConfigError", new Object[] { e.getLocalizedMessage() });
      setFaultCause(faultText);

      // The stack trace is attached only when FINE logging is enabled; the message is logged at
      // SEVERE either way.
      if (getLogger().isLoggable(Level.FINE))
      {
        getLogger().log(Level.SEVERE, faultText, e);
      }
      else
      {
        getLogger().log(Level.SEVERE, faultText);
      }
    }
  }

  /**
   * The anonymous dialect above serves as this database's RdbmsContext.
   */
  public RdbmsContext getRdbmsContext() { return DIALECT; }

  SecretChars getTrustStorePassword()
  {
    return TRUST_STORE_PASSWORD;
  }

  String getTrustStoreName()
  {
    // Joins the per-instance random name and the key store type, for example uuid.JKS when the
    // provider's default type is JKS.
    return trustStoreName + "." + getTrustStoreType();
  }

  String getTrustStorePath()
  {
    return new File(RDB_SQL_SERVER_DIR, getTrustStoreName()).getPath();
  }

  String getCertificateHostName()
  {
    return certificateHostName;
  }

  String getTrustStoreType()
  {
    // Queried on each call, so the key store and the file name both follow the provider's current
    // default type.
    return SecurityInitializer.getInstance().getCryptoProvider().getDefaultKeyStoreType();
  }

  /**
   * Empty until a certificate is loaded; the pool wraps it in braces for hostNameInCertificate.
   */
  private String certificateHostName = "";
  /**
   * A new random name for each component instance, so each database writes its own file and the
   * name changes whenever the object is created again.
   */
  private String trustStoreName = BUuid.make().toString();
  private static final File RDB_SQL_SERVER_DIR = new File(Sys.getStationHome(), "rdbSqlServer");
  /**
   * One fixed password shared by all instances, used both to write the store and in the mssql URL.
   */
  private static final SecretChars TRUST_STORE_PASSWORD = BPassword.DEFAULT.getSecretChars();
}
