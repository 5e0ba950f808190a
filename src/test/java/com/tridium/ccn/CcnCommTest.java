package com.tridium.ccn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ccn.components.BCcnControllerEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.job.BCcnAddPICPointsJob;
import com.tridium.ccn.job.BCcnAddTablesJob;
import com.tridium.ccn.job.BCcnLearnDevicesJob;
import com.tridium.ccn.job.BCcnLearnTablesJob;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTableGroup;
import com.tridium.platCcn.BCcnPlatformService;
import com.tridium.platCcn.CcnCommProps;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.job.BJobState;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (which faults the network at start, see CcnLicenceTest): the network's
 * comm runs through the platform CCN service over the serial stand-in, with scripted controllers
 * at the far end of the port.
 */
class CcnCommTest
{
  static final String PORT = "ccnCommTest";
  BCcnNetwork net;
  BCcnPlatformService platform;
  CcnControllers bus;

  @BeforeEach
  void startComm() throws Exception
  {
    net = new BCcnNetwork();
    net.setRetryCount(0);
    net.setCommPort(PORT);
    bus = new CcnControllers(PORT);
    platform = new BCcnPlatformService();
    platform.registerUnsolMsgListener(net.getUnsolicitedReceiveHandler());
    platform.openDriverComm(new CcnCommProps(PORT, 9600, (byte)net.getElemAddress(), (byte)net.getBusAddress(), (short)200, false, false));
    net.ccnPlatSrvc = platform;
    net.startComm();
  }

  @AfterEach
  void stopComm() throws Exception
  {
    net.stopComm();
    platform.closeDriver();
    bus.close();
  }

  /** A controller: the device table (32) block 1 names it. */
  void controller(int bus, int elem, String name)
  {
    this.bus.block(bus, elem, 32, 1, 1, 1, CcnControllers.header(32, name, 6, 0));
  }

  @Test
  void discoveryOverABusRangeListsBothAnsweringControllers() throws Exception
  {
    controller(0, 2, "AHU_ONE");
    controller(0, 5, "CHILLER");
    net.setLowElemNo(1);
    net.setHighElemNo(6);

    BCcnLearnDevicesJob job = new BCcnLearnDevicesJob(net);
    job.submit(null);
    assertTrue(job.join(10000));

    assertEquals(BJobState.success, job.getJobState());
    assertEquals(2, net.getDeviceLearnCount());
    BCcnControllerEntry[] found = net.getLearnedDevices().getChildren(BCcnControllerEntry.class);
    assertEquals(2, found.length);
    assertEquals("AHU_ONE", found[0].getDevName());
    assertEquals(2, found[0].getElemNo());
    assertEquals("CHILLER", found[1].getDevName());
    assertEquals(5, found[1].getElemNo());
    assertEquals(1, found[1].getDevType());
    assertEquals("Idle", net.getLearnStatus());
  }

  /** Block 6 of the device table: PIC type 12AB, application version 2.3. */
  void identity(int elem)
  {
    byte[] b6 = new byte[40];
    b6[2] = 12;
    b6[3] = 'A';
    b6[4] = 'B';
    b6[5] = 23;
    bus.block(0, elem, 32, 1, 6, 1, b6);
  }

  @Test
  void uploadRunsOnlyForTheControllerItWasLearnedFrom() throws Exception
  {
    controller(0, 2, "AHU_ONE");
    identity(2);
    bus.block(0, 2, 0x11, 1, 1, 7, CcnControllers.header(0x11, "STATUS", 5, 2));
    BCcnDevice dev = new BCcnDevice(new BCcnControllerEntry());
    dev.setElemNo(2);
    net.add("AHU_ONE", dev);

    javax.baja.sys.LocalizableRuntimeException refused = org.junit.jupiter.api.Assertions.assertThrows(
      javax.baja.sys.LocalizableRuntimeException.class, () -> dev.doUpload(null, null));
    assertEquals("CcnUpload.error2", refused.getLexiconKey());

    dev.setPicType("12AB");
    dev.setApplicationVersion("2.3");
    assertEquals(0, dev.readyUploadDownload());
    dev.doUpload(null, null);
    for (int i = 0; i < 100 && dev.getLearnedTables().getChildren(BCcnTableEntry.class).length == 0; i++) Thread.sleep(20);
    assertEquals("2.3", dev.getApplicationVersion());
    assertEquals(1, dev.getLearnedTables().getChildren(BCcnTableEntry.class).length);

    dev.setElemNo(9);   // no controller answers there
    assertEquals(1, dev.readyUploadDownload());
  }

