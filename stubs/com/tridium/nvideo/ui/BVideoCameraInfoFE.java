// Stand-in for the video network driver framework's workbench editors (com.tridium.nvideo.ui): the
// field editor of a camera's control support: one check box a control, and one that ticks them
// all; drivers adjust which boxes are enabled (updateEnabledFlagOnCheckboxes).
package com.tridium.nvideo.ui;

import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BVideoCameraInfoFE
  extends BWbFieldEditor
{
  public BVideoCameraInfoFE()
  {
    BGridPane grid = new BGridPane(1);
    for (BCheckBox box : boxes()) grid.add(null, box);
    setContent(grid);
  }

  private BCheckBox[] boxes()
  {
    return new BCheckBox[] { allEnabledCheckBox, supportsPanTilt, supportsZoom, supportsMoveToPreset, supportsStorePreset, supportsIris, supportsFocus };
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BVideoCameraInfo info = (BVideoCameraInfo)value;
    supportsPanTilt.setSelected(info.getSupportsPanTilt());
    supportsZoom.setSelected(info.getSupportsZoom());
    supportsMoveToPreset.setSelected(info.getSupportsMoveToPreset());
    supportsStorePreset.setSelected(info.getSupportsStorePreset());
    supportsIris.setSelected(info.getSupportsIris());
    supportsFocus.setSelected(info.getSupportsFocus());
    allEnabledCheckBox.setSelected(info.getSupportsPanTilt() && info.getSupportsZoom() && info.getSupportsMoveToPreset()
      && info.getSupportsStorePreset() && info.getSupportsIris() && info.getSupportsFocus());
    updateEnabledFlagOnCheckboxes();
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BVideoCameraInfo info = (BVideoCameraInfo)value;
    info.setSupportsPanTilt(supportsPanTilt.isSelected());
    info.setSupportsZoom(supportsZoom.isSelected());
    info.setSupportsMoveToPreset(supportsMoveToPreset.isSelected());
    info.setSupportsStorePreset(supportsStorePreset.isSelected());
    info.setSupportsIris(supportsIris.isSelected());
    info.setSupportsFocus(supportsFocus.isSelected());
    return info;
  }

  /** Every box can be changed unless the editor is read only. */
  protected void updateEnabledFlagOnCheckboxes()
  {
    for (BCheckBox box : boxes()) box.setEnabled(!isReadonly());
  }

  protected BCheckBox allEnabledCheckBox = new BCheckBox("All");
  protected BCheckBox supportsPanTilt = new BCheckBox("Pan/Tilt");
  protected BCheckBox supportsZoom = new BCheckBox("Zoom");
  protected BCheckBox supportsMoveToPreset = new BCheckBox("Move To Preset");
  protected BCheckBox supportsStorePreset = new BCheckBox("Store Preset");
  protected BCheckBox supportsIris = new BCheckBox("Iris");
  protected BCheckBox supportsFocus = new BCheckBox("Focus");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoCameraInfoFE.class);
}
