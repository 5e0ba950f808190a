package com.tridium.modbusCore.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.modbusCore.client.point.BModbusClientNumericProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientRegisterBitProxyExt;
import com.tridium.modbusCore.client.ui.BModbusClientPointManager;
import com.tridium.modbusCore.enums.BDataTypeEnum;
import com.tridium.modbusCore.enums.BRegisterTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.mgr.MgrTypeInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * New makes client proxy points at consecutive flex addresses: floats take two registers, register
 * bits share a register; an address of the wrong table is refused.
 */
class BModbusPointManagerTest
{
  @AfterEach
  void resetDialogs() { BDialog.responder = DEFAULT_RESPONDER; }

  static final java.util.function.ToIntFunction<BDialog> DEFAULT_RESPONDER = BDialog.responder;

  static void collect(BWidget w, List<BWidget> r)
  {
    if (w instanceof BTextField || w instanceof BListDropDown) r.add(w);
    for (BWidget kid : w.getChildWidgets()) collect(kid, r);
  }

  /** Answers the New dialog with type, count, address text and data type; cancels it when it comes again. */
  static void answerNew(Object type, String count, String address, String dataType)
  {
    int[] asked = { 0 };
    BDialog.responder = d ->
    {
      if (!(d.getChildWidgets()[0] instanceof BGridPane)) return BDialog.OK;
      if (asked[0]++ > 0) return BDialog.CANCEL;
      List<BWidget> w = new ArrayList<>();
      collect(d, w);
      ((BListDropDown)w.get(0)).setSelectedItem(type);
      ((BTextField)w.get(1)).setText(count);
      ((BTextField)w.get(3)).setText(address);
      ((BListDropDown)w.get(4)).setSelectedItem(dataType);
      return BDialog.OK;
    };
  }

  static String[] addresses(BPointFolder f)
  {
    return Arrays.stream(f.getChildren(BControlPoint.class))
      .map(p -> ((com.tridium.modbusCore.point.BModbusProxyExt)p.getProxyExt()).getDataAddress().getAddress())
      .toArray(String[]::new);
  }

  @Test
  void newMakesPointsAtConsecutiveAddresses() throws Exception
  {
    BPointFolder points = new BPointFolder();
    Sys.getStation().add("modbusPtMgr", points);
    BModbusClientPointManager mgr = new BModbusClientPointManager();
    mgr.loadValue(points);

    answerNew(MgrTypeInfo.make(BNumericWritable.TYPE), "3", "40001", "floatType");
    mgr.getController().newCommand.invoke();
    assertArrayEquals(new String[] { "40001", "40003", "40005" }, addresses(points));
    BModbusClientNumericProxyExt ext = (BModbusClientNumericProxyExt)points.getChildren(BControlPoint.class)[0].getProxyExt();
    assertEquals(BDataTypeEnum.floatType, ext.getDataType());
    assertEquals(BRegisterTypeEnum.holding, ext.getRegType());

    answerNew(MgrTypeInfo.make(com.tridium.modbusCore.point.BRegisterBitWritable.TYPE), "17", "40010", "integerType");
    mgr.getController().newCommand.invoke();
    BControlPoint[] pts = points.getChildren(BControlPoint.class);
    assertEquals(20, pts.length);
    assertTrue(pts[3] instanceof BBooleanWritable);
    assertEquals(15, ((BModbusClientRegisterBitProxyExt)pts[18].getProxyExt()).getBitNumber());
    assertEquals("40011", ((BModbusClientRegisterBitProxyExt)pts[19].getProxyExt()).getDataAddress().getAddress());
    // the table shows each row's own data type, whatever rows the dialog loaded last
    int col = Arrays.asList(mgr.getModel().getColumns()).indexOf(((BModbusPointManager)mgr).colDataType);
    assertEquals(BDataTypeEnum.floatType.toString(null), mgr.getModel().getTable().getModel().getValueAt(0, col));

    answerNew(MgrTypeInfo.make(BBooleanWritable.TYPE), "1", "30001", "integerType");
    mgr.getController().newCommand.invoke();
    assertEquals(20, points.getChildren(BControlPoint.class).length);
    assertEquals("pointManager.addressError.notCoil", BDialog.lastMessage);
  }
}
