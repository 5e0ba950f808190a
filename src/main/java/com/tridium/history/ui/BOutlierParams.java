package com.tridium.history.ui;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * BOutlierParams models the parameters of a rolling standard deviation
 * outlier filter.
 */
public class BOutlierParams
  extends BOptions
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // enabled
  ////////////////////////////////////////////////////////////////
  
  //region Property "enabled"
  
  /**
   * Slot for the {@code enabled} property.
   * @see com.tridium.history.ui.BOutlierParams#getEnabled
   * @see com.tridium.history.ui.BOutlierParams#setEnabled
   */
  public static final Property enabled = newProperty(0, false, null);
  
  /**
   * Get the {@code enabled} property.
   * @see com.tridium.history.ui.BOutlierParams#enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * @see com.tridium.history.ui.BOutlierParams#enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  //endregion Property "enabled"

  ////////////////////////////////////////////////////////////////
  // windowSize
  ////////////////////////////////////////////////////////////////
  
  //region Property "windowSize"
  
  /**
   * Slot for the {@code windowSize} property.
   * @see com.tridium.history.ui.BOutlierParams#getWindowSize
   * @see com.tridium.history.ui.BOutlierParams#setWindowSize
   */
  public static final Property windowSize = newProperty(0, 5, null);
  
  /**
   * Get the {@code windowSize} property.
   * @see com.tridium.history.ui.BOutlierParams#windowSize
   */
  public int getWindowSize() { return getInt(windowSize); }
  
  /**
   * Set the {@code windowSize} property.
   * @see com.tridium.history.ui.BOutlierParams#windowSize
   */
  public void setWindowSize(int v) { setInt(windowSize, v, null); }
  
  //endregion Property "windowSize"

  ////////////////////////////////////////////////////////////////
  // percentStdDev
  ////////////////////////////////////////////////////////////////
  
  //region Property "percentStdDev"
  
  /**
   * Slot for the {@code percentStdDev} property.
   * @see com.tridium.history.ui.BOutlierParams#getPercentStdDev
   * @see com.tridium.history.ui.BOutlierParams#setPercentStdDev
   */
  public static final Property percentStdDev = newProperty(0, 200, null);
  
  /**
   * Get the {@code percentStdDev} property.
   * @see com.tridium.history.ui.BOutlierParams#percentStdDev
   */
  public float getPercentStdDev() { return getFloat(percentStdDev); }
  
  /**
   * Set the {@code percentStdDev} property.
   * @see com.tridium.history.ui.BOutlierParams#percentStdDev
   */
  public void setPercentStdDev(float v) { setFloat(percentStdDev, v, null); }
  
  //endregion Property "percentStdDev"

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutlierParams.class);
  
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
