/*
 * Shows the eight display layouts as a drop down and converts between a drop down position and a
 * layout value. Loading reads a layout's segment count and selects the matching position, and
 * saving turns the selected position into a BMilestoneDisplayLayoutTypesEnum ordinal. The two
 * translation tables and the ICONS array share one position order, so all three must change
 * together.
 */
package com.tridium.nmilestone.ui.display.layouts;

import com.tridium.nmilestone.display.enums.BMilestoneDisplayLayoutTypesEnum;
import com.tridium.videoDriver.display.BIVideoDisplayLayout;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamLayoutTypesEnumFE;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.CannotSaveException;

/**
 * A multistream field editor that allows users to select different layouts
 * depending on how many streams / cameras will be part of the display.
 */
public class BMilestoneDisplayLayoutTypesFE
  extends BVideoMultistreamLayoutTypesEnumFE
{
  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneDisplayLayoutTypesFE.class);

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    // Values that are not display layouts are ignored, and the current selection stays as it is.
    if(!(value instanceof BIVideoDisplayLayout))
      return;

    BIVideoDisplayLayout layout = (BIVideoDisplayLayout)value;
    listDropDown.setSelectedIndex(
      translateNumberOfSegmentsToIndex(layout.getNumberOfSegments()));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    // Save goes through the ordinal, while load goes through the segment count. For 13 segments,
    // load selects position 5, and save turns position 5 back into ordinal 13.
    return BMilestoneDisplayLayoutTypesEnum.make(
      translateIndexToOrdinal(listDropDown.getSelectedIndex()) );
  }

  // Maps a layout's segment count to its position in the drop down (see ICONS)
  public static int translateNumberOfSegmentsToIndex(int numberOfDisplaySegments)
  {
    // Segment counts outside the eight listed fall back to position 0, the single-stream layout.
    switch(numberOfDisplaySegments)
    {
    case 1:
      return 0;
    case 4:
      return 1;
    case 9:
      return 2;
    case 16:
      return 3;
    case 10:
       return 4;
    case 13:
       return 5;
    case 7:
      return 6;
    case 2:
      return 7;
    }

    // default
    return 0;
  }

  // Maps a drop down position to the layout enum ordinal
  public static int translateIndexToOrdinal(int index)
  {
    // Unknown positions map to ordinal 1, the single-stream layout.
    switch(index)
    {
    case 0:
      return 1;
    case 1:
      return 4;
    case 2:
      return 9;
    case 3:
      return 16;
    case 4:
      return 10;
    case 5:
      return 13;
    case 6:
      return 7;
    case 7:
      return 2;
    }

    // default
    return 1;
  }

  protected BImage[] getLayoutIcons()
  {
    return ICONS;
  }

  /**
   * The order matches the translation tables: index 4 is the 8+2 icon and index 7 the
   * picture-in-picture icon.
   */
  public static final BImage[] ICONS =
  {
      BImage.make("module://videoDriver/icons/oneVideoPlayer.png"),
      BImage.make("module://videoDriver/icons/grid2x2.png"),
      BImage.make("module://videoDriver/icons/grid3x3.png"),
      BImage.make("module://videoDriver/icons/grid4x4.png"),
      BImage.make("module://nmilestone/icons/grid_8_+_2.png"),
      BImage.make("module://nmilestone/icons/grid_12_+_1.png"),
      BImage.make("module://nmilestone/icons/grid_4_+_3.png"),
      BImage.make("module://nmilestone/icons/p_in_p_top_left.png")
  };
}
