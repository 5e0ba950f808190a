package com.tridium.videoDriver.ui.display;

import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayLayout;
import com.tridium.videoDriver.enums.BVideoMultistreamLayoutTypesEnum;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.camera.BVideoLayerPane;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamGrid2x2Pane;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamGrid3x3Pane;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamLayoutTypesEnumFE;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The view of a video display (video wall): a layout chooser above a multistream pane whose
 * cells show the display's cameras. Switching the layout (switchVideoLayout) builds the pane of
 * the chosen layout, puts a video player for each camera ord into its cells, and maps the
 * cameras to that layout on the display.
 */
@NiagaraType
public class BVideoDisplayView
  extends BWbComponentView
{
  public static final Action switchVideoLayout = newAction(0, null);
  public void switchVideoLayout() { invoke(switchVideoLayout, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDisplayView.class);

  public static final Lexicon LEX = Lexicon.make("videoDriver");

  /** The most cameras a layout shows. */
  public static final int MAX_CAMERAS = 16;

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    display = (BIVideoDisplay)value;
    BComplex multistream = display.getVideoDisplayMultistream();
    multistreamViewerCameraOrds = new BOrd[MAX_CAMERAS];
    for (int i = 0; i < MAX_CAMERAS; i++)
    {
      Object ord = multistream == null ? null : multistream.get("camera" + (i + 1));
      multistreamViewerCameraOrds[i] = ord instanceof BOrd ? (BOrd)ord : BOrd.NULL;
    }
    videoLayoutChooserFE = getLayoutChooserFE();
    if (display.getCurrentLayout() != null) videoLayoutChooserFE.loadValue((BObject)display.getCurrentLayout());
    BButton switchButton = new BButton(LEX.getText("VideoDisplayView.switchLayout", "Switch Layout"));
    linkTo("switchLink", switchButton, BButton.actionPerformed, switchVideoLayout);
    BEdgePane top = new BEdgePane();
    top.setCenter(videoLayoutChooserFE);
    top.setRight(switchButton);
    layout = new BEdgePane();
    layout.setTop(top);
    layout.setCenter(getDefaultLayoutPane());
    setContent(layout);
    doSwitchVideoLayout();
  }

  /** The chooser of the display's layouts. */
  protected BWbFieldEditor getLayoutChooserFE()
  {
    return new BVideoMultistreamLayoutTypesEnumFE();
  }

  /** The pane shown until the cameras are mapped: the chosen layout with empty players. */
  public BPane getDefaultLayoutPane()
  {
    BPane pane = new BVideoMultistreamGrid2x2Pane();
    for (Property p : pane.getPropertiesArray())
      if (p.getName().startsWith("row")) pane.set(p, new BVideoPlayer());
    return pane;
  }

  public void doSwitchVideoLayout()
    throws Exception
  {
    BVideoMultistreamLayoutTypesEnum chosen = (BVideoMultistreamLayoutTypesEnum)videoLayoutChooserFE.saveValue();
    BPane pane;
    Property[] cells;
    switch (chosen.getOrdinal())
    {
      case BVideoMultistreamLayoutTypesEnum.ONE_VIDEO_PLAYER:
        pane = new BEdgePane();
        cells = new Property[] { BEdgePane.center };
        break;
      case BVideoMultistreamLayoutTypesEnum.GRID_3X_3:
        pane = new BVideoMultistreamGrid3x3Pane();
        cells = cells(pane);
        break;
      default:
        pane = new BVideoMultistreamGrid2x2Pane();
        cells = cells(pane);
    }
    BOrd[] ords = new BOrd[cells.length];
    System.arraycopy(multistreamViewerCameraOrds, 0, ords, 0, cells.length);
    switchVideoLayout(pane, ords, cells);
  }

  private static Property[] cells(BPane pane)
  {
    return java.util.Arrays.stream(pane.getPropertiesArray()).filter(p -> p.getName().startsWith("row")).toArray(Property[]::new);
  }

  /**
   * Shows the new layout pane with a video player for each camera ord in the cell of the same
   * index, and maps the cameras to the chosen layout on the display.
   */
  protected void switchVideoLayout(BPane newLayoutPane, BOrd[] newCameraOrds, Property[] newLayoutPaneProperties)
    throws Exception
  {
    for (int i = 0; i < newLayoutPaneProperties.length; i++)
    {
      BVideoPlayer player = new BVideoPlayer();
      player.setVideoSourceOrd(i < newCameraOrds.length ? newCameraOrds[i] : BOrd.NULL);
      BVideoLayerPane cell = new BVideoLayerPane();
      cell.add("videoPlayer", player);
      newLayoutPane.set(newLayoutPaneProperties[i], cell);
    }
    layout.setCenter(newLayoutPane);
    Object chosen = videoLayoutChooserFE.saveValue();
    if (chosen instanceof BIVideoDisplayLayout) display.mapCamerasToLayout(newCameraOrds, (BIVideoDisplayLayout)chosen);
  }

  protected BWbFieldEditor videoLayoutChooserFE;
  protected BOrd[] multistreamViewerCameraOrds = new BOrd[0];
  protected BIVideoDisplay display;
  private BEdgePane layout;
}
