/*
 * Builds projection columns naming a field of a SQL table: each overload reduces to a type spec
 * and field name, wraps them in a BSqlField and returns it as a BProjCol.
 */
package com.tridium.orion.sql;

import com.tridium.orion.OrionType;
import com.tridium.query.BProjCol;

import javax.baja.query.BProjectionColumn;
import javax.baja.query.util.Columns;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

/**
 * Short-cut entry points to BProjectionColumns for a SQL table property.
 */
public abstract class SqlColumns
  extends Columns
{
  public static BProjectionColumn make(BTypeSpec extent, String field)
  {
    return make(new BSqlField(extent, field));
  }

  public static BProjectionColumn make(OrionType extent, String field)
  {
    return make(extent.getTypeSpec(), field);
  }

  public static BProjectionColumn make(OrionType extent, Property field)
  {
    return make(extent.getTypeSpec(), field.getName());
  }

  public static BProjectionColumn make(BSqlField field)
  {
    return new BProjCol(field);
  }
}
