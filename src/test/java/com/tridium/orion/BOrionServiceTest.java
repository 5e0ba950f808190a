package com.tridium.orion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import com.tridium.orion.priv.sys.OrionSyncBuffer;
import com.tridium.orion.priv.util.BOrionAppVersion;
import com.tridium.orion.priv.util.CountingUtil;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.BSqlUpdate;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.hsqldb.BHsqlDatabase;

import javax.baja.naming.BOrd;
import javax.baja.naming.BasicQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.query.util.Predicates;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sync.SetOp;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An Orion app service under /Services pointed at the embedded database: registration, the boot
 * (refused while the database is unlicensed, then driven behind the check), a session's insert,
 * read, query, update and delete, and a second boot that upgrades the app's schema.
 */
class BOrionServiceTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("orionTest").toString());
    net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("orionTestNet", net);
    rdb = new BHsqlDatabase();
    rdb.setDatabaseName("orionDb");
    net.add("db", rdb);
  }

  @AfterEach
  void tearDown()
  {
    if (Sys.getStation().getServices().get("orionTest") != null) Sys.getStation().getServices().remove("orionTest");
    Sys.getStation().getDrivers().remove("orionTestNet");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  /** The station starts the services of the folder, then reaches steady state: as at a station boot. */
  private BTestApp boot(String version, ISchemaUpgrader... upgraders)
  {
    if (Sys.getStation().getServices().get("orionTest") != null) Sys.getStation().getServices().remove("orionTest");
    BComponent folder = new javax.baja.sys.BServiceContainer();
    service = new BOrionService();
    folder.add("OrionService", service);
    BTestApp app = new BTestApp(version, upgraders);
    app.setDbOrd(BOrd.make("station:|slot:/Drivers/orionTestNet/db"));
    folder.add("App", app);
    Sys.getStation().getServices().add("orionTest", folder);
    return app;
  }

  @Test
  void appBootsItsDatabaseBehindTheLicenceCheckAndASessionStoresAndReadsItsObjects() throws Exception
  {
    BTestApp app = boot("1.0");
    BLocalOrionDatabase odb = (BLocalOrionDatabase)service.getOrionDatabase(rdb);
    assertTrue(odb.isRegistered(app));
    // the database's licence is refused: the service does not boot it
    assertTrue(rdb.isFatalFault());
    assertFalse(tableExists("ORION_ORIONAPPVERSION"));

    // behind the check: the boot creates the system, version and app tables
    odb.boot();
    odb.orionReady();
    assertTrue(app.ready);
    assertTrue(tableExists("ORION_ORIONAPPVERSION"));
    assertTrue(tableExists("ORION_ORIONAUDIT"));
    assertTrue(tableExists("ORION_TESTITEM"));

    try (OrionSession s = app.createSession(null))
    {
      BOrionAppVersion v = (BOrionAppVersion)s.read(BOrionAppVersion.ORION_TYPE, new PropertyValue(BOrionAppVersion.app, app.getType().getTypeSpec()));
      assertEquals("1.0", v.getSchemaVersion().toString());

      BTestItem pump = new BTestItem();
      pump.setName("pump");
      s.insert(pump);
      BTestItem fan = new BTestItem();
      fan.setName("fan");
      s.insert(fan);
      assertTrue(fan.getId() > pump.getId());   // the database gave the identities

      BTestItem read = (BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(pump.getId()));
      assertEquals("pump", read.getName());
      assertFalse(read.isModified());

      BSqlQuery q = BSqlQuery.make(BTestItem.ORION_TYPE);
      q.where(Predicates.eq(new BSqlField(BTestItem.ORION_TYPE, BTestItem.name), BString.make("fan")));
      BIOrionObject[] found = s.select(q).toArray();
      assertEquals(1, found.length);
      assertEquals(fan.getId(), ((BTestItem)found[0]).getId());
      assertEquals(2, CountingUtil.getCount(BTestItem.ORION_TYPE, s));

      read.setName("pump 2");
      s.update(read);
      assertEquals("pump 2", ((BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(pump.getId()))).getName());

      assertTrue(s.delete(fan));
      assertNull(s.read(BTestItem.ORION_TYPE, BInteger.make(fan.getId())));
      assertEquals(1, CountingUtil.getCount(BTestItem.ORION_TYPE, s));
    }

    // a second boot with a newer schema version upgrades rather than recreates
    TestUpgrader upgrader = new TestUpgrader("1.0", "1.1");
    BTestApp app2 = boot("1.1", upgrader);
    BLocalOrionDatabase odb2 = (BLocalOrionDatabase)service.getOrionDatabase(rdb);
    odb2.boot();
    assertTrue(upgrader.ran);
    try (OrionSession s = app2.createSession(null))
    {
      BOrionAppVersion v = (BOrionAppVersion)s.read(BOrionAppVersion.ORION_TYPE, new PropertyValue(BOrionAppVersion.app, app2.getType().getTypeSpec()));
      assertEquals("1.1", v.getSchemaVersion().toString());
      assertEquals("pump 2", ((BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(pump(s)))).getName());
    }

    // a database of a newer schema than the app's stops the boot
    boot("1.0");
    BLocalOrionDatabase odb3 = (BLocalOrionDatabase)service.getOrionDatabase(rdb);
    assertThrows(OrionException.class, odb3::boot);
  }

  @Test
  void aSyncBufferWritesTheChangesOfEveryObjectItCommits() throws Exception
  {
    BTestApp app = boot("1.0");
    ((BLocalOrionDatabase)service.getOrionDatabase(rdb)).boot();
    try (OrionSession s = app.createSession(null))
    {
      BTestItem pump = new BTestItem(), fan = new BTestItem();
      s.insert(pump);
      s.insert(fan);
      OrionSyncBuffer buffer = new OrionSyncBuffer(service.getOrionSpace(), false);
      buffer.add(new SetOp(pump, "name", BString.make("pump")));
      buffer.add(new SetOp(fan, "name", BString.make("fan")));
      buffer.commit(null);
      assertEquals("pump", ((BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(pump.getId()))).getName());
      assertEquals("fan", ((BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(fan.getId()))).getName());
    }
  }

  @Test
  void anUpdateTakesTheLastValueSetForAColumn() throws Exception
  {
    BTestApp app = boot("1.0");
    ((BLocalOrionDatabase)service.getOrionDatabase(rdb)).boot();
    try (OrionSession s = app.createSession(null))
    {
      BTestItem pump = new BTestItem();
      s.insert(pump);
      BSqlUpdate u = new BSqlUpdate(BTestItem.ORION_TYPE);
      u.set(BTestItem.name, BString.make("fan")).set(BTestItem.name, BString.make("pump"));
      assertEquals(1, s.update(u));
      assertEquals("pump", ((BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(pump.getId()))).getName());
    }
  }

  @Test
  void anOrionQueryWithoutADatabaseShiftsToItsSession()
  {
    OrionQuery q = new OrionQuery("/m/t");
    OrdQueryList list = new OrdQueryList(new BasicQuery("station", "") {}, new BasicQuery("slot", "/a") {}, q);
    q.normalize(list, 2);
    assertEquals(2, list.getSessionIndex());
  }

  /** The id of the one item left. */
  private static int pump(OrionSession s)
  {
    return ((BTestItem)s.scan(BTestItem.ORION_TYPE).toArray()[0]).getId();
  }

  private boolean tableExists(String name) throws Exception
  {
    try (Connection c = rdb.getConnection(); ResultSet rs = c.getMetaData().getTables(null, null, name, null))
    {
      return rs.next();
    }
  }

  /** An Orion app of one type, at a schema version. */
  public static class BTestApp extends BAbstractOrionApp
  {
    public BTestApp() { this("1.0"); }
    BTestApp(String version, ISchemaUpgrader... upgraders)
    {
      this.version = BSchemaVersion.make(version);
      this.upgraders = upgraders;
    }
    public OrionType[] getOrionTypes() { return new OrionType[] { BTestItem.ORION_TYPE }; }
    public BSchemaVersion getSchemaVersion() { return version; }
    public void performSchemaUpgrade(BLocalOrionDatabase odb, BSchemaVersion from) throws Exception
    {
      new OrionAppSchemaManager(this, upgraders).performSchemaUpgrade(odb, from);
    }
    public void orionReady(BOrionDatabase db) { ready = true; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestApp.class);
    private final BSchemaVersion version;
    private final ISchemaUpgrader[] upgraders;
    boolean ready;
  }

  /** An item: an identity key and a name. */
  public static class BTestItem extends BOrionObject
  {
    public static final Property id = newProperty(0, 0, ID_KEY);
    public int getId() { return getInt(id); }
    public static final Property name = newProperty(0, "", null);
    public String getName() { return getString(name); }
    public void setName(String v) { setString(name, v, null); }
    public Type getType() { return getTypeFromSpace(TYPE); }
    public static final Type TYPE = Sys.loadType(BTestItem.class);
    public static final OrionType ORION_TYPE = (OrionType)TYPE;
  }

  /** A schema upgrade step that records it ran. */
  static class TestUpgrader implements ISchemaUpgrader
  {
    TestUpgrader(String from, String to) { this.from = BSchemaVersion.make(from); this.to = BSchemaVersion.make(to); }
    public BSchemaVersion getFromVersion() { return from; }
    public BSchemaVersion getToVersion() { return to; }
    public void upgrade(BLocalOrionDatabase db, BIOrionApp app, OrionSession session) { ran = true; }
    private final BSchemaVersion from, to;
    boolean ran;
  }

  private String oldHome;
  private BRdbmsNetwork net;
  private BHsqlDatabase rdb;
  private BOrionService service;
}
