/*
 * Builds and swaps the multistream layout of a Milestone video display view. The layout picked in
 * the inherited chooser editor is read back as a BMilestoneDisplayLayoutTypesEnum, and its ordinal
 * selects three matching pieces: a container pane, that pane's named slot properties, and the
 * first camera ords from the inherited camera list. doSwitchVideoLayout hands all three to the
 * inherited switchVideoLayout, while getDefaultLayoutPane fills each slot with a placeholder
 * player and a loading label instead. Every step wraps any failure in a BajaRuntimeException whose
 * message is the cause's text.
 */
package com.tridium.nmilestone.ui.display;

import com.tridium.nmilestone.display.BMilestoneVideoDisplay;
import com.tridium.nmilestone.display.enums.BMilestoneDisplayLayoutTypesEnum;
import com.tridium.nmilestone.ui.display.layouts.BMilestoneDisplayLayoutTypesFE;
import com.tridium.nmilestone.ui.display.layouts.BMilestoneMultiStreamGrid_12_plus_1_Pane;
import com.tridium.nmilestone.ui.display.layouts.BMilestoneMultiStreamGrid_4_plus_3_Pane;
import com.tridium.nmilestone.ui.display.layouts.BMilestoneMultiStreamGrid_8_plus_2_Pane;
import com.tridium.nmilestone.ui.display.layouts.BMilestoneMultiStreamGrid_PinPTopLeft_Pane;
import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.camera.BVideoLayerPane;
import com.tridium.videoDriver.ui.display.BVideoDisplayView;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamGrid2x2Pane;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamGrid3x3Pane;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamGrid4x4Pane;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * View of a Milestone video display that lets the user switch
 * between the available multistream layouts.
 */
