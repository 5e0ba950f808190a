/*
 * Lists the kinds of message exchanged with the I/O side. The ordinal of the chosen constant
 * becomes the first byte of every encoded message, written by EdgeIoMessage.toByteArray. Each
 * message class fixes its constant in its constructor; UpdateAnalog, for example, always uses
 * updateAnalog, so the first byte of its encoding is 5. The tag, not the ordinal, heads the trace
 * text.
 */
package com.tridium.edgeIo.messages;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(range = {@Range(value = "unknown", ordinal = 0), @Range(value = "initAnalog", ordinal = 1),
                      @Range(value = "initDigital", ordinal = 2), @Range(value = "stopAnalog", ordinal = 3),
                      @Range(value = "stopDigital", ordinal = 4), @Range(value = "updateAnalog", ordinal = 5),
                      @Range(value = "updateDigital", ordinal = 6), @Range(value = "setDriverParam", ordinal = 7),
                      @Range(value = "updateCount", ordinal = 8), @Range(value = "heartBeat", ordinal = 9)},
             defaultValue = "unknown")
public final class BEdgeIoMessageTypeEnum extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Enum Range Definition
  public static final int UNKNOWN = 0;
  // These ordinals are the type codes sent on the wire, so renumbering one changes what the other
  // end receives. They are written as unsigned 8 bits, which limits any new value to 0 through
  // 255.
  public static final int INIT_ANALOG = 1;
  public static final int INIT_DIGITAL = 2;
  public static final int STOP_ANALOG = 3;
  public static final int STOP_DIGITAL = 4;
  public static final int UPDATE_ANALOG = 5;
  public static final int UPDATE_DIGITAL = 6;
  public static final int SET_DRIVER_PARAM = 7;
  public static final int UPDATE_COUNT = 8;
  public static final int HEART_BEAT = 9;
  
  // unknown keeps ordinal 0 and is also the default, so a message built from DEFAULT sends a zero
  // type byte.
  public static final BEdgeIoMessageTypeEnum unknown = new BEdgeIoMessageTypeEnum(UNKNOWN);
  public static final BEdgeIoMessageTypeEnum initAnalog = new BEdgeIoMessageTypeEnum(INIT_ANALOG);
  public static final BEdgeIoMessageTypeEnum initDigital = new BEdgeIoMessageTypeEnum(INIT_DIGITAL);
  public static final BEdgeIoMessageTypeEnum stopAnalog = new BEdgeIoMessageTypeEnum(STOP_ANALOG);
  public static final BEdgeIoMessageTypeEnum stopDigital = new BEdgeIoMessageTypeEnum(STOP_DIGITAL);
  public static final BEdgeIoMessageTypeEnum updateAnalog = new BEdgeIoMessageTypeEnum(UPDATE_ANALOG);
  public static final BEdgeIoMessageTypeEnum updateDigital = new BEdgeIoMessageTypeEnum(UPDATE_DIGITAL);
  public static final BEdgeIoMessageTypeEnum setDriverParam = new BEdgeIoMessageTypeEnum(SET_DRIVER_PARAM);
  public static final BEdgeIoMessageTypeEnum updateCount = new BEdgeIoMessageTypeEnum(UPDATE_COUNT);
  public static final BEdgeIoMessageTypeEnum heartBeat = new BEdgeIoMessageTypeEnum(HEART_BEAT);

  public static BEdgeIoMessageTypeEnum make(int ordinal)
  {
    // Turns a received type byte back into its constant through the range shared by all ten
    // values.
    return (BEdgeIoMessageTypeEnum)unknown.getRange().get(ordinal, false);
  }

  public static BEdgeIoMessageTypeEnum make(String tag)
  {
    // Looks a constant up by its tag, such as "heartBeat" for ordinal 9.
    return (BEdgeIoMessageTypeEnum)unknown.getRange().get(tag);
  }
  //endregion Enum Range Definition

  //region Constructor
  private BEdgeIoMessageTypeEnum(int ordinal)
  {
    super(ordinal);
  }
  //endregion Constructor

  //region Default
  public static final BEdgeIoMessageTypeEnum DEFAULT = unknown;
  //endregion Default
  
  //region Type
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoMessageTypeEnum.class);
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
}
