// Stand-in for the developer driver toolkit's point manager controller (com.tridium.ndriver.ui.point).
package com.tridium.ndriver.ui.point;

import javax.baja.driver.ui.point.PointController;

public class NPointController extends PointController
{
  public NPointController(BNPointManager manager) { super(manager); }
}
