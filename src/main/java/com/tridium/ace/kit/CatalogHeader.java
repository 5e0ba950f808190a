/*
 * Plain holder for the catalog's header strings, filled by the constructor and then read or
 * changed through public fields.
 */
package com.tridium.ace.kit;

/**
 * Catalog header information
 */
public class CatalogHeader
{
  public String catalogSchemaVersion;

  public String frameworkVersion;

  public String platformVersion;

  public String product;

  public String vendor;

  /**
   * Arguments map in order to schema version, framework version, platform version, product and
   * vendor.
   */
  public CatalogHeader( String schVer, String frmVer, String platVer, String prd, String ven )
  {
    catalogSchemaVersion  = schVer;
    frameworkVersion      = frmVer;
    platformVersion       = platVer;
    product               = prd;
    vendor                = ven;
  }
}
