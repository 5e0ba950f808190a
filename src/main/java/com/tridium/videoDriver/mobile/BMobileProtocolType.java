package com.tridium.videoDriver.mobile;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMobileProtocolType
    extends BFrozenEnum
{
  /*-
    class BMobileProtocolType
    {
      enum
      {
        rtsp
        http
        tcp
      }
    }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

  public static final int RTSP  = 0;
  /**
   * The ordinals must stay 0, 1 and 2 in this order because make(int) and saved values rely on
   * them.
   */
  public static final int HTTP  = 1;
  public static final int TCP  = 2;

  public static final BMobileProtocolType rtsp = new BMobileProtocolType(RTSP);
  public static final BMobileProtocolType http = new BMobileProtocolType(HTTP);
  public static final BMobileProtocolType tcp = new BMobileProtocolType(TCP);

  public static BMobileProtocolType make(int ordinal)
  {
    // Any range member can serve for the lookup; the false argument asks get not to fall back to
    // another value for an unknown ordinal.
    return (BMobileProtocolType)rtsp.getRange().get(ordinal, false);
  }

  public static BMobileProtocolType make(String tag)
  {
    // Looks up by tag, which must exactly match rtsp, http or tcp.
    return (BMobileProtocolType)rtsp.getRange().get(tag);
  }

  /**
   * The default protocol type, rtsp.
   */
  public static final BMobileProtocolType DEFAULT = BMobileProtocolType.rtsp;

  /**
   * Private constructor with ordinal.
   */
  private BMobileProtocolType(int ordinal) {
    super(ordinal);
  }

  @Override
  public Type getType() { return TYPE; }

  /**
   * Static type singleton for BMobileProtocolType.
   */
  public static final Type TYPE = Sys.loadType(BMobileProtocolType.class);

  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
