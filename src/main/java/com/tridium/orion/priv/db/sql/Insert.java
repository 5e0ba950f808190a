/*
 * Inserts an Orion object as one row in its table and puts the database-assigned identity value
 * back into the object. insert() runs the lifecycle: it refuses read-only connections, lets
 * beforeInsert veto, writes the row, clears the modified flags, fires the object, audits if
 * required and calls afterInsert. The dialect's insertion mode decides how the key is obtained:
 * from a sequence before the insert, from the statement's generated keys, or from a lookup query
 * run afterwards. buildInsertSql and loadInsertStatement must be given the same table and
 * includeIdentity flag, so that the bound values line up with the "?" placeholders.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.priv.audit.BOrionAuditWorker;
import com.tridium.orion.priv.db.ColumnDefinition;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.util.BUuid;

public class Insert extends SessionHelper
{
  public Insert(DbOrionSession session)
  {
    super(session);
  }

/////////////////////////////////////////////////////////////////
// BOrion Insert Logic
/////////////////////////////////////////////////////////////////

  public void insert(BIOrionObject obj)
  {
    try
    {
      if (conn.isReadOnly()) throw new OrionException("This is a readonly database context.");
      
      // The database is attached before beforeInsert runs, so the hook can already reach it.
      obj.setOrionDatabase(db);

      // A false result from beforeInsert vetoes the insert: nothing is written, no event is fired,
      // no audit is made and afterInsert is not called.
      if (obj.beforeInsert(session))
      {
        doInsert(obj);
           
        // The modified flags are cleared only after the row is written, including any identity or
        // UUID key filled in during the write, so the stored state counts as unmodified.
        obj.clearAllModified();
        ((BObject)obj).fw(702, null, null, null, null);
        
        // An audit record needs a user, so an auditable object inserted by a session with no user
        // is not audited.
        if (obj.isAuditable() && session.getUser() != null)
          BOrionAuditWorker.auditCreated(obj, session);
        
        obj.afterInsert(session);
      }
      else if (log.isLoggable(Level.FINE)) log.log(Level.FINE, "VETOED INSERT: " + obj);
    }
    catch(SQLException e)
    {
      // A failed write reaches the caller as an OrionException, and the later lifecycle steps do
      // not run.
      throw new OrionException(e);
    }
  }
//////////////////////////////////////////////////////////////////////////////////////////////
  
  private void doInsert(BIOrionObject obj)
    throws SQLException    
  {
    // 0 = sequence, 1 = identity, 2 = identity lookup
    switch(dialect.getInsertionMode())
    {    
      case 0:
        createViaSequence(obj);
        break;
        
      case 1:
        createViaIdentity(obj);
        break;
        
      case 2:
        createViaIdentityLookup(obj);
        break;
        
      default:
        // Any insertion mode other than the three handled here is treated as a broken dialect, not
        // as a database error.
        throw new IllegalStateException();                
    }
  } 
//////////////////////////////////////////////////////////////////////////////////////////////
  
  private void createViaIdentity(BIOrionObject obj)
    throws SQLException
  {                                
    TableDefinition tableDef = TableDefinition.get(db, obj.getOrionType());
    ColumnDefinition identCol = tableDef.getIdentityColumn();

    // The identity column is left out of the SQL because the database assigns it. The last
    // argument differs depending on whether the table has an identity column, which controls
    // whether generated keys are requested.
    RdbmsPreparedStatement prep = session.makeAutoKeyStatement(
      db,
      conn, 
      buildInsertSql(tableDef, false), 
      identCol == null ? 2 : 1);
    
    loadInsertStatement(prep, tableDef, false, obj);
    
    prep.executeUpdate();
      
    // The single object is wrapped in an array because the key reader is shared with callers that
    // insert several rows.
    retrieveIdentityKeys(prep, identCol, new BIOrionObject[] { obj });      
  }
 ////////////////////////////////////////////////////////////////////////////////////////////// 
  
  private void createViaIdentityLookup(BIOrionObject obj)
    throws SQLException
  {                                
    TableDefinition tableDef = TableDefinition.get(db, obj.getOrionType());
    ColumnDefinition identCol = tableDef.getIdentityColumn();

    // A plain statement is enough here because the new key is read back afterwards by a separate
    // query on the same connection.
    RdbmsPreparedStatement prep = session.makeStatement(
      db,
      conn, 
      buildInsertSql(tableDef, false));

    loadInsertStatement(prep, tableDef, false, obj);
         
    prep.executeUpdate();
      
    // This must follow executeUpdate on the same connection, since the dialect's lookup query
    // reports the identity created by the latest insert.
    retrieveIdentityLookupKeys(
      dialect,
      conn, 
      identCol, 
      new BIOrionObject[] { obj });      
  }
//////////////////////////////////////////////////////////////////////////////////////////////
  
  private void createViaSequence(BIOrionObject obj)
    throws SQLException
  {                                    
    TableDefinition tableDef = TableDefinition.get(db, obj.getOrionType());
    ColumnDefinition identCol = tableDef.getIdentityColumn();

    RdbmsPreparedStatement prep = session.makeStatement(
      db,
      conn,
      buildInsertSql(tableDef, true));
    
    // The sequence value is fetched and set on the object before the parameters are loaded. With
    // includeIdentity true, that key is then bound as an ordinary column value; reversing the
    // order would bind the old identity value.
    lookupSequenceKey(
      dialect,
      conn,
      tableDef,
      identCol, 
      obj);
    
    loadInsertStatement(prep, tableDef, true, obj);
              
    prep.executeUpdate();
  }
////////////////////////////////////////////////////////////////////////////////////////////// 

  public static void retrieveIdentityKeys(
    RdbmsPreparedStatement prep, 
    ColumnDefinition identCol,
    BIOrionObject[] objs)
    throws SQLException  
  {
    // Tables without an identity column have no generated key, so the objects are left unchanged.
    if (identCol != null)
    {
      RdbmsResultSet genKey = new RdbmsResultSet(prep.getGeneratedKeys());
      
      Property identProp = identCol.getProperty();
      
      // The first next() moves to the first row, and the loop advances once per object, so
      // objects[i] receives row i+1, column 1. For example, two objects take the keys from rows 1
      // and 2 in order.
      genKey.next();
      for(int i=0; i<objs.length; i++, genKey.next())
        objs[i].set(
          identProp, 
          identCol.getTranslator().getResultSetValue(
            genKey, 
            1, 
            identProp.getFacets()));
    }
  }
////////////////////////////////////////////////////////////////////////////////////////////// 
  
  public static void retrieveIdentityLookupKeys(
    RdbmsDialect dialect,
    Connection conn, 
    ColumnDefinition identCol,
    BIOrionObject[] objs)
    throws SQLException  
  {
    // Same row-to-object matching as retrieveIdentityKeys, but the keys come from the dialect's
    // lookup query instead of the statement's generated keys.
    if (identCol != null)
    {
      Statement stmt = conn.createStatement();
      try
      {
      RdbmsResultSet genKey = new RdbmsResultSet(
        stmt.executeQuery(dialect.getIdentityLookup()));
      
      Property identProp = identCol.getProperty();
      
      genKey.next();
      for(int i=0; i<objs.length; i++, genKey.next())
        objs[i].set(
          identProp, 
          identCol.getTranslator().getResultSetValue(genKey, 1, identProp.getFacets()));
      }
      finally
      {
        // The statement is closed even when the query or the value conversion throws.
        stmt.close();
      }
    }
  }
////////////////////////////////////////////////////////////////////////////////////////////// 
  
  public static void lookupSequenceKey(
    RdbmsDialect dialect,
    Connection conn, 
    TableDefinition tableDef,
    ColumnDefinition identCol,
    BIOrionObject obj)
    throws SQLException    
  {
    // For the table's sequence, reads one value from the first row, column 1, and stores it as the
    // object's identity property.
    if (identCol != null)
    {
      Statement stmt = conn.createStatement();
      try
      {
      RdbmsResultSet genKey = new RdbmsResultSet(
        stmt.executeQuery(dialect.getSequenceLookup(tableDef.getTableName())));
      
      Property identProp = identCol.getProperty();
      
      genKey.next();
      obj.set(identProp, identCol.getTranslator().getResultSetValue(genKey, 1, identProp.getFacets()));
      }
      finally
      {
        stmt.close();
      }
    }    
  }

//////////////////////////////////////////////////////////////////////////////////////////////  
  
  public static String buildInsertSql(TableDefinition tableDef, boolean includeIdentity)
  {
    ColumnDefinition[] columns = tableDef.getColumns();
    Array<String> fields = new Array<String>(String.class);
    Array<String> values = new Array<String>(String.class);
    
    for(int i=0; i<columns.length; i++)
    {
      ColumnDefinition col = columns[i];
      Property prop = columns[i].getProperty();
      
      // Column names are joined with commas and no spaces. Example: table T with identity id, name
      // and val, and includeIdentity false, gives "INSERT INTO T (name,val) VALUES (?,?)".
      if (BOrionObject.isIdentity(prop) && !includeIdentity) continue;
      
      fields.add(col.getColumnName());
      values.add("?");
    }
       
    return "INSERT INTO " + tableDef.getTableName() +
      " (" + TextUtil.join((String[])fields.trim(), ',') + ") VALUES " +
      '(' + TextUtil.join((String[])values.trim(), ',') + ')';
  }  
  
//////////////////////////////////////////////////////////////////////////////////////////////  
  
  public static void loadInsertStatement(
    RdbmsPreparedStatement prep, 
    TableDefinition tableDef, 
    boolean includeIdentity,
    BIOrionObject obj)
  {
    // n is the 1-based JDBC parameter index. It advances only for columns that are bound, so it
    // stays in step with the placeholders built by buildInsertSql.
    int n = 1;
    ColumnDefinition[] columns = tableDef.getColumns();
    
    for(int i=0; i<columns.length; i++)
    {
      ColumnDefinition col = columns[i];
      Property prop = columns[i].getProperty();
      BValue value = obj.get(columns[i].getProperty());

      // A key column still holding BUuid.NULL gets a fresh UUID, which is written into the object
      // before binding, so the caller sees the stored key. This happens before the identity check
      // below.
      if (BOrionObject.isKey(prop) && value.equals(BUuid.NULL))
      {
        value = BUuid.make();
        obj.set(columns[i].getProperty(), value);
      }

      if (BOrionObject.isIdentity(prop) && !includeIdentity) continue;

      columns[i].getTranslator().setPreparedStatementValue(
        prep, 
        n++, 
        value,
        prop.getFacets());
    }    
  }
 //////////////////////////////////////////////////////////////////////////////////////////////
}
