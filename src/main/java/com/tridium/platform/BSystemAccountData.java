/*
 * Holds the inputs for a system account change: the current username, an optional new username,
 * and three passphrases (the authenticating one, the new one and the current one). The values sit
 * in plain Java fields with getters and setters rather than in declared Properties, so this struct
 * declares no slots for them. Callers fill it either through the four-argument constructor or
 * field by field after using the empty constructor, which leaves every field null.
 */
package com.tridium.platform;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSystemAccountData
    extends BStruct
{
  ////////////////////////////////////////////////////////////////
  // Define
  ////////////////////////////////////////////////////////////////

  /**
   * @return The type of this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemAccountData.class);

  ////////////////////////////////////////////////////////////////
  // Instance Fields
  ////////////////////////////////////////////////////////////////

  private String username;
  /**
   * The four-argument constructor never sets this field, so it stays null until setNewUsername is
   * called.
   */
  private String newUsername;
  private String authPassphrase;
  private String newPassphrase;
  private String oldPassphrase;

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BSystemAccountData()
  {

  }

  /**
   * All four arguments are Strings, so swapping the passphrase arguments still compiles; the old
   * passphrase comes last.
   */
  public BSystemAccountData(String argUsername, String argAuthPassphrase, String argNewPassphrase, String argOldPassphrase)
  {
    username = argUsername;
    authPassphrase = argAuthPassphrase;
    newPassphrase = argNewPassphrase;
    oldPassphrase = argOldPassphrase;
  }

  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////

  /**
   * @return the username
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * @param username Username
   */
  public void setUsername(String username)
  {
    this.username = username;
  }

  /**
   * @return Authenticated passphrase
   */
  public String getAuthPassphrase()
  {
    return authPassphrase;
  }

  /**
   * None of the setters checks its argument, so null or empty strings are stored as given.
   */
  public void setAuthPassphrase(String authPassphrase)
  {
    this.authPassphrase = authPassphrase;
  }

  /**
   * @return New passphrase
   */
  public String getNewPassphrase()
  {
    return newPassphrase;
  }

  public void setNewPassphrase(String newPassphrase)
  {
    this.newPassphrase = newPassphrase;
  }

  /**
   * @return Current password
   */
  public String getOldPassphrase()
  {
    return oldPassphrase;
  }

  /**
   * @param oldPassphrase Current password
   */
  public void setOldPassphrase(String oldPassphrase)
  {
    this.oldPassphrase = oldPassphrase;
  }

  /**
   * @return New username
   */
  public String getNewUsername()
  {
    return newUsername;
  }

  /**
   * @param newUsername New username
   */
  public void setNewUsername(String newUsername)
  {
    this.newUsername = newUsername;
  }
}
