package com.tridium.haystack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.baja.control.BNumericWritable;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The haystack dictionary implies a point's unit, kind and equipment ref; it writes the import files once. */
class BHsTagDictionaryTest
{
  public static class Net extends BDeviceNetwork
  {
    public Type getDeviceType() { return Dev.TYPE; }
    public Type getDeviceFolderType() { return BFolder.TYPE; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Net.class);
  }

  public static class Dev extends BDevice
  {
    public Type getNetworkType() { return Net.TYPE; }
    public void doPing() {}
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Dev.class);
  }

  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().getServices().get("hsTest") != null) Sys.getStation().getServices().remove("hsTest");
    if (Sys.getStation().getDrivers().get("hsNet") != null) Sys.getStation().getDrivers().remove("hsNet");
  }

  private static BHsTagDictionary addDictionary() throws Exception
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("hsTest", service);
    BHsTagDictionary dict = new BHsTagDictionary();
    String version = dict.getVersion();
    service.add("Haystack", dict);
    // The start's import sets the version last, once every tag and rule is in.
    for (int i = 0; i < 100 && dict.getVersion().equals(version); i++) Thread.sleep(50);
    return dict;
  }

  @Test
  void pointGetsUnitKindAndEquipRefFromItsPlace() throws Exception
  {
    addDictionary();
    Net net = new Net();
    Sys.getStation().getDrivers().add("hsNet", net);
    Dev dev = new Dev();
    net.add("dev", dev);
    BNumericWritable point = new BNumericWritable();
    dev.add("temp", point);
    point.setFacets(BFacets.makeNumeric(UnitDatabase.getUnit("celsius"), 1));

    assertEquals(UnitDatabase.getUnit("celsius"), value(point, "hs:unit"));
    assertEquals("Number", String.valueOf(value(point, "hs:kind")));
    assertEquals(dev.getHandleOrd(), value(point, "hs:equipRef"));
    assertEquals(net.getHandleOrd(), value(dev, "hs:networkRef"));
    assertFalse(dev.tags().contains(Id.newId("hs:unit")));
  }

  @Test
  void makeImportFilesRefusesAFolderThatHasThem() throws Exception
  {
    BHsTagDictionary dict = addDictionary();
    File dir = Files.createTempDirectory("hsImport").toFile();
    dict.makeImportFiles(BOrd.make("file:" + dir));
    assertTrue(new File(dir, "tagsMerge.csv").length() > 0);
    assertTrue(Files.readString(new File(dir, "tagsMerge.csv").toPath()).contains("## point,"));
    RuntimeException e = assertThrows(RuntimeException.class, () -> dict.makeImportFiles(BOrd.make("file:" + dir)));
    assertTrue(e.getMessage().contains("equipMerge.csv"), e.getMessage());
  }

  @Test
  void importsAMergedGroupWhoseNumberTagKeepsItsDefault() throws Exception
  {
    BHsTagDictionary dict = addDictionary();
    File dir = Files.createTempDirectory("hsMerge").toFile();
    Files.writeString(new File(dir, "tags.csv").toPath(), "version,1\n,\nTag,Type\nlevel,Number,,,,,,,,,,\n");
    Files.writeString(new File(dir, "equip.csv").toPath(), "groups\nName,Remove,HasTags,IsType,HasAncestor,Filter,Tags\nmeter,,,,,,equip level\n");
    dict.setTagsImportFile(BOrd.make("file:" + dir + "/tags.csv"));
    dict.setEquipImportFile(BOrd.make("file:" + dir + "/equip.csv"));
    dict.importDictionary();
    for (int i = 0; i < 100 && dict.getTagGroupDefinitions().get("meter") == null; i++) Thread.sleep(50);
    assertNotNull(dict.getTagGroupDefinitions().get("meter"));
  }

  private static BIDataValue value(javax.baja.sys.BComponent c, String id)
  {
    return c.tags().get(Id.newId(id)).orElse(null);
  }
}
