/*
 * Edits a video camera's information, and controls which PTZ capability checkboxes the user may
 * change. doLoadValue keeps the loaded value so that updateEnabledFlagOnCheckboxes can find its
 * parent. When that parent is a BMilestoneCamera, the camera's auto-set-PTZ flag decides whether
 * the "all", pan/tilt, zoom and move-to-preset boxes are locked or editable. Store-preset, iris
 * and focus are disabled and unchecked at the end of every update.
 */
package com.tridium.nmilestone.ui;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.nvideo.ui.BVideoCameraInfoFE;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneCameraInfoFE
    extends BVideoCameraInfoFE
{

////////////////////////////////////////////////////////////////
// doLoadValue
////////////////////////////////////////////////////////////////

  BVideoCameraInfo loadedValue;

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The value is stored before delegating to the superclass, so loadedValue is already set if
    // that load reaches updateEnabledFlagOnCheckboxes.
    loadedValue = (BVideoCameraInfo)value;
    super.doLoadValue(value,cx);
  }

////////////////////////////////////////////////////////////////
// updateEnabledFlagOnCheckboxes
////////////////////////////////////////////////////////////////

  protected void updateEnabledFlagOnCheckboxes()
  {
    super.updateEnabledFlagOnCheckboxes();
    // A parent that is not a Milestone camera skips the whole block, and the PTZ boxes keep
    // whatever state the superclass gave them.
    if (loadedValue.getParent() instanceof BMilestoneCamera)
    {
      BMilestoneCamera camera = (BMilestoneCamera)loadedValue.getParent();
      if (camera != null)
      {
        try
        {
          // Syncing the component space and leasing the camera bring the local proxy up to date,
          // so getAutoSetPtzSupport reflects the station's current value.
          camera.getComponentSpace().sync();
          camera.lease();
          // When the camera sets PTZ support automatically, the four boxes are locked so the user
          // cannot override it; otherwise all four are editable.
          if (camera.getAutoSetPtzSupport())
          {
            allEnabledCheckBox.setEnabled(false);
            supportsPanTilt.setEnabled(false);
            supportsZoom.setEnabled(false);
            supportsMoveToPreset.setEnabled(false);
          }
          else
          {
            allEnabledCheckBox.setEnabled(true);
            supportsPanTilt.setEnabled(true);
            supportsZoom.setEnabled(true);
            supportsMoveToPreset.setEnabled(true);
          }
        }
        catch (Exception x)
        {
        // Errors are ignored so the editor stays usable.
        }
      }
    }
    // These run after the camera checks and even when those checks threw, so the three
    // capabilities are off in every case.
    supportsStorePreset.setEnabled(false);
    supportsStorePreset.setSelected(false);
    supportsIris.setEnabled(false);
    supportsIris.setSelected(false);
    supportsFocus.setEnabled(false);
    supportsFocus.setSelected(false);
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BMilestoneCameraInfoFE.class);

}
