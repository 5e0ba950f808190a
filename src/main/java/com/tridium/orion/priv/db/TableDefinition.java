package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.trans.TranslatorFactory;
import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.nre.util.Array;
import javax.baja.sys.Property;

/**
 * How an Orion type maps to its table: the table's name and one column for each persistent
 * property of the type, in the order of the properties (the order of the table's columns).
 */
public class TableDefinition
{
  public TableDefinition(BLocalOrionDatabase db, OrionType type)
  {
    this.type = type;
    this.tableName = db.getTableName(type);
    RdbmsDialect dialect = (RdbmsDialect)db.getRdbms().getRdbmsContext();
    Property[] props = type.getPersistentProperties();
    columns = new ColumnDefinition[props.length];
    for (int i = 0; i < props.length; i++)
      columns[i] = new ColumnDefinition(db, type, props[i], TranslatorFactory.make(dialect, props[i].getDefaultValue()));
  }

  /**
   * The table definition of a type registered on the database; for a dynamic type (such as that of
   * a query's projection) one is made from its properties.
   */
  public static TableDefinition get(BLocalOrionDatabase db, OrionType type)
  {
    TableDefinition def = (TableDefinition)db.fw(701, type, null, null, null);
    if (def != null) return def;
    if (type.isDynamic()) return new TableDefinition(db, type);
    throw new OrionException("Type " + type + " is not registered on the Orion database " + db.getId());
  }

  /** The target type of a ref, as registered on the database. */
  public static OrionType getRefType(BLocalOrionDatabase db, BRef ref)
  {
    OrionType t = db.getType(ref.getTargetOrionTypeId());
    if (t == null) throw new OrionException("Cannot resolve target type of ref " + ref);
    return t;
  }

  public OrionType getOrionType() { return type; }

  public String getTableName() { return tableName; }

  public ColumnDefinition[] getColumns() { return columns.clone(); }

  /** The column of the property of the name, or null. */
  public ColumnDefinition getColumn(String propertyName)
  {
    for (ColumnDefinition c : columns) if (c.getProperty().getName().equals(propertyName)) return c;
    return null;
  }

  /** The columns of the type's key. */
  public ColumnDefinition[] getKeyColumns()
  {
    Array<ColumnDefinition> a = new Array<>(ColumnDefinition.class);
    for (ColumnDefinition c : columns) if (BOrionObject.isKey(c.getProperty())) a.add(c);
    return a.trim();
  }

  /** The single key column (that refs to the type point at). */
  public ColumnDefinition getKeyColumn()
  {
    ColumnDefinition[] key = getKeyColumns();
    if (key.length != 1) throw new OrionException("Type " + type + " does not have exactly one key column.");
    return key[0];
  }

  /** The column whose values the database gives (identity), or null. */
  public ColumnDefinition getIdentityColumn()
  {
    for (ColumnDefinition c : columns) if (BOrionObject.isIdentity(c.getProperty())) return c;
    return null;
  }

  /** A new object of the type, for a row to be read into. */
  public BIOrionObject getInstance()
  {
    return (BIOrionObject)type.getInstance();
  }

  private final OrionType type;
  private final String tableName;
  private final ColumnDefinition[] columns;
}
