/*
 * Loads an empty point folder into the McQuay point manager and runs New, then checks that the
 * single new child is an analog input with the analog proxy extension. An enum point is then built
 * through the model's newInstance, outside the New command.
 */
package com.tridium.mcquay.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.mcquay.enums.BMcQuayMainEnum;
import com.tridium.mcquay.point.BMcQuayAI;
import com.tridium.mcquay.point.BMcQuayAnalogProxyExt;
import com.tridium.mcquay.point.BMcQuayEnum;
import com.tridium.mcquay.point.BMcQuayEnumProxyExt;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.MgrTypeInfo;

import org.junit.jupiter.api.Test;

/** New makes a McQuay point with the proxy extension of its kind; enum points get their enum type. */
class BMcQuayPointManagerTest
{
  @Test
  void newMakesPointsWithMatchingProxyExts() throws Exception
  {
    BPointFolder points = new BPointFolder();
    Sys.getStation().add("mcqPtMgr", points);
    BMcQuayPointManager mgr = new BMcQuayPointManager();
    mgr.loadValue(points);

    mgr.getController().newCommand.invoke();
    BComponent[] kids = points.getChildComponents();
    // One New makes exactly one point, shown as one table row.
    assertEquals(1, kids.length);
    assertTrue(kids[0] instanceof BMcQuayAI);
    assertTrue(((BMcQuayAI)kids[0]).getProxyExt() instanceof BMcQuayAnalogProxyExt);
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());

    // The enum point's proxy extension must come back with the current alarm value as its enum
    // type.
    BMcQuayEnum e = (BMcQuayEnum)mgr.getModel().newInstance(MgrTypeInfo.make(BMcQuayEnum.TYPE));
    assertEquals(BMcQuayMainEnum.McquayCurrentAlarm, ((BMcQuayEnumProxyExt)e.getProxyExt()).getEnumType());
  }
}
