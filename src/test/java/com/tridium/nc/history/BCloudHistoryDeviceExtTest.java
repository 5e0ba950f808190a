package com.tridium.nc.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BICloudConnector;
import com.tridium.nc.BNiagaraCloudNetwork;
import com.tridium.nc.devices.sentience.BCloudSentienceDevice;

/**
 * A history export sends its records in batches; the export's mark moves past a batch only once
 * the cloud took it and every batch before it.
 */
class BCloudHistoryDeviceExtTest
{
  @Test
  void aBatchThatFailsIsReadAgainThoughTheNextOneIsTaken() throws Exception
  {
    BHistoryService histories = (BHistoryService) Sys.findService(BHistoryService.TYPE).orElse(null);
    BHistoryService added = null;
    if (histories == null) Sys.getStation().getServices().add("NcExtHistoryService", histories = added = new BHistoryService());
    BCloudConnector cloud = new BCloudConnector();
    Sys.getStation().getServices().add("NcExtConnector", cloud);
    BNiagaraCloudNetwork net = new BNiagaraCloudNetwork();
    Sys.getStation().getDrivers().add("NcExtNetwork", net);
    BCloudSentienceDevice device = new BCloudSentienceDevice();
    device.setConnector(BOrd.make("station:|slot:/Services/NcExtConnector"));
    net.add("CloudDevice", device);
    BCloudHistoryDeviceExt ext = device.getHistories();
    ext.setHistoryBatchSize(100);
    BCloudHistoryExport export = new BCloudHistoryExport();
    ext.add("Export", export);
    List<CompletableFuture<String>> sends = new ArrayList<>();
    BICloudConnector connector = (BICloudConnector) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { BICloudConnector.class }, (p, m, a) -> { sends.add(new CompletableFuture<>()); return sends.get(sends.size() - 1); });
    BHistoryId id = BHistoryId.make(Sys.getStation().getStationName(), "NcBatches" + System.nanoTime());
    BAbsTime start = BAbsTime.make(BAbsTime.now().getMillis() / 1000 * 1000).subtract(BRelTime.makeHours(1));
    try (HistoryDatabaseConnection conn = histories.getDatabase().getDbConnection(null))
    {
      conn.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
      BIHistory history = conn.getHistory(id);
      for (int i = 0; i < 2 * ext.getHistoryBatchSize(); i++)
        conn.append(history, new BNumericTrendRecord().set(start.add(BRelTime.makeSeconds(i)), i, BStatus.ok));
      assertTrue(ext.exportHistory(connector, "NcBatches", conn.timeQuery(history, null, null).cursor(),
        new ArrayList<>(), new ArrayList<>(), export));
    }
    finally
    {
      Sys.getStation().getDrivers().remove(net);
      Sys.getStation().getServices().remove(cloud);
      if (added != null) Sys.getStation().getServices().remove(added);
    }
    assertEquals(2, sends.size());
    sends.get(0).completeExceptionally(new Exception("lost"));
    sends.get(1).complete("2");
    assertEquals(BAbsTime.NULL, export.getLastSentToCloud());
  }
}
