package com.tridium.box;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import com.tridium.box.json.BoxWriter;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.json.JSONObject;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The alarm channel counts the alarm database's records in a time range (its BQL query).
 */
class BAlarmChannelTest
{
  @BeforeEach
  void service()
  {
    service = new BAlarmService();
    Sys.getStation().getServices().add("AlarmService", service);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.clearAllRecords(null); }
  }

  @AfterEach
  void remove()
  {
    Sys.getStation().getServices().remove("AlarmService");
  }

  @Test
  void countsTheRecordsOfATimeRange() throws Exception
  {
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      conn.append(record(BAbsTime.now().subtract(BRelTime.makeDays(2))));
      conn.append(record(BAbsTime.now().subtract(BRelTime.makeHours(1))));
    }
    assertEquals("1", count("last24Hours"));
    assertEquals("2", count("allTime"));
  }

  /** The console summary's latest open alarm of a source is its newest shown one, past alarms of classes not shown. */
  @Test
  void summaryGivesTheLatestShownAlarmOfASource() throws Exception
  {
    BOrd source = BOrd.make("station:|slot:/Pump");
    BAlarmRecord shown = new BAlarmRecord(source, "shownClass", null, false);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      conn.append(new BAlarmRecord(source, "otherClass", null, false));
      conn.append(shown);
      conn.append(new BAlarmRecord(source, "otherClass", null, false));
    }
    BAlarmConsoleSummarySessionHandler summary = new BAlarmConsoleSummarySessionHandler(null, null, new BFilterSet(),
      service, Map.of(BAlarmChannel.DEFAULT, Set.of("shownClass")), 10);
    assertEquals(shown.getUuid(), summary.getLatestOpenAlarmForSource(BOrdList.make(source)).getUuid());
  }

  private static BAlarmRecord record(BAbsTime time)
  {
    BAlarmRecord r = new BAlarmRecord(BUuid.make());
    r.setTimestamp(time);
    return r;
  }

  private static String count(String timeRange) throws Exception
  {
    StringWriter w = new StringWriter();
    BoxWriter out = new BoxWriter(w);
    out.array();
    new BAlarmChannel().service("getRecordCount", new JSONObject("{\"t\":{\"$val\":\"" + timeRange + "\"}}"), out, new BoxOp(null, false, ""));
    out.endArray();
    return new com.tridium.json.JSONArray(w.toString()).get(0).toString();
  }

  private BAlarmService service;
}