  /** Twelve bytes of a point definition in blocks 2 to 4. */
  static byte[] definition(String name, int dataType, int digits, int flags, int units)
  {
    byte[] d = new byte[12];
    System.arraycopy(String.format("%-8s", name).getBytes(), 0, d, 0, 8);
    d[8] = (byte)dataType;
    d[9] = (byte)digits;
    d[10] = (byte)flags;
    d[11] = (byte)units;
    return d;
  }

  /**
   * Status display table 0x11 "STATUS" of controller 0:2: SAT, an unsigned 16-bit number with one
   * decimal, and FAN, a discrete byte with the Off/On texts (offset 5); values 72.5 and On in block 5.
   */
  void statusTable()
  {
    controller(0, 2, "AHU_ONE");
    bus.block(0, 2, 0x11, 1, 1, 7, CcnControllers.header(0x11, "STATUS", 5, 2));
    byte[] defs = new byte[24];
    System.arraycopy(definition("SAT", 2, 1, 0, 2), 0, defs, 0, 12);
    System.arraycopy(definition("FAN", 1, 5, 0x80, 0), 0, defs, 12, 12);
    bus.block(0, 2, 0x11, 1, 2, 7, defs);
    bus.block(0, 2, 0x11, 1, 5, 7, new byte[] { 0x02, (byte)0xd5, 0x01 });
  }

  @Test
  void pointDiscoveryOfAPicTableListsItsPointsWithTheirValues() throws Exception
  {
    statusTable();
    com.tridium.ccn.components.BCcnPointEntry[] points = learnStatusPoints();
    assertEquals(2, points.length);
    assertEquals("SAT", points[0].getFieldName());
    assertEquals("72.5", points[0].getPointValue());
    assertEquals(2, points[1].getValueBlockOffset());
  }

  @Test
  void pointDiscoveryReadsThePointAfterABinaryMultiplierPastItsThreeBytes() throws Exception
  {
    controller(0, 2, "AHU_ONE");
    bus.block(0, 2, 0x11, 1, 1, 7, CcnControllers.header(0x11, "STATUS", 5, 2));
    byte[] defs = new byte[24];
    System.arraycopy(definition("MUL", 6, 1, 0, 0), 0, defs, 0, 12);
    System.arraycopy(definition("SAT", 2, 1, 0, 2), 0, defs, 12, 12);
    bus.block(0, 2, 0x11, 1, 2, 7, defs);
    bus.block(0, 2, 0x11, 1, 5, 7, new byte[] { -1, 0x04, (byte)0xd2, 0x02, (byte)0xd5 });
    com.tridium.ccn.components.BCcnPointEntry[] points = learnStatusPoints();
    assertEquals("123.4", points[0].getPointValue());
    assertEquals("72.5", points[1].getPointValue());
  }

  /** Learns the points of the status table (0x11, 2 points) of controller 0:2. */
  com.tridium.ccn.components.BCcnPointEntry[] learnStatusPoints() throws Exception
  {
    BCcnDevice dev = new BCcnDevice(new BCcnControllerEntry());
    dev.setElemNo(2);
    net.add("AHU_ONE", dev);
    BCcnTableGroup group = new BCcnTableGroup();
    group.setTableGroup(com.tridium.ccn.enums.BCcnTableGroupTypeEnum.StatusDisplay);
    dev.getPoints().add("StatusDisplay", group);
    BCcnPicTable table = new BCcnPicTable();
    table.setTableType(0x11);
    table.setTableInstance(1);
    table.setTableBlockCount(5);
    table.setPointLearnCount(2);
    group.add("STATUS", table);

    com.tridium.ccn.job.BCcnLearnPICPointsJob job = new com.tridium.ccn.job.BCcnLearnPICPointsJob(table);
    job.submit(null);
    assertTrue(job.join(10000));
    return table.getPointList().getPointList();
  }

