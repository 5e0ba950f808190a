package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.audit.BOrionAuditWorker;
import com.tridium.orion.priv.db.ColumnDefinition;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.priv.db.trans.TranslatorFactory;
import com.tridium.orion.sql.BSqlExtent;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.BSqlUpdate;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;
import java.util.logging.Level;

import javax.baja.nre.util.Array;
import javax.baja.query.BQuery;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

/**
 * UPDATE statements: the row of a modified object (its modified columns, or all of them), and the
 * rows a BSqlUpdate selects.
 */
public class Update
  extends SessionHelper
{
  public Update(DbOrionSession session)
  {
    super(session);
  }

  /**
   * Write the modified columns of the object's row (by its key); with updateParents also those of
   * its rows in the tables of its Orion super types.
   */
  public void update(BIOrionObject obj, boolean updateParents)
  {
    try
    {
      if (conn.isReadOnly()) throw new OrionException("This is a readonly database context.");
      if (!obj.beforeUpdate(session))
      {
        if (log.isLoggable(Level.FINE)) log.log(Level.FINE, "VETOED UPDATE: " + obj);
        return;
      }
      OrionType type = obj.getOrionType();
      Property[] modified = modifiedColumns(TableDefinition.get(db, type), obj);
      for (OrionType t = type; t != null; t = updateParents ? t.getOrionSuperType() : null)
        doUpdate(TableDefinition.get(db, t), t, obj);
      if (obj.isAuditable() && session.getUser() != null)
        for (Property p : modified) BOrionAuditWorker.auditModified(obj, p, session);
      obj.clearAllModified();
      ((javax.baja.sys.BObject)obj).fw(702, null, null, null, null);
      obj.afterUpdate(session);
    }
    catch (SQLException e)
    {
      throw new OrionException(e);
    }
  }

  private void doUpdate(TableDefinition tableDef, OrionType type, BIOrionObject obj)
    throws SQLException
  {
    if (modifiedColumns(tableDef, obj).length == 0) return;
    RdbmsPreparedStatement prep = session.makeStatement(db, conn, buildUpdateSql(tableDef, type, false, obj));
    loadUpdateStatement(prep, tableDef, type, false, obj);
    prep.executeUpdate();
  }

  /** The columns of the table that are written: all but the key and identity ones, or the modified ones of them. */
  private static Property[] columns(TableDefinition tableDef, boolean allColumns, BIOrionObject obj)
  {
    Array<Property> a = new Array<>(Property.class);
    for (ColumnDefinition c : tableDef.getColumns())
    {
      Property p = c.getProperty();
      if (BOrionObject.isKey(p) || BOrionObject.isIdentity(p)) continue;
      if (allColumns || obj == null || obj.isModified(p)) a.add(p);
    }
    return a.trim();
  }

  private static Property[] modifiedColumns(TableDefinition tableDef, BIOrionObject obj)
  {
    return columns(tableDef, false, obj);
  }

  /**
   * UPDATE of one row by its key: all its columns, or (for an object) only its modified ones; with
   * no object, all of them.
   */
  public static String buildUpdateSql(TableDefinition tableDef, OrionType type, boolean allColumns, BIOrionObject obj)
  {
    StringBuilder sql = new StringBuilder("UPDATE ").append(tableDef.getTableName()).append(" SET ");
    Property[] cols = columns(tableDef, allColumns, obj);
    for (int i = 0; i < cols.length; i++)
    {
      if (i > 0) sql.append(", ");
      sql.append(tableDef.getColumn(cols[i].getName()).getColumnName()).append(" = ?");
    }
    sql.append(" WHERE ");
    Property[] key = type.getKey();
    for (int i = 0; i < key.length; i++)
    {
      if (i > 0) sql.append(" AND ");
      sql.append('(').append(tableDef.getColumn(key[i].getName()).getColumnName()).append(" = ?)");
    }
    return sql.toString();
  }

  /** The values of the object for a statement of buildUpdateSql: the columns, then the key. */
  public static void loadUpdateStatement(RdbmsPreparedStatement prep, TableDefinition tableDef, OrionType type, boolean allColumns, BIOrionObject obj)
  {
    int n = 1;
    for (Property p : columns(tableDef, allColumns, allColumns ? null : obj))
      tableDef.getColumn(p.getName()).getTranslator().setPreparedStatementValue(prep, n++, obj.get(p), p.getFacets());
    for (Property k : type.getKey())
      tableDef.getColumn(k.getName()).getTranslator().setPreparedStatementValue(prep, n++, obj.get(k), k.getFacets());
  }

  /** Run the update: the columns it sets, on the rows its condition selects (all rows without one). */
  public int update(BSqlUpdate update)
  {
    OrionType type = (OrionType)update.getUpdateTable().getResolvedType();
    TableDefinition tableDef = TableDefinition.get(db, type);
    Property[] names = update.getUpdateMap().getPropertiesArray();
    if (names.length == 0) return 0;

    Array<BSimple> params = new Array<>(BSimple.class);
    StringBuilder sql = new StringBuilder("UPDATE ").append(tableDef.getTableName()).append(" SET ");
    for (int i = 0; i < names.length; i++)
    {
      ColumnDefinition col = tableDef.getColumn(names[i].getName());
      if (col == null) throw new OrionException("Column " + names[i].getName() + " is not in table for type " + type);
      if (i > 0) sql.append(", ");
      sql.append(col.getColumnName()).append(" = ?");
      params.add((BSimple)update.getUpdateMap().get(names[i]));
    }
    if (update.hasCondition())
    {
      BQuery q = new BSqlQuery().from(BSqlExtent.make(type)).where((javax.baja.query.BExpression)update.getCondition().newCopy());
      ConditionVisitor v = new ConditionVisitor(db);
      v.visit(q);
      sql.append(" WHERE ").append(v.getQueryString());
      params.addAll(v.getParameters());
    }
    return updateOrDelete("UPDATE", sql.toString(), params.trim());
  }

  /** Writes the condition of an update. */
  private static class ConditionVisitor
    extends SqlVisitor
  {
    ConditionVisitor(com.tridium.orion.BLocalOrionDatabase db) { super(db); }

    public void visit(BQuery query)
    {
      initialize();
      helper = new SqlHelper(db, query);
      visit(query.getPredicate());
    }
  }
}
