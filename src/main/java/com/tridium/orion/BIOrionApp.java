package com.tridium.orion;

import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An Orion application that supplies its types and handles its own schema upgrades.
 */
public interface BIOrionApp extends BIService
{
  
  /**
   * Return an array of the top level Orion types.
   */
  OrionType[] getOrionTypes();
  
  /**
   * Notification that the Orion database is ready.  
   */
  public void orionReady(BOrionDatabase db);
  
  /**
   * Return the current BSchemaVersion.
   */
  public BSchemaVersion getSchemaVersion();
  
  /**
   * Perform a series of DB automatic upgrades from the given version to the current version.
   */
  public void performSchemaUpgrade(BLocalOrionDatabase odb, 
                                   BSchemaVersion from)
    throws Exception;

  /**
   * performSchemaUpgrade is called only when the app's version is newer than the stored one.
   */
  public static final Type TYPE = Sys.loadType(BIOrionApp.class);

}
