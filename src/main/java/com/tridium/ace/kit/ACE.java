package com.tridium.ace.kit;

import java.util.HashMap;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.util.BWsAnnotation;

/**
 * ACE holds the driver-wide constants of Ace apps and the kit registries (catalogs) they are
 * read against, loaded once per catalog file.
 */
public final class ACE
{
  private ACE() {}

  /**
   * The app file format version written into saved apps.
   */
  public static final String VERSION = "1.0";

  /**
   * The wire sheet annotation a new component starts from (2 high, 8 wide).
   */
  public static final BWsAnnotation INIT_ANN = BWsAnnotation.make(0, 0, 8, 2);

  /**
   * The catalog file used when an app does not name its catalog: ace/catalog.json in the station
   * home.
   */
  public static final String DEFAULT_CATALOG = "file:^ace/catalog.json";

  /**
   * The kit registry used when an app does not name its catalog.
   */
  public static KitRegistry getDefaultRegistryCatalog()
  {
    return getKitRegistry(DEFAULT_CATALOG);
  }

  /**
   * The kit registry loaded from the catalog file at the address (an ord), loaded on first use.
   */
  public static KitRegistry getKitRegistry(String address)
  {
    synchronized (registries)
    {
      KitRegistry kr = registries.get(address);
      if (kr == null)
      {
        kr = new LocalKitRegistry((BIFile)BOrd.make(address).get());
        registries.put(address, kr);
      }
      return kr;
    }
  }

  private static final Map<String, KitRegistry> registries = new HashMap<>();
}
