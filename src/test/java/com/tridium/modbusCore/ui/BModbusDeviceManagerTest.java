package com.tridium.modbusCore.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.modbusCore.BModbusDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.driver.BDeviceFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** New makes that many devices at consecutive addresses, and refuses a range past the max address. */
class BModbusDeviceManagerTest
{
  @AfterEach
  void resetDialogs() { BDialog.responder = DEFAULT_RESPONDER; }

  static final java.util.function.ToIntFunction<BDialog> DEFAULT_RESPONDER = BDialog.responder;

  static List<BTextField> fields(BWidget w, List<BTextField> r)
  {
    if (w instanceof BTextField) r.add((BTextField)w);
    for (BWidget kid : w.getChildWidgets()) fields(kid, r);
    return r;
  }

  /** Answers the New dialog with count and start address, and cancels it when it comes again. */
  static void answerNew(String count, String start)
  {
    int[] asked = { 0 };
    BDialog.responder = d ->
    {
      if (!(d.getChildWidgets()[0] instanceof BGridPane)) return BDialog.OK;
      if (asked[0]++ > 0) return BDialog.CANCEL;
      List<BTextField> f = fields(d, new ArrayList<>());
      f.get(0).setText(count);
      f.get(1).setText(start);
      return BDialog.OK;
    };
  }

  @Test
  void newMakesDevicesAtConsecutiveAddressesWithinTheMax() throws Exception
  {
    BDeviceFolder net = new BDeviceFolder();
    Sys.getStation().getDrivers().add("modbusDevMgr", net);
    BModbusDeviceManager mgr = new BModbusDeviceManager();
    mgr.loadValue(net);

    answerNew("3", "245");
    mgr.getController().newCommand.invoke();
    assertEquals(3, mgr.getModel().getTable().getModel().getRowCount());
    int[] addresses = Arrays.stream(net.getChildren(BModbusDevice.class)).mapToInt(BModbusDevice::getDeviceAddress).toArray();
    assertArrayEquals(new int[] { 245, 246, 247 }, addresses);

    answerNew("4", "245");
    mgr.getController().newCommand.invoke();
    assertEquals(3, net.getChildren(BModbusDevice.class).length);
    assertEquals("devManager.error.invalidCount", BDialog.lastMessage);
  }
}
