package com.tridium.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.event.BEvent;
import javax.baja.event.BEventSource;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryEventListener;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import com.tridium.fox.sys.BFoxService;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The event service's history events, linked from their source through the event id and history id
 * filters, as the start program links them: only the appends of the one history pass. The service's
 * licence is refused, so its source and recipients drop what reaches them; behind that check the
 * test hands the database's events to the source's event topic and watches the last filter.
 */
class HistoryEventFilterTest
{
  @Test
  void onlyTheAppendsOfTheFilteredHistoryReachTheRecipient() throws Exception
  {
    Station st = new Station(new PrintStream(new ByteArrayOutputStream()));
    String[] services = {
      Sys.findService(BHistoryService.TYPE).isPresent() ? null : "add /Services EvHistory javax.baja.history.BHistoryService",
      Sys.findService(BFoxService.TYPE).isPresent() ? null : "add /Services EvFox com.tridium.fox.sys.BFoxService" };
    for (String line : services) if (line != null) st.run(line);
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    HistoryEventListener behind = null;
    try
    {
      for (String line : new String[] {
        "add /Services EventService javax.baja.event.BEventService",
        "add /Services/EventService Histories com.tridium.event.sources.BHistoryEventSource",
        "add /Services/EventService OnlyAppends com.tridium.event.filters.BHistoryEventIdFilter",
        "set /Services/EventService/OnlyAppends eventId appended",
        "add /Services/EventService OnlyPump com.tridium.event.filters.BHistoryIdFilter",
        "set /Services/EventService/OnlyPump historyId /station/EvPump",
        "link /Services/EventService/Histories event /Services/EventService/OnlyAppends process",
        "link /Services/EventService/OnlyAppends event /Services/EventService/OnlyPump process" })
        st.run(line);
      // behind the check: the database's history events reach the source as its historyEvent hands them on
      BEventSource source = (BEventSource)Sys.getStation().getServices().get("EventService").asComponent().get("Histories");
      behind = e -> { BEvent ev = new BEvent(); ev.setValue((BHistoryEvent)e.clone()); source.fireEvent(ev); };
      db.addHistoryEventListener(behind);
      new Subscriber()
      {
        public void event(BComponentEvent e)
        {
          if (e.getId() == BComponentEvent.TOPIC_FIRED) printed.writeBytes((((BEvent)e.getValue()).getValue() + "\n").getBytes());
        }
      }.subscribe((BComponent)Sys.getStation().getServices().get("EventService").asComponent().get("OnlyPump"));
      for (String line : new String[] {
        "add / EvPump javax.baja.control.BBooleanWritable",
        "add /EvPump history javax.baja.history.ext.BBooleanCovHistoryExt",
        "add / EvFan javax.baja.control.BBooleanWritable",
        "add /EvFan history javax.baja.history.ext.BBooleanCovHistoryExt",
        "set /EvPump/history enabled true",
        "set /EvFan/history enabled true",
        "set /EvPump/fallback value true",
        "set /EvFan/fallback value true" })
        st.run(line);
      String[] lines = printed.toString().split("\n");
      assertEquals(2, lines.length, printed.toString());
      for (String l : lines) assertEquals("appended /station/EvPump", l.substring(0, l.indexOf(':')), l);
    }
    finally
    {
      db.removeHistoryEventListener(behind);
      for (String name : new String[] { "EvPump", "EvFan" }) if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
      Sys.getStation().getServices().remove("EventService");
      try (HistoryDatabaseConnection conn = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null))
      {
        for (String h : new String[] { "/station/EvPump", "/station/EvFan" }) if (conn.exists(BHistoryId.make(h))) conn.deleteHistory(BHistoryId.make(h));
      }
      for (String name : new String[] { "EvHistory", "EvFox" }) if (Sys.getStation().getServices().get(name) != null) Sys.getStation().getServices().remove(name);
    }
  }

  /** A source may take the name of a filter of the service, and a second source of that name is refused. */
  @Test
  void aSourceNamedAsAFilterStaysUniqueAmongTheSources()
  {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(printed, true));
    try
    {
      for (String line : new String[] {
        "add /Services EventService javax.baja.event.BEventService",
        "add /Services/EventService Only com.tridium.event.filters.BHistoryEventIdFilter",
        "add /Services/EventService A com.tridium.event.BEventSourceFolder",
        "add /Services/EventService B com.tridium.event.BEventSourceFolder",
        "add /Services/EventService/A Only com.tridium.event.sources.BAlarmEventSource",
        "add /Services/EventService/B Only com.tridium.event.sources.BAlarmEventSource" })
        st.run(line);
      String[] lines = printed.toString().split("\n");
      assertEquals("added /Services/EventService/A/Only event:AlarmEventSource", lines[4]);
      assertEquals("error: add: DuplicateEventSource", lines[5]);
    }
    finally
    {
      Sys.getStation().getServices().remove("EventService");
    }
  }
}
