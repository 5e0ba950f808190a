/*
 * Holds the name, database id, category mask and permissions for one Orion database, all set once
 * in the constructor with no setters, and reads them back through accessors.
 */
package com.tridium.orion.priv.fox;

import javax.baja.category.BCategoryMask;
import javax.baja.security.BPermissions;

/**
 * FoxDbSpec
 *
 */
public class FoxDbSpec 
{
  public FoxDbSpec(String name, String dbId, BCategoryMask catMask, BPermissions permissions)
  {
    this.name = name;
    this.dbId = dbId;
    this.catMask = catMask;
    this.permissions = permissions;
  }

  public String toString()
  {
    // Each field goes through string concatenation, so a null field prints as "null" instead of
    // failing.
    return "FoxDbSpec: name="+name+", dbId="+dbId+", categories="+catMask+", permissions="+permissions;
  }
  
  // //////////////////////////////////////////////////////////////
  // Accessors 
  // //////////////////////////////////////////////////////////////

  public String getName() { return name; } 
  public String getId() { return dbId; } 
  public BCategoryMask getCategoryMask() { return catMask; } 
  public BPermissions getPermissions() { return permissions; } 
  
  // //////////////////////////////////////////////////////////////
  // Fields 
  // //////////////////////////////////////////////////////////////

  private String name;
  private String dbId;
  private BCategoryMask catMask;
  private BPermissions permissions;
}
