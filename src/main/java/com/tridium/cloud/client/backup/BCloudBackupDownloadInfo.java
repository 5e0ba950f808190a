package com.tridium.cloud.client.backup;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct passed back to callers describing where to fetch a backup and what to name the saved
 * file.
 */
@NiagaraType
@NiagaraProperties({
// Both strings default to BString.DEFAULT, so an unset field reads as the default string rather
// than null.
@NiagaraProperty(
  name = "downloadUrl",
  type = "baja:String",
  defaultValue = "BString.DEFAULT"
),
  @NiagaraProperty(
    name = "fileName",
    type = "baja:String",
    defaultValue = "BString.DEFAULT"
  )
})
public class BCloudBackupDownloadInfo
  extends BStruct
{
  
  // Required no-argument form for framework instantiation; both fields keep their defaults.
  public BCloudBackupDownloadInfo(){}
  // Arguments go through the setters so they are held in the property slots the getters read.
  public BCloudBackupDownloadInfo(String downloadUrl, String fileName)
  {
    setDownloadUrl(downloadUrl);
    setFileName(fileName);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "downloadUrl"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code downloadUrl} property.
   * @see #getDownloadUrl
   * @see #setDownloadUrl
   */
  public static final Property downloadUrl = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code downloadUrl} property.
   * @see #downloadUrl
   */
  public String getDownloadUrl() { return getString(downloadUrl); }
  
  /**
   * Set the {@code downloadUrl} property.
   * @see #downloadUrl
   */
  public void setDownloadUrl(String v) { setString(downloadUrl, v, null); }
  
  //endregion Property "downloadUrl"
  
  
  ////////////////////////////////////////////////////////////////
// Property "fileName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code fileName} property.
   * @see #getFileName
   * @see #setFileName
   */
  public static final Property fileName = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code fileName} property.
   * @see #fileName
   */
  public String getFileName() { return getString(fileName); }
  
  /**
   * Set the {@code fileName} property.
   * @see #fileName
   */
  public void setFileName(String v) { setString(fileName, v, null); }
  
  //endregion Property "fileName"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  // Registers this class with the type system; getType returns this value.
  public static final Type TYPE = Sys.loadType(BCloudBackupDownloadInfo.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
}
