package com.tridium.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.io.BIEncodable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.history.db.BLocalHistoryDatabase;

import org.junit.jupiter.api.Test;

/** Critical history events are journaled to the data recovery service; the log history's are not. */
class BDataRecoveryHistoryRecorderTest
{
  @Test void journalsCriticalEventsOnly() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(Files.createTempDirectory("drhist").toFile());
    db.open();
    JournalService journal = new JournalService();
    BDataRecoveryHistoryRecorder recorder = new BDataRecoveryHistoryRecorder();
    recorder.setDataRecoveryService(journal);
    recorder.setHistorySpace(db);

    BHistoryId temp = BHistoryId.make(db.getDeviceName(), "temp");
    recorder.historyEvent(BHistoryEvent.makeCreated(temp, new BHistoryConfig()));
    recorder.historyEvent(BHistoryEvent.makeDeleted(temp));
    recorder.historyEvent(BHistoryEvent.makeDbOpened());
    recorder.historyEvent(BHistoryEvent.makeDeleted(BHistoryId.make(Sys.getStation().getStationName(), "LogHistory")));

    assertEquals(2, journal.keys.size());
    assertTrue(journal.keys.get(1) instanceof BHistoryEvent);
    assertEquals(BHistoryEvent.DELETED, ((BHistoryEvent)journal.keys.get(1)).getId());
  }

  /** A data recovery service of the station that keeps what it is given. */
  public static class JournalService extends javax.baja.sys.BAbstractService implements BIDataRecoveryService
  {
    final List<BIEncodable> keys = new ArrayList<>();
    public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] data) { keys.add(key); return true; }
    public String checkForStationFault() { return null; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(JournalService.class);
  }

  @Test void theHistoryServiceJournalsItsDatabaseWithTheStationsDataRecoveryService() throws Exception
  {
    JournalService journal = new JournalService();
    javax.baja.history.BHistoryService service = new javax.baja.history.BHistoryService();
    Sys.getStation().getServices().add("drJournal", journal);
    Sys.getStation().getServices().add("drHistory", service);
    try (javax.baja.history.HistorySpaceConnection conn = service.getDatabase().getConnection(null))
    {
      conn.createHistory(new BHistoryConfig(BHistoryId.make("drDev", "made" + System.nanoTime()), javax.baja.history.BNumericTrendRecord.TYPE.getTypeSpec()));
      assertEquals(1, journal.keys.size());
      assertEquals(BHistoryEvent.CREATED, ((BHistoryEvent)journal.keys.get(0)).getId());
    }
    finally
    {
      Sys.getStation().getServices().remove("drHistory");
      Sys.getStation().getServices().remove("drJournal");
    }
  }
}
