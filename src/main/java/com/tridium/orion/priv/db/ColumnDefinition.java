package com.tridium.orion.priv.db;

import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import javax.baja.sys.Property;

/**
 * Maps one property of an Orion type to its column name and translator; the name is resolved once,
 * at construction.
 */
public class ColumnDefinition
{
  public ColumnDefinition( BOrionDatabase db, OrionType ot, Property property, BColumnTranslator translator )
  {
    this.property = property;
    this.translator = translator;
    this.name = db.getColumnName( ot, property );
  }

  public Property getProperty() { return property; }
  public BColumnTranslator getTranslator() { return translator; }
  public String getColumnName() { return name; }

  /** True if the column is a reference which should be auto-resolved.
      property.getType() must equal BRef.TYPE in order to be auto-
      resolvable.
   */
  public boolean isAutoResolve()
  {
    return
        property.getType() == BRef.TYPE &&
        BOrionObject.isAutoResolve( property );
  }

  private Property property;
  private BColumnTranslator translator;
  private String name;
}
