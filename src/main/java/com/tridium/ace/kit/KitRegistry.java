package com.tridium.ace.kit;

import com.tridium.ace.json.JCatalogReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * KitRegistry is a collection of all kits that are known to this driver.
 */
public abstract class KitRegistry
  extends AceCatalog
{
  /**
   *  Load kit registry from JSON file
   */
  protected void load( InputStream is )
    throws IOException
  {
    JCatalogReader.load( is, this );
  }
}
