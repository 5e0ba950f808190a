package com.tridium.systemDb.orient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.BSystemDbService;
import com.tridium.systemDb.SystemDbConnection;
import com.tridium.systemIndex.BLocalSystemIndexer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.neql.NeqlQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.util.BTypeSpec;
import javax.baja.util.CloseableIterator;

import org.junit.jupiter.api.Test;

/**
 * The system database service faults unlicensed; behind that check, the local system indexer's
 * query finds the station's tagged entities, the OrientDB system database (its connection opened, as
 * the service's ping opens it) stores them, and a NEQL
 * query (translated to OrientDB SQL) finds them again.
 */
class OrientSystemDbTest
{
  @Test
  void localEntitiesAreIndexedIntoTheGraphStoreAndFoundByAQuery() throws Exception
  {
    String home = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("sysdb").toString());
    BComponent services = Sys.getStation().getServices();
    BComponent pump = new BNumericWritable(), valve = new BNumericWritable();
    BSystemDbService service = new BSystemDbService();
    BOrientSystemDb db = new BOrientSystemDb();
    try
    {
      service.setSystemDatabaseTypeSelection(BTypeSpec.make(BOrientSystemDb.TYPE));
      services.add("SysDbTestService", service);
      assertTrue(service.getStatus().isFault() && service.getFaultCause().contains("unlicensed"), service.getFaultCause());

      Sys.getStation().add("SysDbTestPump", pump);
      pump.add("hs$3apump", BMarker.MARKER);
      Sys.getStation().add("SysDbTestValve", valve);

      db.deleteAndRebuildDatabase();
      // the service's ping: a connection made and closed unused
      try (SystemDbConnection ping = db.makeConnection(null)) { }
      try (SystemDbConnection conn = db.makeConnection(null))
      {
        conn.addEntities(BLocalSystemIndexer.resolveLocalIndexQueries(BOrdList.make(BOrd.make("neql:hs:pump")), true, null));
      }
      List<String> found = new ArrayList<>();
      try (CloseableIterator<Entity> it = db.doQuery(null, new NeqlQuery("hs:pump"), true, false))
      {
        while (it.hasNext())
        {
          Entity e = it.next();
          assertTrue(e.tags().contains(Id.newId("hs:pump")));
          found.add(String.valueOf(e.getOrdToEntity().orElse(null)));
        }
      }
      assertEquals(List.of("slot:/SysDbTestPump"), found);
      assertThrows(Exception.class, () -> db.query(null, new NeqlQuery("hs:pump")));
    }
    finally
    {
      db.shutdownDbServer();
      if (services.get("SysDbTestService") != null) services.remove("SysDbTestService");
      if (Sys.getStation().get("SysDbTestPump") != null) Sys.getStation().remove("SysDbTestPump");
      if (Sys.getStation().get("SysDbTestValve") != null) Sys.getStation().remove("SysDbTestValve");
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }

  /**
   * The licence fault outlives a change of the database type (one that cannot be resolved is refused): the OrientDB database is made, but
   * neither started nor stored, and its jobs are refused; one under a service that has not been
   * started checks the licence itself.
   */
  @Test
  void theLicenceFaultStaysWhenTheDatabaseTypeChanges() throws Exception
  {
    String home = System.getProperty("station.home");
    File dir = Files.createTempDirectory("sysdb").toFile();
    System.setProperty("station.home", dir.toString());
    BComponent services = Sys.getStation().getServices();
    BSystemDbService service = new BSystemDbService();
    try
    {
      services.add("SysDbTypeService", service);
      service.setSystemDatabaseTypeSelection(BTypeSpec.make(BOrientSystemDb.TYPE));
      assertTrue(service.isFatalFault() && service.getStatus().isFault(), service.getStatus().toString());
      // the running service refuses a type that cannot be resolved, and keeps its selection
      assertThrows(LocalizableRuntimeException.class, () -> service.setSystemDatabaseTypeSelection(BTypeSpec.make("systemDb:NoSuchSystemDb")));
      assertEquals(BOrientSystemDb.TYPE, service.getSystemDatabaseTypeSelection().getResolvedType());
      BSystemDb db = service.getSystemDatabase();
      assertTrue(db instanceof BOrientSystemDb && db.isFatalFault());
      db.doStartDatabase();
      assertThrows(Exception.class, () -> db.doDeleteAllRecords(null));
      assertFalse(new File(dir, "systemDb").exists());

      BSystemDbService idle = new BSystemDbService();
      BOrientSystemDb own = new BOrientSystemDb();
      idle.setSystemDatabase(own);
      assertTrue(own.isFatalFault());
    }
    finally
    {
      if (services.get("SysDbTypeService") != null) services.remove("SysDbTypeService");
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }
}
