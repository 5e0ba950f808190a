/*
 * Defines a frozen enum of NTP host roles with three ordinals: 0 server, 1 serverTimeOnly and 2
 * client. These mirror the NiagaraEnum annotation's range, and the make methods map an ordinal or
 * tag back to its singleton.
 */
package com.tridium.platform.posix;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  An enumeration of NTP interchange roles.
 *
 */
@NiagaraType
@NiagaraEnum(range = {@Range(value = "server", ordinal = 0),
        @Range(value = "serverTimeOnly", ordinal = 1),
        @Range(value = "client", ordinal = 2)},
        defaultValue = "server")
public final class BNtpHostMode extends BFrozenEnum {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int SERVER = 0;
  public static final int SERVER_TIME_ONLY = 1;
  public static final int CLIENT = 2;

  // Each constructor argument must keep matching the annotation's ordinal for that tag.
  public static final BNtpHostMode server = new BNtpHostMode(SERVER);
  public static final BNtpHostMode serverTimeOnly = new BNtpHostMode(SERVER_TIME_ONLY);
  public static final BNtpHostMode client = new BNtpHostMode(CLIENT);

  // This matches the annotation's defaultValue of server.
  public static final BNtpHostMode DEFAULT = server;
  

  /** Get the singleton range for this type. */
  public static BNtpHostMode make(int ordinal)
  {
    // Any instance reaches the type-wide range, so server is used for the lookup; for example,
    // make(2) yields client.
    return (BNtpHostMode)server.getRange().get(ordinal, false);
  }

  public static BNtpHostMode make(String tag)
  {
    return (BNtpHostMode)server.getRange().get(tag);
  }

  /** Private constructor. */
  private BNtpHostMode(int ordinal)
  {
    super(ordinal);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpHostMode.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
