package com.tridium.alarm.hx;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.hx.HxConst;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Hx alarm console: acknowledging an alarm marks it acknowledged, with the note, in the database;
 * the Acknowledge command acknowledges the alarms of the selected row's source.
 */
class BHxAlarmConsoleTest
{
  BAlarmService service;

  @BeforeEach
  void service()
  {
    service = new BAlarmService();
    Sys.getStation().getServices().add("AlarmServiceHx", service);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.clearAllRecords(null); }
  }

  @AfterEach
  void remove() { Sys.getStation().getServices().remove("AlarmServiceHx"); }

  @Test
  void acknowledgesAnAlarmWithItsNote() throws Exception
  {
    BAlarmRecord alarm = new BAlarmRecord(BOrd.make("station:|slot:/hxSource"), "defaultAlarmClass", null, true);
    BAlarmRecord other = new BAlarmRecord(BOrd.make("station:|slot:/hxOther"), "defaultAlarmClass", null, true);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.append(alarm); conn.append(other); }

    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/Services/AlarmServiceHx").resolve()));
    new BHxAlarmConsole().ackAlarm((BAlarmRecord)alarm.newCopy(), "checked the valve", op);

    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      BAlarmRecord acked = conn.getRecord(alarm.getUuid());
      assertNotEquals(BAckState.unacked, acked.getAckState());
      assertTrue(String.valueOf(acked.getAlarmData().get("notes")).contains("checked the valve"));
      assertEquals(BAckState.unacked, conn.getRecord(other.getUuid()).getAckState());
    }
  }

  @Test
  void theAcknowledgeCommandAcknowledgesTheAlarmsOfTheSelectedSource() throws Exception
  {
    BAlarmRecord alarm = new BAlarmRecord(BOrd.make("station:|slot:/hxSource"), "defaultAlarmClass", null, true);
    BAlarmRecord other = new BAlarmRecord(BOrd.make("station:|slot:/hxOther"), "defaultAlarmClass", null, true);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.append(alarm); conn.append(other); }

    // the row's checkbox holds the source as the console writes it (slot-escaped)
    StubWebOp.Request req = new StubWebOp.Request();
    req.contentType = HxConst.EVENT;
    req.headers.put(HxConst.EVENT_ID, BHxAlarmConsole.Acknowledge.class.getName());
    req.params.put("_" + alarm.getUuid(), SlotPath.escape(alarm.getSource().encodeToString()));
    service.add("console", new BConsoleRecipient());
    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/Services/AlarmServiceHx/console").resolve(), req));
    assertTrue(new BHxAlarmConsole().process(op));

    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      assertNotEquals(BAckState.unacked, conn.getRecord(alarm.getUuid()).getAckState());
      assertEquals(BAckState.unacked, conn.getRecord(other.getUuid()).getAckState());
    }
  }

  /** Show Recurring on a row turns the command bar to the recurring view's, whose Show All leads back. */
  @Test
  void showRecurringOffersShowAll() throws Exception
  {
    BAlarmRecord alarm = new BAlarmRecord(BOrd.make("station:|slot:/hxSource"), "defaultAlarmClass", null, true);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.append(alarm); }

    StubWebOp.Request req = new StubWebOp.Request();
    req.contentType = HxConst.EVENT;
    req.headers.put(HxConst.EVENT_ID, BHxAlarmConsole.ShowRecurring.class.getName());
    req.params.put("_" + alarm.getUuid(), SlotPath.escape(alarm.getSource().encodeToString()));
    service.add("console", new BConsoleRecipient());
    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/Services/AlarmServiceHx/console").resolve(), req));
    BHxAlarmConsole console = new BHxAlarmConsole();
    assertTrue(console.process(op));

    String content = op.getContent().toString();
    String commands = content.substring(content.indexOf("'" + op.scope("commands") + "'"));
    assertTrue(commands.contains(console.showAll.getDisplayName(op)), commands);
  }
}
