package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.ColumnDefinition;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.priv.db.trans.TranslatorFactory;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;

  ////////////////////////////////////////////////////////////////
  // Instance / record fetching
  ////////////////////////////////////////////////////////////////

  public class Fetch
    extends SessionHelper
  {
    public Fetch(DbOrionSession session)
    {
      super(session);
    }

    /**
     * Set the property values on the supplied BIOrionObject from the 
     * supplied RdbmsResultSet.
     * 
     * If not a raw SQL query, any auto-resolve columns are processed
     * as well.
     */
    public void setPropertyValues(TableDefinition tableDef, BIOrionObject obj, RdbmsResultSet rs,
                                  boolean isRawSql)
    {
      ColumnDefinition[] columns = tableDef.getColumns();
      // NOTE: properties are set in the order of the table definition's columns
    
      if (!isRawSql && anyAutoResolve(columns))
        setAutoResolvePropertyValues(tableDef,obj,rs,1);
      else
      {
        for (int i = 0;i < columns.length;i++)
          setPropertyValue(columns[i],obj,rs,i + 1);
      }

      // Loading values through set would mark them modified; clearing keeps a freshly fetched
      // object from looking dirty.
      obj.clearAllModified();
    }


    /**
     * Recursively set the property values as part of fetching an
     * auto-resolve join. The ResultSet will contain columns for
     * anything at this level, plus anything at the levels below
     * this one. At all times, we keep track of our location in
     * the ResultSet with rsIdx. As we step through the columns
     * in this table definition, we follow the resolves down the
     * deep end until we run out of resolves or fall off of the
     * ResultSet (NULL values).
     * 
     * The caller of this method should use the return value to
     * know "where it is" in the ResultSet (since that is left
     * up to the callee to be smart about).
     */
    private int setAutoResolvePropertyValues(TableDefinition sourceDef, BIOrionObject sourceObj,
                                        RdbmsResultSet rs, int rsIdx)
    {
      ColumnDefinition[] sourceCols = sourceDef.getColumns();
      for (int i = 0; i < sourceCols.length; i++)
      {
        // The index advances past the foreign key column, so rsIdx - 1 below refers to that key.
        setPropertyValue(sourceCols[i], sourceObj, rs, rsIdx++);

        if (sourceCols[i].isAutoResolve())
        {		  
          BRef targetRef = (BRef)sourceObj.get(sourceCols[i].getProperty());
          TableDefinition targetDef = getRefTableDef(targetRef);
          BIOrionObject targetObj = (BIOrionObject)(targetRef.getTargetTypeSpec().getInstance());
          
          // Is it legit, a Ref target or not there (dangling FK)?
          // Read an object, or clear the Ref in the parent
          if (!rs.isNull(rsIdx - 1))
          {
            // The returned index already accounts for all nested columns, so the loop continues
            // right after the target's subtree.
            rsIdx = setAutoResolvePropertyValues(targetDef, targetObj,
                                                 rs, rsIdx);

            targetObj.clearAllModified();
            targetObj.setOrionDatabase(db);
            // notify the object that it has been loaded
            ((BObject)targetObj).fw(702, null, null, null, null);		        
            targetRef.resolve(targetObj);
          }
          else
          {
            // Skipping must walk the same column tree as reading does, otherwise every later
            // column would be read from the wrong position.
            rsIdx = skipAutoResolvePropertyValues(targetDef, targetObj, rsIdx);
            sourceObj.set(sourceCols[i].getProperty(), BRef.NULL);
          }
        }
      }
      return(rsIdx);
    }

    /**
     * Skip the cols representing a ref chain where at least one
     * in the chain (this one at worst) yielded NULL values
     * 
     * NOTE: as we don't get data for this, don't attempt to
     * traverse the tree, just recursively move through the
     * column indexes.
     */
    private int skipAutoResolvePropertyValues( TableDefinition sourceDef,
                                               BIOrionObject sourceObj,
                                               int rsIdx )
    {
      ColumnDefinition[] sourceCols = sourceDef.getColumns();
      for( int i = 0; i < sourceCols.length; i++ )
      {
        rsIdx++;

        if( sourceCols[i].isAutoResolve() )
        {
          BRef targetRef = (BRef)sourceObj.get( sourceCols[i].getProperty() );
          TableDefinition targetDef = getRefTableDef(targetRef);
          BIOrionObject targetObj = (BIOrionObject)(targetRef.getTargetTypeSpec().getInstance());
          
          rsIdx = skipAutoResolvePropertyValues(targetDef, targetObj, rsIdx);
        }
      }
      return(rsIdx);
    }

    private void setPropertyValue(ColumnDefinition column, BIOrionObject obj,
                                  RdbmsResultSet rs, int rsIdx)
    {
      Property prop = column.getProperty();
      BColumnTranslator trans = column.getTranslator();

      // A null column is flagged as null and the property takes its default value.
      if (rs.isNull(rsIdx))
      {
        // flag the property as null before setting its default value
        ((BObject)obj).fw(704,
                          prop,Boolean.TRUE,null,null);
        
        obj.set(prop, prop.getDefaultValue());
      }
      else
        obj.set(prop,trans.getResultSetValue(rs,rsIdx,prop.getFacets()));
    }

    protected BIOrionObject prepareAndFetchRecord(BOrionDatabase db, Connection conn,
                                                  BIOrionObject obj, TableDefinition tableDef,
                                                  PropertyValue[] propValues)
      throws SQLException
    {
      RdbmsPreparedStatement prep =
        session.makeStatement(db, conn, buildPreparedSelect(tableDef, propValues));

      loadPreparedSelect(tableDef, propValues, prep);

      return fetchRecord(obj, tableDef, prep.executeQuery());
    }

    protected BIOrionObject fetchRecord(BIOrionObject obj,
                                        TableDefinition tableDef,
                                        ResultSet rs)
      throws SQLException
    {
      // No row yields null; exactly one row is required, and a second row throws.
      if (!rs.next())
      {
        rs.close();
        return null;
      }

      if (obj == null)
        obj = tableDef.getInstance();

      // The auto-resolve path is used here, so the select must come from makeSqlForType with the
      // matching column layout.
      setPropertyValues(tableDef, obj, new RdbmsResultSet(rs), false);

      if (rs.next())
        throw new OrionException("More than one object found");

      rs.close();
      
      obj.setOrionDatabase(db);
			
      // notify the object that it has been loaded
      ((BObject)obj).fw(702, null, null, null, null);

      return obj;
    }

    /**
     * Return a complete parameterized SQL SELECT statement for fetching
     * instances from 'type' based on the values contained in 'propValues'
     */
    public String buildPreparedSelect(TableDefinition tableDef, PropertyValue[] propValues)
    {
      StringBuffer sql = makeSqlForType(tableDef);

      sql.append(" WHERE ");

      for (int i = 0;i < propValues.length;i++)
      {
        if (i > 0)
          sql.append(" AND ");
        
        sql.append("(");
        sql.append(tableDef.getTableName()).append(".");
        sql.append(propValues[i].getProperty().getName());
        sql.append(" = ?)");
      }
      
      return sql.toString();
    }

    /**
     * utility method to set all of the value parameters in a SELECT
     * statement.
     */
    public void loadPreparedSelect(TableDefinition tableDef,
                                   PropertyValue[] propValues,
                                   RdbmsPreparedStatement prep)
    {
      for (int i = 0;i < propValues.length;i++)
      {
        Property prop = propValues[i].getProperty();
        ColumnDefinition col = tableDef.getColumn(prop.getName());
        col.getTranslator().setPreparedStatementValue(prep,i+1,propValues[i].getValue(),prop.getFacets());
      }
    }

    /**
     * Utility method which creates a ResultSet from the sql passed in,
     * using a prepared statement when parameter values are given and
     * a plain statement otherwise.
     * Subclasses may override this to provide different retrieval
     * semantics.
     */
    protected ResultSet makeQueryResultSet(String sql, BSimple[] paramValues)
      throws SQLException
    {
      if (paramValues == null || paramValues.length == 0)
      {
        if (log.isLoggable(Level.FINE))
          log.log(Level.FINE,sql);

        // Without parameters a plain statement is used; its translators are chosen by each value's
        // type since no column is known.
        return conn.createStatement().executeQuery(sql);
      }
      else
      {
        RdbmsPreparedStatement prep =
          session.makeStatement(db, conn, sql);
  
        for (int i = 0;i < paramValues.length;i++)
        {
          BColumnTranslator trans = TranslatorFactory.make(dialect,paramValues[i]);
  
          trans.setPreparedStatementValue(prep,i + 1,paramValues[i],null);
        }
        return prep.executeQuery();
      }
    }

    protected StringBuffer makeSqlForType(TableDefinition sourceDef)
    {
      StringBuffer sql = new StringBuffer();

      ColumnDefinition[] sourceCols = sourceDef.getColumns();
      if (anyAutoResolve(sourceCols))
      {
        sql.append("SELECT ");
        // isFirst is true only for the very first column, so no leading comma is written.
        appendColumns(sql,sourceDef,sourceCols,true);
        sql.append(" FROM ").append(sourceDef.getTableName());
        appendJoins(sql,sourceDef,sourceCols);
      }
      else
        sql.append("SELECT * FROM ").append(sourceDef.getTableName());
      
      return sql;
    }

    public void appendColumns(StringBuffer sql, TableDefinition sourceDef, ColumnDefinition[] sourceCols, boolean isFirst)
    {
      for (int i = 0; i < sourceCols.length; i++)
      {
        // The updated flag is passed into recursion, so nested columns get separators; columns are
        // listed depth-first in the same order they are read back.
        if (isFirst)
          isFirst = false;
        else
          sql.append(", ");

        sql.append(sourceDef.getTableName()).append('.').append(sourceCols[i].getColumnName());

        if (sourceCols[i].isAutoResolve())
        {
          TableDefinition targetDef = getRefTableDef(sourceCols[i]);
          appendColumns(sql,targetDef,targetDef.getColumns(),isFirst);
        }
      }
    }

    private void appendJoins(StringBuffer sql, TableDefinition sourceDef, ColumnDefinition[] sourceCols)
    {
      for (int i = 0;i < sourceCols.length;i++)
      {
        if (sourceCols[i].isAutoResolve())
        {
          TableDefinition targetDef = getRefTableDef(sourceCols[i]);
          ColumnDefinition targetKey = targetDef.getKeyColumn();

          // Note: We must use LEFT JOINs because we cannot assume any one
          // table is correctly populated - the resolve can be
          // dangling.
          sql.append(" LEFT JOIN ").append(targetDef.getTableName()).append(" ON ");
          sql.append(sourceDef.getTableName()).append(".").append(sourceCols[i].getColumnName()).append(" = ");
          sql.append(targetDef.getTableName()).append(".").append(targetKey.getColumnName());

          appendJoins(sql,targetDef,targetDef.getColumns());
        }
      }
    }

    public TableDefinition getRefTableDef(ColumnDefinition column)
    {
      return getRefTableDef((BRef)column.getProperty().getDefaultValue());
    }

    public TableDefinition getRefTableDef(BRef ref)
    {
      // The target table is found from the reference's default value, so the referenced type is
      // fixed per property.
      OrionType targetType = TableDefinition.getRefType(db,ref);
      return TableDefinition.get(db,targetType);
    }

    private boolean anyAutoResolve(ColumnDefinition[] cols)
    {
      for (int i = 0; i < cols.length; i++)
      {
        if (cols[i].isAutoResolve())
          return true;
      }
      return false;
    }
  }
