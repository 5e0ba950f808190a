package com.tridium.orion.sql;

import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;

import javax.baja.query.BProjection;
import javax.baja.query.BProjectionColumn;
import javax.baja.query.BQuery;
import javax.baja.query.BTypedExtent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BExtentProjection object is used to select all columns from the table for a given extent.
 * Each persistent property of the extent type becomes a column qualified by the table name
 * or extent alias, i.e. <kbd>SELECT tableName.colName FROM ...</kbd>.
 *
 */
public final class BExtentProjection
        extends BProjection {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExtentProjection.class);

////////////////////////////////////////////////////////////////
// Projection
////////////////////////////////////////////////////////////////

  public BProjection add(BProjectionColumn column) {
    // The columns are rebuilt from the extent type on every call, so an added column would never
    // be used. Adding one is refused instead.
    throw new OrionException("Cannot add columns to a BExtentProjection.");
  }

  public BProjectionColumn[] getProjectionColumns() {
    BQuery query = (BQuery)getParent();
    if ( query != null && query.getExtent() != null && query.getExtent().isTypedExtent() ) {
      BTypedExtent te = (BTypedExtent)query.getExtent().asTypedExtent();
      // Only the first type of the typed extent supplies columns. Any further types in the extent
      // are not projected.
      OrionType extentType= (OrionType)(te.listTypes()[0]);
      // A typed extent that is not a BSqlExtent has no alias, so each field falls back to the
      // table name when it is qualified.
      String   tblAlias = (te instanceof BSqlExtent) ? ((BSqlExtent)te).getExtentAlias() : "";
      Property props[]  = extentType.getPersistentProperties();

      BProjectionColumn columns[] = new BProjectionColumn[props.length];

      for (int i=0; i<props.length; ++i)
        columns[i] = SqlColumns.make(new BSqlField(extentType, props[i]).alias(tblAlias));

      return columns;
    } else {
      // Without a parent query or a typed extent, the columns come from the base projection.
      return super.getProjectionColumns();
    }
  }

} // End BExtentProjection

////////////////////////////////////////////////////////////////
// End BExtentProjection
////////////////////////////////////////////////////////////////
