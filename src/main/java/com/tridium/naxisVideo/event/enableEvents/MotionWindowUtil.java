package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;

public class MotionWindowUtil {

  public MotionWindowUtil(BAxisVideoCamera avCamera) {
    this.avCamera = avCamera;
  }

  /**
   * Returns a parameter id like "Motion.M.77". This means that there is already a motion window in
   * the Axis which is configured with the same motion name directly from a query otherwise it
   * creates a motion window and returns a id like "Motion.M.77".
   **/
  public String getMotionWindowId(String axisMotionWindowName) throws AxisParameterUtil.ReadGroupException,
      AxisParameterUtil.UnableToAddGroupException {

    // we need conversion because of some issues with vapix
    axisMotionWindowName = axisMotionWindowName.replaceAll("[^\\w\\d\\s]", "_");
    axisMotionWindowName = axisMotionWindowName.replaceAll("\\s+", " ");
    String mId;
    try {
      String motionNameKey = AxisParameterUtil.queryGroup(this.avCamera, "Motion.*.Name",
          axisMotionWindowName);

      // For "Motion.M77.Name" the text between the first and last dots, "M77", is the window id.
      int firstDot = motionNameKey.indexOf('.');
      int lastDot = motionNameKey.lastIndexOf('.');

      mId = motionNameKey.substring(firstDot + 1, lastDot);

      // The found id has no "Motion." prefix, while a created one does, so the two paths differ in
      // format.
      return mId;

    } catch (AxisParameterUtil.ParameterNotFoundException e) {
      // there isn't a motion window with this name, we need to add one and return the id

      mId = AxisParameterUtil.addParameterGroup(this.avCamera,
          "Motion&template=motion&Motion.M.Name=" + axisMotionWindowName
              + "&Motion.M.ImageSource=0&Motion.M.Left=0&Motion.M.Right"
              + "=9999&Motion.M.Top=0&Motion.M.Bottom=9999&Motion.M.ObjectSize=5");

      return "Motion." + mId;
    }
  }

  protected BAxisVideoCamera avCamera;

}
