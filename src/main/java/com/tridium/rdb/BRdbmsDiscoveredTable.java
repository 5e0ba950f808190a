package com.tridium.rdb;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The rdbms discovered table describes a table found by rdbms table
 * discovery, along with its catalog, schema and selectable columns.
 *
 */
public class BRdbmsDiscoveredTable
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the table name.
   */
  public static final Property tableName = newProperty(0, "", null);

  /**
   * Return the name of the rdb table.
   */
  public String getTableName() { return getString(tableName); }

  /**
   * Set the name of the rdb table.
   */
  public void setTableName(String v) { setString(tableName, v, null); }

  /**
   * Slot for the timestamp column.
   */
  public static final Property timestampColumn = newProperty(0, BDynamicEnum.DEFAULT, null);

  /**
   * Return the name of the timestamp column
   */
  public BDynamicEnum getTimestampColumn() { return (BDynamicEnum)get(timestampColumn); }

  /**
   * Set the name of the timestamp column
   */
  public void setTimestampColumn(BDynamicEnum v) { set(timestampColumn, v, null); }

  /**
   * Slot for the value column.
   */
  public static final Property valueColumn = newProperty(0, BDynamicEnum.DEFAULT, null);

  /**
   * Return the name of the value column
   */
  public BDynamicEnum getValueColumn() { return (BDynamicEnum)get(valueColumn); }

  /**
   * Set the name of the value column
   */
  public void setValueColumn(BDynamicEnum v) { set(valueColumn, v, null); }

  /**
   * Slot for the status column.
   */
  public static final Property statusColumn = newProperty(0, BDynamicEnum.DEFAULT, null);

  /**
   * Return the name of the status column
   */
  public BDynamicEnum getStatusColumn() { return (BDynamicEnum)get(statusColumn); }

  /**
   * Set the name of the status column
   */
  public void setStatusColumn(BDynamicEnum v) { set(statusColumn, v, null); }

  /**
   * Slot for the catalog name.
   */
  public static final Property catalogName = newProperty(0, "", null);

  /**
   * Return the name of the catalog for this table
   */
  public String getCatalogName() { return getString(catalogName); }

  /**
   * Set the name of the catalog for this table
   */
  public void setCatalogName(String v) { setString(catalogName, v, null); }

  /**
   * Slot for the schema name.
   */
  public static final Property schemaName = newProperty(0, "", null);

  /**
   * Return the name of the schema for this table
   */
  public String getSchemaName() { return getString(schemaName); }

  /**
   * Set the name of the schema for this table
   */
  public void setSchemaName(String v) { setString(schemaName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** Get the Type for this class. */
  public Type getType() { return TYPE; }

  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BRdbmsDiscoveredTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct component.
   */
  public BRdbmsDiscoveredTable()
  {
  }

  /**
   * Overloaded constructor.  Creates a struct for
   * a discovered table name.
   */
  public BRdbmsDiscoveredTable(String rdbTableName)
  {
    // The catalog, schema and column enums keep their defaults until the discovery job sets them.
    setTableName(rdbTableName);
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    // Displays the table name alone, without catalog or schema, so tables of the same name in
    // different schemas look alike.
    return getTableName();
  }

}
