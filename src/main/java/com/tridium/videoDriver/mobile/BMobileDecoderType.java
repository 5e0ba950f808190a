package com.tridium.videoDriver.mobile;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMobileDecoderType
    extends BFrozenEnum
{
  /*-
    class BMobileDecoderType
    {
      enum
      {
        mjpeg
        mpeg4
        h264
      }
    }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

  public static final int MJPEG  = 0;
  /**
   * The ordinals must stay 0, 1 and 2 in this order because make(int) and saved values rely on
   * them.
   */
  public static final int MPEG_4  = 1;
  public static final int H_264  = 2;

  public static final BMobileDecoderType mjpeg = new BMobileDecoderType(MJPEG);
  public static final BMobileDecoderType mpeg4 = new BMobileDecoderType(MPEG_4);
  public static final BMobileDecoderType h264 = new BMobileDecoderType(H_264);

  public static BMobileDecoderType make(int ordinal)
  {
    // Any range member can serve for the lookup; the false argument asks get not to fall back to
    // another value for an unknown ordinal.
    return (BMobileDecoderType)mjpeg.getRange().get(ordinal, false);
  }

  public static BMobileDecoderType make(String tag)
  {
    // Looks up by tag, which must exactly match mjpeg, mpeg4 or h264.
    return (BMobileDecoderType)mjpeg.getRange().get(tag);
  }

  /**
   * The default decoder type, mjpeg.
   */
  public static final BMobileDecoderType DEFAULT = BMobileDecoderType.mjpeg;

  /**
   * Private constructor with ordinal.
   */
  private BMobileDecoderType(int ordinal) {
    super(ordinal);
  }

  @Override
  public Type getType() { return TYPE; }

  /**
   * Static type singleton for BMobileDecoderType.
   */
  public static final Type TYPE = Sys.loadType(BMobileDecoderType.class);

  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
