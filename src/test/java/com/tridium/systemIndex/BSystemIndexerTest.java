package com.tridium.systemIndex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * A station saved while an index run was pending boots from its config.bog, and at steady state
 * (fw 20) the indexer leaves the stale pending state and asks for a full index again.
 */
class BSystemIndexerTest
{
  @Test
  void pendingRunSavedBeforeRestartIsResetAtSteadyState() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("indexBoot").toString());
    BStation saved = new BStation();
    BSystemIndexService service = new BSystemIndexService();
    saved.getServices().add("SystemIndexService", service);
    BLocalSystemIndexer indexer = new BLocalSystemIndexer();
    service.add("LocalIndexer", indexer);
    indexer.setState(BDescriptorState.pending);
    saved.save();

    BSystemIndexer booted = (BSystemIndexer)((BSystemIndexService)Sys.getStation().getServices().get("SystemIndexService")).get("LocalIndexer");
    assertEquals(BDescriptorState.idle, booted.getState());
  }
}
