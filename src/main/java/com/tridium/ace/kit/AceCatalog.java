/*
 * Holds kits in a name-keyed map and answers the Catalog lookups from it. It also stores one
 * default app and one catalog header, which are returned as set and stay null until set. Kits are
 * found by the name each one reports, so get and lookupType find a kit only after add has stored
 * it.
 */
package com.tridium.ace.kit;

import com.tridium.ace.app.App;
import com.tridium.ace.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;

public class AceCatalog implements Catalog
{
  @Override
  public Collection<CatalogKit> kits()
  {
    // Returns the map's value view, so iteration order follows HashMap hashing, not the order of
    // add calls.
    return byName.values();
  }

  @Override
  public CatalogKit get( String kitName )
  {
    return byName.get( kitName );
  }

  public void add( CatalogKit kit )
  {
    // A second kit with the same name replaces the first without any error.
    byName.put( kit.name(), kit );
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append( "AceCatalog:\n" );
    for( CatalogKit kit : kits() )
      buf.append( StringUtil.indent( kit.toString() ) );

    return buf.toString();
  }

  @Override
  public void addDefaultApp( App app )
  {
    defaulApp = app;
  }

  @Override
  public App getDefaultApp()
  {
    return defaulApp;
  }

  @Override
  public void addCatalogHeader( CatalogHeader header )
  {
    catalogHeader = header;
  }

  @Override
  public CatalogHeader getCatalogHeader()
  {
    return catalogHeader;
  }

  private HashMap<String, CatalogKit> byName = new HashMap<>();
  private App                         defaulApp = null;
  private CatalogHeader               catalogHeader = null;
}
