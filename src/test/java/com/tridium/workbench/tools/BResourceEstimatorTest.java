package com.tridium.workbench.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.sys.BInteger;
import javax.baja.sys.BString;

import org.junit.jupiter.api.Test;

/** The resource estimator adds the multiplier to each count's units and caps history sizes. */
class BResourceEstimatorTest
{
  @Test
  void totalsTheEnteredCounts()
    throws Exception
  {
    BResourceEstimator view = new BResourceEstimator();
    view.loadValue(BString.DEFAULT);
    view.proxyPoints.loadValue(BInteger.make(2));
    view.devices.loadValue(BInteger.make(1));
    view.histCfg1Count.loadValue(BInteger.make(3));
    view.histCfg1Size.loadValue(BInteger.make(500000));
    view.alarmDbSize.loadValue(BInteger.make(7));

    view.calculate();
    // Medium (30%): 2 points 500 + 150, 1 device 5000 + 1500; 3 histories capped at 100000.
    assertEquals("650", view.proxyPointsTotal.getText());
    assertEquals("6,500", view.devicesTotal.getText());
    assertEquals("30,750", view.histCfg1Total.getText());
    assertEquals("37,907", view.result.getText());

    // Picking "None" recalculates at once through the drop-down's link.
    view.multiplierSize.pick(0);
    assertEquals("5,000", view.devicesTotal.getText());
  }
}
