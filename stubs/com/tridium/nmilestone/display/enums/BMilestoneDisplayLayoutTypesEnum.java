// Stand-in for the video-management-server camera driver (com.tridium.nmilestone.display.enums):
// the layouts of the server's video display; each ordinal is the layout's number of segments.
package com.tridium.nmilestone.display.enums;

import com.tridium.videoDriver.display.BIVideoDisplayLayout;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMilestoneDisplayLayoutTypesEnum
  extends BFrozenEnum
  implements BIVideoDisplayLayout
{
  private BMilestoneDisplayLayoutTypesEnum(int ordinal) { super(ordinal); }

  public static final BMilestoneDisplayLayoutTypesEnum oneVideoPlayer = new BMilestoneDisplayLayoutTypesEnum(1);
  public static final BMilestoneDisplayLayoutTypesEnum pictureInPictureTopLeft = new BMilestoneDisplayLayoutTypesEnum(2);
  public static final BMilestoneDisplayLayoutTypesEnum grid2x2 = new BMilestoneDisplayLayoutTypesEnum(4);
  public static final BMilestoneDisplayLayoutTypesEnum grid4plus3 = new BMilestoneDisplayLayoutTypesEnum(7);
  public static final BMilestoneDisplayLayoutTypesEnum grid3x3 = new BMilestoneDisplayLayoutTypesEnum(9);
  public static final BMilestoneDisplayLayoutTypesEnum grid8plus2 = new BMilestoneDisplayLayoutTypesEnum(10);
  public static final BMilestoneDisplayLayoutTypesEnum grid12plus1 = new BMilestoneDisplayLayoutTypesEnum(13);
  public static final BMilestoneDisplayLayoutTypesEnum grid4x4 = new BMilestoneDisplayLayoutTypesEnum(16);

  public static BMilestoneDisplayLayoutTypesEnum make(int ordinal) { return (BMilestoneDisplayLayoutTypesEnum)oneVideoPlayer.getRange().get(ordinal, false); }

  public int getNumberOfSegments() { return getOrdinal(); }
  public BIVideoDisplayLayout getSingleSegmentLayout() { return oneVideoPlayer; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneDisplayLayoutTypesEnum.class);
}
