/*
 * Defines the three fixed ways an MQTT connection can be made: anonymous, anonymous over SSL, and
 * user login over SSL. Each int ordinal is paired with one frozen instance. The make methods
 * rebuild an instance from a stored ordinal or tag name by looking it up in the enum's shared
 * range. User login over SSL is the default.
 */
package com.tridium.mqttClientDriver.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The {@code UserLoginOverSSL} define the strong security measure for MQTT communication.<br>
 * Enum to certain how the MQTT connection is created.
 *
 */
@NiagaraType

@NiagaraEnum (
  range = {
    @Range (value = "Anonymous",
      flags = {},
      facets = {}
    ),
    @Range (value = "AnonymousOverSSL",
      flags = {},
      facets = {}),
    @Range (value = "UserLoginOverSSL",
      flags = {},
      facets = {})
  }
)
public final class BMqttConnectionType
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Static Ordinal Definitions
////////////////////////////////////////////////////////////////

  public static final int ANONYMOUS = 0;
  // Ordinals run 0 to 2 in the same order as the range tags, so ordinal 1 stands for
  // AnonymousOverSSL.
  public static final int ANONYMOUS_OVER_SSL = 1;
  public static final int USER_LOGIN_OVER_SSL = 2;

////////////////////////////////////////////////////////////////
// Frozen Enum Instance Definitions
////////////////////////////////////////////////////////////////

  public static final BMqttConnectionType Anonymous = new BMqttConnectionType(ANONYMOUS);
  public static final BMqttConnectionType AnonymousOverSSL = new BMqttConnectionType(ANONYMOUS_OVER_SSL);
  public static final BMqttConnectionType UserLoginOverSSL = new BMqttConnectionType(USER_LOGIN_OVER_SSL);

  public static BMqttConnectionType make(int ordinal)
  {
    // Anonymous serves only as a handle to reach the range that all instances share, so make(2)
    // returns UserLoginOverSSL.
    return (BMqttConnectionType)Anonymous.getRange().get(ordinal, false);
  }

  public static BMqttConnectionType make(String tag)
  {
    // The tag must match a range value as spelled in the annotation, such as "AnonymousOverSSL".
    return (BMqttConnectionType)Anonymous.getRange().get(tag);
  }

  // The private constructor keeps the three static instances as the only ones created.
  private BMqttConnectionType(int ordinal) { super(ordinal); }

  // DEFAULT is the same object as UserLoginOverSSL, so a new value starts with login over SSL.
  public static final BMqttConnectionType DEFAULT = UserLoginOverSSL;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMqttConnectionType.class);

}
