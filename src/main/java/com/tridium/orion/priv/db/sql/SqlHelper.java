package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BSqlExtent;
import com.tridium.orion.sql.BSqlField;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.baja.query.BExtent;
import javax.baja.query.BQuery;
import javax.baja.query.BQueryNode;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.sys.Property;

/**
 * Resolves the fields of a query to the columns of the tables of its extent (or of the extent a
 * BSqlField names), and remembers the table alias each field was resolved with.
 */
public class SqlHelper
{
  public SqlHelper(BLocalOrionDatabase db, BQuery query)
  {
    this.db = db;
    this.query = query;
  }

  /** The column of the field as "table.column" (or "alias.column"), or "*". */
  public String resolveField(BFieldExpression node)
  {
    if (node.getField().equals("*")) return "*";
    String alias = aliasOf(node);
    nodeToAlias.put(node, alias);
    Property p = getFieldProperty(node);
    String table = alias.length() > 0 ? alias : db.getTableName(extentType(node));
    return table + '.' + (p == null ? node.getField() : db.getColumnName(extentType(node), p));
  }

  /** The property of the field's type that the field names. */
  public Property getFieldProperty(BFieldExpression node)
  {
    OrionType type = extentType(node);
    Property p = type.getProperty(node.getField());
    if (p == null && !(node instanceof BSqlField))
      throw new OrionException("No field " + node.getField() + " in " + type);
    return p;
  }

  /** The alias the field's table goes by in the query; "" when it goes by its name. */
  private String aliasOf(BFieldExpression node)
  {
    if (node instanceof BSqlField) return ((BSqlField)node).getExtentAlias();
    BExtent e = query.getExtent();
    return e instanceof BSqlExtent ? ((BSqlExtent)e).getExtentAlias() : "";
  }

  private OrionType extentType(BFieldExpression node)
  {
    if (node instanceof BSqlField) return ((BSqlField)node).getExtentType();
    BExtent e = query.getExtent();
    if (e == null || !e.isTypedExtent()) throw new OrionException("The query has no typed extent for " + node.getField());
    return (OrionType)e.asTypedExtent().listTypes()[0];
  }

  /** The table alias each resolved field went by ("" for the table's own name). */
  public final Map<BQueryNode, String> nodeToAlias = new IdentityHashMap<>();

  private final BLocalOrionDatabase db;
  private final BQuery query;
}
