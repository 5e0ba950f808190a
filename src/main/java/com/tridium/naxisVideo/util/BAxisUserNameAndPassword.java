package com.tridium.naxisVideo.util;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisUserNameAndPassword.
 */
                 public class BAxisUserNameAndPassword
                        extends BUsernameAndPassword
{
  //region Property "username"

  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, "", SfUtil.incl("ed.un"));
  
  /**
   * Get the {@code username} property.
   * @see #username
   */
  public String getUsername() { return getString(username); }
  
  /**
   * Set the {@code username} property.
   * @see #username
   */
  public void setUsername(String v) { setString(username, v, null); }

  //endregion Property "username"

  //region Property "password"

  /**
   * Slot for the {@code password} property.
   * @see #getPassword
   * @see #setPassword
   */
  public static final Property password = newProperty(0, BPassword.make(""), SfUtil.incl("ed.un"));
  
  /**
   * Get the {@code password} property.
   * @see #password
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  
  /**
   * Set the {@code password} property.
   * @see #password
   */
  public void setPassword(BPassword v) { set(password, v, null); }

  //endregion Property "password"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers the type with the Niagara type system; getType must return this same instance.
   */
  public static final Type TYPE = Sys.loadType(BAxisUserNameAndPassword.class);

  //endregion Type

}
