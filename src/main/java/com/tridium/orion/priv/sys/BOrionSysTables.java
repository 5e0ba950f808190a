package com.tridium.orion.priv.sys;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * for internal use only
 */
public class BOrionSysTables
  extends BOrionObject
{

  // Properties
  public static final Property id = newProperty( 0, 0, ID_KEY );
  public int getId() { return getInt(id); }
  public void setId(int v) { setInt(id, v, null); }

  /**
   * Table names are unique and limited to a width of 128.
   */
  public static final Property tableName = newProperty( 0, "",
     BFacets.make( BFacets.make( "unique", true ), 
     BFacets.make( "width", 128 ) ) );
  public String getTableName() { return getString(tableName); }
  public void setTableName(String v) { setString(tableName, v, null); }
  

//<editor-fold desc="getType">

  /** @override BOrionObject.getType */
  @Override
  public Type getType() { return getTypeFromSpace( TYPE ); }

  /** Returns the BType for this BOrionSysTables */
  public static final Type TYPE = Sys.loadType(BOrionSysTables.class);
  
  /** the strongly-typed OrionType for this object */
  public static final OrionType ORION_TYPE = (OrionType)TYPE;

//</editor-fold>
}