public class BMilestoneVideoDisplayView
  extends BVideoDisplayView
{
  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneVideoDisplayView.class);


  /**
   * The pane, ords and slot properties are all derived from one enum value, so the pane's slots
   * and the cameras come from the same layout choice.
   */
  public void doSwitchVideoLayout()
  {
    try
    {
      // The cast holds when the chooser is the editor made by getLayoutChooserFE, whose
      // doSaveValue returns this enum type.
      BMilestoneDisplayLayoutTypesEnum multistreamLayout = (BMilestoneDisplayLayoutTypesEnum)videoLayoutChooserFE.saveValue();

      BPane newLayoutPane = this.getNewVideoMultistreamPaneForLayout(multistreamLayout);

      BOrd[] newCameraOrds = this.getNewVideoCameraOrdsForLayout(multistreamLayout);
      Property[] newLayoutPaneProperties = this.getNewVideoMultistreamPanePropertiesLayout(
        multistreamLayout);

      // For ordinal 13 this passes a 12+1 grid pane, thirteen slot properties starting with
      // topLeft, and the first thirteen camera ords.
      this.switchVideoLayout(newLayoutPane, newCameraOrds,
        newLayoutPaneProperties);
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("Unable to switch layout: "+e);
    }
  }

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    // Any value that is not a BMilestoneVideoDisplay fails this cast with a ClassCastException
    // before the base view loads it.
    BMilestoneVideoDisplay display = (BMilestoneVideoDisplay)value;

    super.doLoadValue(value, context);
  }

  /**
   * Each call creates a new editor instance.
   */
  protected BWbFieldEditor getLayoutChooserFE()
  {
    return new BMilestoneDisplayLayoutTypesFE();
  }

  /**
   * Builds a pane for the current choice without cameras, so every slot shows the loading icon and
   * text in place of a stream.
   */
  public BPane getDefaultLayoutPane()
  {
    try
    {
      BMilestoneDisplayLayoutTypesEnum multistreamLayout = (BMilestoneDisplayLayoutTypesEnum)videoLayoutChooserFE.saveValue();

      BPane layoutPane = this.getNewVideoMultistreamPaneForLayout(multistreamLayout);

      Property[] videoPlayerProperties =
        this.getNewVideoMultistreamPanePropertiesLayout(multistreamLayout);

      // There is one pass per slot property: for ordinal 1 only the edge pane's center, and for
      // ordinal 4 the four cells of the 2x2 grid.
      for(int i = 0; i < videoPlayerProperties.length; i++)
      {
        // Each slot gets its own layer pane, built new on every pass, with a placeholder player as
        // its first child, in an inset border with null insets.
        BVideoLayerPane layerPane = new BVideoLayerPane();
        layerPane.add("dummyVideoPlayer",
          new BBorderPane(new BVideoPlayer(),
            BBorder.inset,
            BInsets.NULL));

        // The icon and text come from lexicon keys, shown in the theme's large bold label font and
        // centered in an edge pane added as the second layer.
        BEdgePane loadingPane = new BEdgePane();
        BLabel loadingLabel = new BLabel(
          BImage.make(LEX.getText("VideoMultistreamViewer.Loading.Icon")),
          LEX.getText("VideoMultistreamViewer.Loading.Label"));
        loadingLabel.setFont(Theme.label().getLargeBoldFont());
        loadingPane.setCenter(loadingLabel);
        layerPane.add("loadingPane", loadingPane);

        // Slot order is decided by getNewVideoMultistreamPanePropertiesLayout, and the loop makes
        // exactly one layer pane per listed slot.
        layoutPane.set(videoPlayerProperties[i], layerPane);
      }

      return layoutPane;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("Unable to switch layout: "+e);
    }
  }
  
  // Layout ordinals equal the number of segments in the layout
  protected BPane getNewVideoMultistreamPaneForLayout(BMilestoneDisplayLayoutTypesEnum displayLayout) 
  {
    try
    {
      // Ordinal 1 yields a plain edge pane and 2 the picture-in-picture pane. Any ordinal not
      // listed falls through to the 2x2 grid, the same fallback the slot property method uses, so
      // pane and properties stay consistent for unknown values.
      switch(displayLayout.getOrdinal())
      {
      case 1:
        return new BEdgePane();
      case 4:
        return new BVideoMultistreamGrid2x2Pane();
      case 9:
        return new BVideoMultistreamGrid3x3Pane();
      case 16:
        return new BVideoMultistreamGrid4x4Pane();
      case 7:
        return new BMilestoneMultiStreamGrid_4_plus_3_Pane();
      case 10:
        return new BMilestoneMultiStreamGrid_8_plus_2_Pane();
      case 13:
        return new BMilestoneMultiStreamGrid_12_plus_1_Pane();
      case 2:
        return new BMilestoneMultiStreamGrid_PinPTopLeft_Pane();
      }
        
      // default
      return  new BVideoMultistreamGrid2x2Pane();
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("Unable to switch layout: "+e);
    }
  }
  
  /**
   * Copies the first N inherited camera ords in array order, where N is the layout's segment
   * count. If that array holds fewer than N ords, the indexing throws and surfaces as the
   * BajaRuntimeException below.
   */
  protected BOrd[] getNewVideoCameraOrdsForLayout(BMilestoneDisplayLayoutTypesEnum layout)
  {
  try
  {
    // For example, a layout that reports 10 segments takes ords 0 through 9.
    int numberOfOrds = layout.getNumberOfSegments();

    Array<BOrd> multistreamOrds = new Array<BOrd>(BOrd.class);
    for(int i = 0; i < numberOfOrds; i++)
    {
        multistreamOrds.add(multistreamViewerCameraOrds[i]);
    }

    return (BOrd[])multistreamOrds.trim();
  }
  catch(Exception e)
  {
    throw new BajaRuntimeException("Unable to switch layout: "+e);
  }
  }

  /**
   * Lists the named slots of the pane built for the same ordinal. Each case returns exactly as
   * many properties as its ordinal, and unknown ordinals return the four 2x2 cells to match the
   * default pane.
   */
  protected Property[] getNewVideoMultistreamPanePropertiesLayout(BMilestoneDisplayLayoutTypesEnum displayLayout) 
  {
    try
    {
      switch(displayLayout.getOrdinal())
      {
      case 1:
        return new Property[]{ BEdgePane.center };
      case 4:
        return new Property[]
            { BVideoMultistreamGrid2x2Pane.row1Col1, BVideoMultistreamGrid2x2Pane.row1Col2,
              BVideoMultistreamGrid2x2Pane.row2Col1, BVideoMultistreamGrid2x2Pane.row2Col2};     
      case 9:
        return new Property[]
            { BVideoMultistreamGrid3x3Pane.row1Col1, BVideoMultistreamGrid3x3Pane.row1Col2, BVideoMultistreamGrid3x3Pane.row1Col3, 
              BVideoMultistreamGrid3x3Pane.row2Col1, BVideoMultistreamGrid3x3Pane.row2Col2, BVideoMultistreamGrid3x3Pane.row2Col3,
              BVideoMultistreamGrid3x3Pane.row3Col1, BVideoMultistreamGrid3x3Pane.row3Col2, BVideoMultistreamGrid3x3Pane.row3Col3 };
      case 16:
        return new Property[]
           { BVideoMultistreamGrid4x4Pane.row1Col1, BVideoMultistreamGrid4x4Pane.row1Col2, 
             BVideoMultistreamGrid4x4Pane.row1Col3, BVideoMultistreamGrid4x4Pane.row1Col4,
             BVideoMultistreamGrid4x4Pane.row2Col1, BVideoMultistreamGrid4x4Pane.row2Col2, 
             BVideoMultistreamGrid4x4Pane.row2Col3, BVideoMultistreamGrid4x4Pane.row2Col4,
             BVideoMultistreamGrid4x4Pane.row3Col1, BVideoMultistreamGrid4x4Pane.row3Col2, 
             BVideoMultistreamGrid4x4Pane.row3Col3, BVideoMultistreamGrid4x4Pane.row3Col4,
             BVideoMultistreamGrid4x4Pane.row4Col1, BVideoMultistreamGrid4x4Pane.row4Col2, 
             BVideoMultistreamGrid4x4Pane.row4Col3, BVideoMultistreamGrid4x4Pane.row4Col4 };
      case 7:
        // The three large quadrants come first, then the four small cells of the bottom-right
        // quadrant, row by row.
        return new Property[]
          { BMilestoneMultiStreamGrid_4_plus_3_Pane.topLeft, BMilestoneMultiStreamGrid_4_plus_3_Pane.topRight, BMilestoneMultiStreamGrid_4_plus_3_Pane.bottomLeft,
            BMilestoneMultiStreamGrid_4_plus_3_Pane.row3Col3, BMilestoneMultiStreamGrid_4_plus_3_Pane.row3Col4, 
            BMilestoneMultiStreamGrid_4_plus_3_Pane.row4Col3, BMilestoneMultiStreamGrid_4_plus_3_Pane.row4Col4 };
      case 10:
        return new Property[]
          { BMilestoneMultiStreamGrid_8_plus_2_Pane.row1Col1, BMilestoneMultiStreamGrid_8_plus_2_Pane.row1Col2,
            BMilestoneMultiStreamGrid_8_plus_2_Pane.row1Col3, BMilestoneMultiStreamGrid_8_plus_2_Pane.row1Col4,
            BMilestoneMultiStreamGrid_8_plus_2_Pane.row2Col1, BMilestoneMultiStreamGrid_8_plus_2_Pane.row2Col2,
            BMilestoneMultiStreamGrid_8_plus_2_Pane.row2Col3, BMilestoneMultiStreamGrid_8_plus_2_Pane.row2Col4, 
            BMilestoneMultiStreamGrid_8_plus_2_Pane.bottomLeft, BMilestoneMultiStreamGrid_8_plus_2_Pane.bottomRight };
      case 13:
     // The large topLeft slot comes first, then the remaining twelve cells in row order, skipping
     // the four cells that topLeft covers.
     return new Property[]
          { BMilestoneMultiStreamGrid_12_plus_1_Pane.topLeft, BMilestoneMultiStreamGrid_12_plus_1_Pane.row1Col3,
              BMilestoneMultiStreamGrid_12_plus_1_Pane.row1Col4, BMilestoneMultiStreamGrid_12_plus_1_Pane.row2Col3,
              BMilestoneMultiStreamGrid_12_plus_1_Pane.row2Col4, BMilestoneMultiStreamGrid_12_plus_1_Pane.row3Col1,
              BMilestoneMultiStreamGrid_12_plus_1_Pane.row3Col2, BMilestoneMultiStreamGrid_12_plus_1_Pane.row3Col3,
              BMilestoneMultiStreamGrid_12_plus_1_Pane.row3Col4, BMilestoneMultiStreamGrid_12_plus_1_Pane.row4Col1,
              BMilestoneMultiStreamGrid_12_plus_1_Pane.row4Col2, BMilestoneMultiStreamGrid_12_plus_1_Pane.row4Col3,
              BMilestoneMultiStreamGrid_12_plus_1_Pane.row4Col4 };
      case 2:
        return new Property[]
        { BMilestoneMultiStreamGrid_PinPTopLeft_Pane.bigOne, BMilestoneMultiStreamGrid_PinPTopLeft_Pane.littleOne };
      }
        
      // default
      return new Property[]
          { BVideoMultistreamGrid2x2Pane.row1Col1, BVideoMultistreamGrid2x2Pane.row1Col2,
              BVideoMultistreamGrid2x2Pane.row2Col1, BVideoMultistreamGrid2x2Pane.row2Col2};      
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("Unable to switch layout: "+e);
    }
  }
}
