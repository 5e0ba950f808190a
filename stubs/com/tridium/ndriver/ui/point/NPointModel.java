// Stand-in for the developer driver toolkit's point manager model (com.tridium.ndriver.ui.point).
package com.tridium.ndriver.ui.point;

import javax.baja.driver.ui.point.PointModel;

public class NPointModel extends PointModel
{
  public NPointModel(BNPointManager manager) { super(manager); }
}