  @Test
  void dataTablesOfAllBlocksAreEachAddedUnderThePoc() throws Exception
  {
    controller(0, 2, "AHU_ONE");
    BCcnDevice dev = new BCcnDevice(new BCcnControllerEntry());
    dev.setElemNo(2);
    net.add("AHU_ONE", dev);
    BCcnTableGroup group = new BCcnTableGroup();
    dev.getPoints().add("ServiceConfig", group);
    com.tridium.ccn.tables.BCcnPocTable poc = new com.tridium.ccn.tables.BCcnPocTable();
    poc.setTableType(0x14);
    poc.setDataTableBlock(255);   // all blocks, 1 to 3
    poc.setDataTableStartBlock(1);
    poc.setDataTableEndBlock(3);
    group.add("ZONEPOC", poc);
    BCcnTableEntry zone = new BCcnTableEntry();
    zone.setTableType(0x60);
    zone.setTableInstance(1);
    zone.setTableName("ZONE");
    zone.setBlockCount(3);

    com.tridium.ccn.job.BCcnAddDataTablesJob job = new com.tridium.ccn.job.BCcnAddDataTablesJob(poc, new BCcnTableList(new BCcnTableEntry[] { zone }));
    job.submit(null);
    assertTrue(job.join(10000));

    com.tridium.ccn.tables.BCcnDataTable[] added = poc.getChildren(com.tridium.ccn.tables.BCcnDataTable.class);
    assertEquals(3, added.length);
    assertEquals("ZONE_3", added[2].getName());
    assertEquals(3, added[2].getDataBlock());
  }

  @Test
  void tablesLearnedAndAddedGiveProxyPointsThatReadTheControllersValues() throws Exception
  {
    statusTable();

    BCcnDevice dev = new BCcnDevice(new BCcnControllerEntry());
    dev.setElemNo(2);
    net.add("AHU_ONE", dev);

    BCcnLearnTablesJob learn = new BCcnLearnTablesJob(dev);
    learn.submit(null);
    assertTrue(learn.join(10000));
    BCcnTableEntry[] tables = dev.getLearnedTables().getChildren(BCcnTableEntry.class);
    assertEquals(1, tables.length);
    assertEquals("STATUS", tables[0].getTableName());
    assertEquals(2, tables[0].getPointCount());

    BCcnAddTablesJob add = new BCcnAddTablesJob(dev, new BCcnTableList(tables));
    add.submit(null);
    assertTrue(add.join(10000));
    BCcnTableGroup group = dev.getPoints().getChildren(BCcnTableGroup.class)[0];
    BCcnPicTable table = group.getChildren(BCcnPicTable.class)[0];
    assertEquals(2, table.getPointList().getPointList().length);

    BCcnAddPICPointsJob points = new BCcnAddPICPointsJob(table, new BCcnPointList(table.getPointList().getPointList()));
    points.submit(null);
    assertTrue(points.join(10000));
    BControlPoint[] created = table.getChildren(BControlPoint.class);
    assertEquals(2, created.length);

    dev.doFetch();
    BNumericPoint sat = (BNumericPoint)table.get("SAT");
    BBooleanPoint fan = (BBooleanPoint)table.get("FAN");
    for (int i = 0; i < 100 && ((BStatusNumeric)sat.getOutStatusValue()).getValue() != 72.5; i++) Thread.sleep(20);
    assertEquals(72.5, ((BStatusNumeric)sat.getOutStatusValue()).getValue(), 1e-9);
    assertTrue(((BStatusBoolean)fan.getOutStatusValue()).getValue());
  }
}
