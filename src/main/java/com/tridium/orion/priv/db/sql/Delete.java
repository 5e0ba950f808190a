/*
 * Deletes rows for Orion objects, either one object by its key values or every row of a type that
 * matches a query condition. The single-object path runs the object's beforeDelete veto, then
 * builds a parameterized DELETE with one "= ?" clause per key. It binds the key values through
 * each column's translator, then audits and calls afterDelete. The condition path wraps the type
 * and condition in a BSqlQuery, renders it with DeleteVisitor, and hands the text and parameters
 * to updateOrDelete. buildDeleteSql and loadDeleteStatement must receive the same propValues array
 * so that placeholder positions match the bound values.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.audit.BOrionAuditWorker;
import com.tridium.orion.priv.db.ColumnDefinition;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.sql.BSqlExtent;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;
import java.util.logging.Level;

import javax.baja.query.BExpression;
import javax.baja.query.BExtent;
import javax.baja.query.BQuery;
import javax.baja.sys.Property;

  ////////////////////////////////////////////////////////////////
  // Instance deletion
  ////////////////////////////////////////////////////////////////

  public class Delete
    extends SessionHelper
  {  

    public Delete(DbOrionSession session)
    {
      super(session);
    }


    /**
     * Delete a row in the database linked to this object. Returns
     * true if the row was deleted. Throws OrionException
     * if more than one row was deleted.
     */
    public boolean delete(BIOrionObject obj)
    {
      // A false result from beforeDelete is a veto, so nothing is deleted, audited or notified and
      // false is returned.
      if (obj.beforeDelete(session))
      {
        int rowCount = doDelete((OrionType)obj.getType(),PropertyValue.makeKeys(obj));
        
        // The keys should select at most one row; a count of 2, for example, throws here after the
        // statement has already executed.
        if (rowCount < 0 || rowCount > 1)
          throw new OrionException("Unexpected row count during deletion: " + rowCount);
  

        // Auditing is skipped for auditable objects when the session has no user.
        if (obj.isAuditable() && session.getUser() != null)
          BOrionAuditWorker.auditDeleted(obj, session);

        obj.afterDelete(session);
        
        return(rowCount == 1);
      }
      else
      {
        if (log.isLoggable(Level.FINE))
          log.log(Level.FINE,"VETOED DELETE: " + obj);
  
        return false;// vetoed!!!
      }
    }

    public int delete(OrionType type, BExpression condition)
    {
      BSqlQuery delete = new BSqlQuery();

      delete.from(BSqlExtent.make(type));

      // With a null condition no predicate is set, so the statement covers every row in the type's
      // table.
      if (condition != null)
        delete.where(condition);

      DeleteVisitor dv = new DeleteVisitor(db);
      
      dv.visit(delete);
      
      logBQuery(dv);

      return updateOrDelete("DELETE",dv.getQueryString(),dv.getParameters());
    }


    private int doDelete(OrionType type, PropertyValue[] propValues)
    {
      TableDefinition tableDef = TableDefinition.get(db,type);
      
      String sql = buildDeleteSql(tableDef,type,propValues);

      try
      {
        RdbmsPreparedStatement prep = session.makeStatement(db, conn, sql.toString());

        loadDeleteStatement(prep,tableDef,type,propValues);

        // The affected row count returned here is what delete checks against the one-row rule.
        return prep.executeUpdate();
      }
      catch (SQLException e) { throw new OrionException(e); }
    }

    /**
     * Return a complete parameterized SQL DELETE statement for deleting instances
     * of 'type' based on the values contained in 'propValues'
     */
    public static String buildDeleteSql(TableDefinition tableDef, OrionType type, PropertyValue[] propValues)
    {
      StringBuffer sql = new StringBuffer();

      sql.append("DELETE FROM ").append(tableDef.getTableName()).append(" WHERE ");

      // Each key property becomes a parenthesized equality joined by AND, so two keys a and b give
      // "WHERE (a = ?) AND (b = ?)".
      for (int i = 0;i < propValues.length;i++)
      {
        if (i > 0)
          sql.append(" AND ");
        
        sql.append("(");
        sql.append(propValues[i].getProperty().getName());
        sql.append(" = ?)");
      }
      
      return sql.toString();
    }

    /**
     * utility method to set all of the value parameters in a Delete
     * statement.
     */
    public static void loadDeleteStatement(RdbmsPreparedStatement prep, TableDefinition tableDef, OrionType type, PropertyValue[] propValues)
    {
      for (int i = 0;i < propValues.length;i++)
      {
        Property prop = propValues[i].getProperty();
        ColumnDefinition colDef = tableDef.getColumn(prop.getName());
        // JDBC parameters are 1-based, so key i binds to placeholder i + 1, matching the order in
        // which buildDeleteSql wrote the clauses.
        colDef.getTranslator().setPreparedStatementValue(prep,i + 1,propValues[i].getValue(),prop.getFacets());
      }
    }

    // DeleteVisitor
    //////////////////////////////////////////////////////////////
    public static class DeleteVisitor
      extends SqlVisitor
    {
      public DeleteVisitor(BLocalOrionDatabase db)
      {
        super(db);
      }
      
      public void visit(BQuery delete)
      {
        initialize();

        helper = new SqlHelper(db,delete);

        queryText.append("DELETE FROM ");

        visit((BExtent)delete.getExtent());

        // The WHERE clause is added only when the query has a predicate, which delete(type,
        // condition) sets only for a non-null condition.
        if (delete.hasPredicate())
        {
          queryText.append("WHERE ");
  
          visit(delete.getPredicate());
        }
      }
    }
  }
