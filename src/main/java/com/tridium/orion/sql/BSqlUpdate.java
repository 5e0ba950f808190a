package com.tridium.orion.sql;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;

import javax.baja.query.BExpression;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.util.BTypeSpec;

/**
 * BSqlUpdate expresses a SQL Update statement: the table to update,
 * the columns to set with their values, and an optional condition.
 *
 * The creation of a sql update can be divided into:<br>
 * <ul>Start the Sql: <code>new BSqlUpdate(updateTable)</code></ul>
 * <ul>Set a field: <code>sqlUpdate.set(column, value);</code></ul>
 * <ul>Unset a field: <code>sqlUpdate.unset(column);</code></ul>
 * <ul>A condition():  <code>sqlUpdate.where(cond)</code></ul>
 * <br>
 *
 *
 */
public class BSqlUpdate
   extends BComponent
{

////////////////////////////////////////////////////////////////
// Property - updateTable
////////////////////////////////////////////////////////////////

  /**
   * Get the update table.
   * @return The update table.
   */
  public BTypeSpec getUpdateTable() { return (BTypeSpec)get(updateTable); }

  /**
   * Set the update table.
   * @param v is the update table.
   */
  public void setUpdateTable(BTypeSpec v) { set(updateTable,v,null); }

  /** Slot for the <i>updateTable</i> property.
   * @see #getUpdateTable
   * @see #setUpdateTable
   */
  public static final Property updateTable = newProperty(0, BTypeSpec.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Property - updateMap
////////////////////////////////////////////////////////////////

  /**
   * Get the update map.
   * @return The update map.
   */
  public BVector getUpdateMap() { return (BVector)get(updateMap); }

  /**
   * Set the update map.
   * @param v is the update map.
   */
  public void setUpdateMap(BVector v) { set(updateMap,v,null); }

  /** Slot for the <i>updateMap</i> property.
   * @see #getUpdateMap
   * @see #setUpdateMap
   */
  public static final Property updateMap = newProperty(0, new BVector(), null);

////////////////////////////////////////////////////////////////
// Property - condition
////////////////////////////////////////////////////////////////

  /**
   * Get the condition for the update.
   * @return The update condition.
   */
  public BExpression getCondition() { return (BExpression)get(condition); }

  /**
   * Set the condition for the update.
   * @param v is the condition for the update.
   */
  public void setCondition(BExpression v) { set(condition,v,null); }

  /** Slot for the <i>condition</i> property.
   * @see #getCondition
   * @see #setCondition
   */
  public static final Property condition = newProperty(0, new BExpression(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlUpdate.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor for deserialization
   */
  public BSqlUpdate() { }

  public BSqlUpdate(OrionType updateTable) {
    // Only the type spec of the table is stored. It is resolved again when columns are checked in
    // set.
    setUpdateTable(updateTable.getTypeSpec());
  }

////////////////////////////////////////////////////////////////
// BSqlUpdate
////////////////////////////////////////////////////////////////

  /**
   * Set the table to be updated.
   *
   * @param updateTable the type of the table
   * @return self
   */
  public BSqlUpdate update(OrionType updateTable) {
    setUpdateTable(updateTable.getTypeSpec());
    return this;
  }

  /**
   * Set the field for an update.
   * @param column the column to set
   * @param value the new value; its type must match the column type
   * @return self
   */
  public BSqlUpdate set(Property column, BSimple value) {
    // Columns are only checked against a table once an update table has been chosen. While the
    // default spec is in place, any column name is accepted.
    if (!getUpdateTable().equals(BTypeSpec.DEFAULT)) {
      // An instance of the table type is created just to test whether it has a slot named like the
      // column.
      BOrionObject oet = (BOrionObject)getUpdateTable().getResolvedType().getInstance();
      BValue v = oet.get(column.getName());
      if (v == null) throw new OrionException("Cannot set. Column " + column.getName() + " is not in table for type " + getUpdateTable());
    }
    // The value must be of the column type or a subtype of it. A null value fails here with a
    // NullPointerException.
    if ( !(value.getType().is(column.getType()))) {
      throw new TypeException("value type: " + value.getType() + " is not the same type as the column: " + column.getType());
    }
    // Each entry is keyed by the column name. The entries of the map become the SET list of the
    // update.
    if (getUpdateMap().get(column.getName()) != null)
      getUpdateMap().set(column.getName(), value);
    else
      getUpdateMap().add(column.getName(), value);
    return this;
  }

  /**
   * Remove the field for an update.
   * @param column
   */
  public void unset(Property column) {
    getUpdateMap().remove(column.getName());
  }

  public void unsetAll() {
    getUpdateMap().removeAll();
  }

  public BSqlUpdate where(BExpression condition) {
    setCondition(condition);
    return this;
  }

  public boolean hasCondition() {
    // The default condition is a plain BExpression, which stands for "no WHERE clause". Only a
    // condition of some subtype counts as set.
    return !getCondition().getType().equals(BExpression.TYPE);
  }

}

////////////////////////////////////////////////////////////////
// End SqlUpdate
////////////////////////////////////////////////////////////////
