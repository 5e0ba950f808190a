/*
 * Persistent Orion record pairing an application, given as a type spec, with the schema version
 * stored for it, keyed by an integer id.
 */
package com.tridium.orion.priv.util;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BSchemaVersion;
import com.tridium.orion.OrionType;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * To track the version of an application.
 */
public class BOrionAppVersion
  extends BOrionObject
{

// BOrionAppVersion Properties

  public static final Property id = newProperty(0, 0, ID_KEY);
  public int getId() { return getInt(id); }
  public void setId(int v) { setInt(id, v, null); }

  /**
   * Facets mark the column unique with width 128; the default is the null type spec.
   */
  public static final Property app = newProperty( 0, BTypeSpec.NULL,
    BFacets.make( BFacets.make( "unique", true ), 
    BFacets.make( "width", 128 ) ) );
  public BTypeSpec getApp() { return (BTypeSpec)get(app); }
  public void setApp(BTypeSpec v) { set(app, v, null); }

  /**
   * Stored with width 128 and defaults to the null schema version; unlike app it is not marked
   * unique.
   */
  public static final Property schemaVersion = newProperty(0, BSchemaVersion.NULL,
    BFacets.make( "width", 128 ) );
  public BSchemaVersion getSchemaVersion() { return (BSchemaVersion)get(schemaVersion); }
  public void setSchemaVersion(BSchemaVersion v) { set(schemaVersion, v, null); }

//<editor-fold desc="getType">

  /** @override BOrionObject.getType */
  @Override
  public Type getType() { return getTypeFromSpace( TYPE ); }

  /** Returns the BType for this BOrionAppVersion */
  public static final Type TYPE = Sys.loadType(BOrionAppVersion.class);
  
  /** the strongly-typed OrionType for this object */
  public static final OrionType ORION_TYPE = (OrionType)TYPE;

//</editor-fold>

}
