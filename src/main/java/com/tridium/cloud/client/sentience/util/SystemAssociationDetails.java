/*
 * Pairs an ownership code with a system GUID, both given to the constructor and replaceable
 * through setters that store values as passed, with no validation.
 */
package com.tridium.cloud.client.sentience.util;

public class SystemAssociationDetails
{
  private String    ownershipCode;

  private String    systemGuid;
  
  public SystemAssociationDetails(String ownershipCode, String systemGuid)
  {
    this.ownershipCode = ownershipCode;
    this.systemGuid    = systemGuid;
  }
  
  public String  getOwnershipCode ()                       { return ownershipCode; }
  public void    setOwnershipCode (String ownershipCode)   { this.ownershipCode          = ownershipCode ; }
 
  public String  getSystemGuid ()                          { return systemGuid           ;   }
  public void    setSystemGuid (String systemGuid)         { this.systemGuid             = systemGuid ; }
}
