package javax.baja.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import javax.baja.control.BBooleanWritable;
import javax.baja.gx.BColor;
import javax.baja.history.ext.BBooleanCovHistoryExt;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A history point list in the running stand-in station gets items for history extensions, named
 * after the extension's point, with the next default line colour.
 */
class HistoryPointListTest
{
  BHistoryPointList list;
  BBooleanCovHistoryExt ext;

  @BeforeEach
  void build() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("plist").toString());
    synchronized (Sys.LOCK)
    {
      Sys.getStation().getServices().add("HistoryService", new BHistoryService());
      BBooleanWritable point = new BBooleanWritable();
      ext = new BBooleanCovHistoryExt();
      point.add("history", ext);
      Sys.getStation().add("Pump", point);
      list = new BHistoryPointList();
      Sys.getStation().add("chart", list);
    }
  }

  @AfterEach
  void remove()
  {
    synchronized (Sys.LOCK)
    {
      Sys.getStation().remove("chart");
      Sys.getStation().remove("Pump");
      Sys.getStation().getServices().remove("HistoryService");
    }
  }

  void addItem()
  {
    BHistoryPointListItem item = (BHistoryPointListItem)list.getActionParameterDefault(BHistoryPointList.addItem);
    item.setHistoryExtension(ext.getAbsoluteOrd());
    synchronized (Sys.LOCK) { list.addItem(item); }
  }

  @Test
  void itemIsNamedAfterThePointAndDuplicatesAreDropped()
  {
    addItem();
    addItem();
    BHistoryPointListItem[] items = list.getChildren(BHistoryPointListItem.class);
    assertEquals(1, items.length);
    assertEquals("Pump", items[0].getName());
    assertEquals(BColor.blue, items[0].getLineColor());
    assertEquals(null, items[0].get("Item$20Name"));
  }

  @Test
  void itemOfAPointWhoseNameIsEscapedGetsThatNameOnce()
  {
    synchronized (Sys.LOCK) { Sys.getStation().rename(Sys.getStation().getProperty("Pump"), "Fan$20Coil"); }
    try
    {
      addItem();
      assertEquals("Fan$20Coil", list.getChildren(BHistoryPointListItem.class)[0].getName());
    }
    finally
    {
      synchronized (Sys.LOCK) { Sys.getStation().rename(Sys.getStation().getProperty("Fan$20Coil"), "Pump"); }
    }
  }
}
