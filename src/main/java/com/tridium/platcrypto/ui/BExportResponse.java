package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the choices from an export prompt: whether to export the certificate and the private key,
 * whether to encrypt the key, and which password to use. By default only the certificate is
 * exported, with encryption and password reuse on.
 */
public class BExportResponse
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platcrypto.ui.BExportResponse(2118797859)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "exportCert"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code exportCert} property.
   * @see #getExportCert
   * @see #setExportCert
   */
  public static final Property exportCert = newProperty(0, true, null);
  
  /**
   * Get the {@code exportCert} property.
   * @see #exportCert
   */
  public boolean getExportCert() { return getBoolean(exportCert); }
  
  /**
   * Set the {@code exportCert} property.
   * @see #exportCert
   */
  public void setExportCert(boolean v) { setBoolean(exportCert, v, null); }

////////////////////////////////////////////////////////////////
// Property "exportPrivateKey"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code exportPrivateKey} property.
   * @see #getExportPrivateKey
   * @see #setExportPrivateKey
   */
  public static final Property exportPrivateKey = newProperty(0, false, null);
  
  /**
   * Get the {@code exportPrivateKey} property.
   * @see #exportPrivateKey
   */
  public boolean getExportPrivateKey() { return getBoolean(exportPrivateKey); }
  
  /**
   * Set the {@code exportPrivateKey} property.
   * @see #exportPrivateKey
   */
  public void setExportPrivateKey(boolean v) { setBoolean(exportPrivateKey, v, null); }

////////////////////////////////////////////////////////////////
// Property "privateKeyPassword"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code privateKeyPassword} property.
   * @see #getPrivateKeyPassword
   * @see #setPrivateKeyPassword
   */
  public static final Property privateKeyPassword = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code privateKeyPassword} property.
   * @see #privateKeyPassword
   */
  public BPassword getPrivateKeyPassword() { return (BPassword)get(privateKeyPassword); }
  
  /**
   * Set the {@code privateKeyPassword} property.
   * @see #privateKeyPassword
   */
  public void setPrivateKeyPassword(BPassword v) { set(privateKeyPassword, v, null); }

////////////////////////////////////////////////////////////////
// Property "encryptPrivateKey"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code encryptPrivateKey} property.
   * @see #getEncryptPrivateKey
   * @see #setEncryptPrivateKey
   */
  public static final Property encryptPrivateKey = newProperty(0, true, null);
  
  /**
   * Get the {@code encryptPrivateKey} property.
   * @see #encryptPrivateKey
   */
  public boolean getEncryptPrivateKey() { return getBoolean(encryptPrivateKey); }
  
  /**
   * Set the {@code encryptPrivateKey} property.
   * @see #encryptPrivateKey
   */
  public void setEncryptPrivateKey(boolean v) { setBoolean(encryptPrivateKey, v, null); }

////////////////////////////////////////////////////////////////
// Property "reusePassword"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code reusePassword} property.
   * @see #getReusePassword
   * @see #setReusePassword
   */
  public static final Property reusePassword = newProperty(0, true, null);
  
  /**
   * Get the {@code reusePassword} property.
   * @see #reusePassword
   */
  public boolean getReusePassword() { return getBoolean(reusePassword); }
  
  /**
   * Set the {@code reusePassword} property.
   * @see #reusePassword
   */
  public void setReusePassword(boolean v) { setBoolean(reusePassword, v, null); }

////////////////////////////////////////////////////////////////
// Property "privateKeySavedPassword"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code privateKeySavedPassword} property.
   * @see #getPrivateKeySavedPassword
   * @see #setPrivateKeySavedPassword
   */
  public static final Property privateKeySavedPassword = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code privateKeySavedPassword} property.
   * @see #privateKeySavedPassword
   */
  public BPassword getPrivateKeySavedPassword() { return (BPassword)get(privateKeySavedPassword); }
  
  /**
   * Set the {@code privateKeySavedPassword} property.
   * @see #privateKeySavedPassword
   */
  public void setPrivateKeySavedPassword(BPassword v) { set(privateKeySavedPassword, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  /**
   * Default constructor.
   */
  public BExportResponse()
  {
  }
  
  /**
   * Convenience factory method.
   */
  public static BExportResponse make(boolean exportCert, boolean exportPrivateKey, BPassword privateKeyPassword, boolean encryptPrivateKey, boolean reusePassword, BPassword privateKeySavedPassword)
  {
    // Every value is required; password arguments are stored as given.
    return new BExportResponse(exportCert, exportPrivateKey, privateKeyPassword, encryptPrivateKey, reusePassword, privateKeySavedPassword);
  }
  
  /**
   * Private, so callers use make or the default constructor, which keeps the slot defaults.
   */
  private BExportResponse(boolean exportCert, boolean exportPrivateKey, BPassword privateKeyPassword, boolean encryptPrivateKey, boolean reusePassword, BPassword privateKeySavedPassword)
  {
    setExportCert(exportCert);
    setExportPrivateKey(exportPrivateKey);
    // The key password is stored even when exportPrivateKey is false; callers decide which fields
    // apply.
    setPrivateKeyPassword(privateKeyPassword);
    setEncryptPrivateKey(encryptPrivateKey);
    setReusePassword(reusePassword);
    // The saved password sits beside the reusePassword flag; this class does not check that the
    // two are consistent.
    setPrivateKeySavedPassword(privateKeySavedPassword);
  }
}
