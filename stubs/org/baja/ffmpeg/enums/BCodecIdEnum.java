// Stand-in for the framework's ffmpeg video module (org.baja.ffmpeg.enums): the codec ids of the
// decoder library, by their ordinal in it (MPEG-4 part 2 is 12, H.264 is 27).
package org.baja.ffmpeg.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCodecIdEnum
  extends BFrozenEnum
{
  private BCodecIdEnum(int ordinal) { super(ordinal); }

  public static final int FFMPEG_CODEC_ID_NONE = 0;
  public static final int FFMPEG_CODEC_ID_MPEG4 = 12;
  public static final int FFMPEG_CODEC_ID_H264 = 27;

  public static final BCodecIdEnum ffmpeg_CODEC_ID_NONE = new BCodecIdEnum(FFMPEG_CODEC_ID_NONE);
  public static final BCodecIdEnum ffmpeg_CODEC_ID_MPEG4 = new BCodecIdEnum(FFMPEG_CODEC_ID_MPEG4);
  public static final BCodecIdEnum ffmpeg_CODEC_ID_H264 = new BCodecIdEnum(FFMPEG_CODEC_ID_H264);

  public static BCodecIdEnum make(int ordinal) { return (BCodecIdEnum)ffmpeg_CODEC_ID_NONE.getRange().get(ordinal, false); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCodecIdEnum.class);
}
