package com.tridium.rdb.aes;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Bstruct for capturing the old, new and confirmed passkey for the change passkey action.
 */
public class BPassKey
    extends BStruct
{
/*-
 class BPassKey
 {
   properties
   {
    userPassword : BPassword
      -- User Password
    newPassKey : BPassword
      -- The new passkey
    confirmPassKey : BPassword
      -- The confirmed passkey
   }
  }
 -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "userPassword"

  /**
   * Slot for the {@code userPassword} property.
   * User Password
   * @see com.tridium.rdb.aes.BPassKey#getUserPassword
   * @see com.tridium.rdb.aes.BPassKey#setUserPassword
   */
  public static final Property userPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code userPassword} property.
   * User Password
   * @see com.tridium.rdb.aes.BPassKey#userPassword
   */
  public BPassword getUserPassword() { return (BPassword)get(userPassword); }

  /**
   * Set the {@code userPassword} property.
   * User Password
   * @see com.tridium.rdb.aes.BPassKey#userPassword
   */
  public void setUserPassword(BPassword v) { set(userPassword, v, null); }

  //endregion Property "userPassword"

  //region Property "newPassKey"

  /**
   * Slot for the {@code newPassKey} property.
   * The new passkey
   * @see com.tridium.rdb.aes.BPassKey#getNewPassKey
   * @see com.tridium.rdb.aes.BPassKey#setNewPassKey
   */
  public static final Property newPassKey = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code newPassKey} property.
   * The new passkey
   * @see com.tridium.rdb.aes.BPassKey#newPassKey
   */
  public BPassword getNewPassKey() { return (BPassword)get(newPassKey); }

  /**
   * Set the {@code newPassKey} property.
   * The new passkey
   * @see com.tridium.rdb.aes.BPassKey#newPassKey
   */
  public void setNewPassKey(BPassword v) { set(newPassKey, v, null); }

  //endregion Property "newPassKey"

  //region Property "confirmPassKey"

  /**
   * Slot for the {@code confirmPassKey} property.
   * The confirmed passkey
   * @see com.tridium.rdb.aes.BPassKey#getConfirmPassKey
   * @see com.tridium.rdb.aes.BPassKey#setConfirmPassKey
   */
  public static final Property confirmPassKey = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code confirmPassKey} property.
   * The confirmed passkey
   * @see com.tridium.rdb.aes.BPassKey#confirmPassKey
   */
  public BPassword getConfirmPassKey() { return (BPassword)get(confirmPassKey); }

  /**
   * Set the {@code confirmPassKey} property.
   * The confirmed passkey
   * @see com.tridium.rdb.aes.BPassKey#confirmPassKey
   */
  public void setConfirmPassKey(BPassword v) { set(confirmPassKey, v, null); }

  //endregion Property "confirmPassKey"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /** Instance of {@link com.tridium.rdb.aes.BPassKey}. */
  public static final Type TYPE = Sys.loadType(BPassKey.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
