package com.tridium.ace.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceLink;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.json.JAppWriter;
import com.tridium.ace.json.JCatalogReader;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.sys.AceException;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.sys.BAceSpace;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.naming.BOrd;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;

import org.junit.jupiter.api.Test;

/**
 * An .ace app file read into its component tree against a catalog of kits (AceAppReader) and
 * written back (AceAppWriter): components, config and input values, and links.
 */
public class AceAppFileTest
{
  static final String SLOTS =
      "{\"name\":\"meta\",\"slotType\":\"int\",\"facets\":{\"config\":true}},"
    + "{\"name\":\"exeParam\",\"slotType\":\"byte\",\"facets\":{\"config\":true}}";

  public static final String CATALOG = "{\"catalogSchemaVersion\":\"1\","
    + "\"catalogMetaData\":{\"frameworkVersion\":\"1\",\"platformVersion\":\"1\",\"product\":\"unit\",\"vendor\":\"test\"},"
    + "\"kits\":["
    + " {\"kitName\":\"core.sys\",\"checksum\":11,\"types\":["
    + "   {\"type\":{\"name\":\"App\"},\"slots\":[" + SLOTS + "]},"
    + "   {\"type\":{\"name\":\"Folder\"},\"slots\":[" + SLOTS + "]}]},"
    + " {\"kitName\":\"control.math\",\"checksum\":22,\"types\":["
    + "   {\"type\":{\"name\":\"Add2\"},\"slots\":[" + SLOTS + ","
    + "     {\"name\":\"out\",\"slotType\":\"statusFloat\",\"facets\":{\"output\":true}},"
    + "     {\"name\":\"in1\",\"slotType\":\"statusFloat\",\"facets\":{\"input\":true}},"
    + "     {\"name\":\"in2\",\"slotType\":\"statusFloat\",\"facets\":{\"input\":true}},"
    + "     {\"name\":\"set\",\"slotType\":\"float\",\"facets\":{\"action\":true}}]}]}]}";

  static String comp(int id, String name, String kit, String type, String props, String children)
  {
    return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":{\"name\":\"" + type + "\",\"kitName\":\"" + kit + "\"},"
      + "\"props\":[" + props + "],\"children\":[" + children + "]}";
  }

  public static final String APP = "{\"version\":\"1.0\","
    + "\"kits\":[{\"name\":\"core.sys\",\"checksum\":11},{\"name\":\"control.math\",\"checksum\":22}],"
    + "\"comps\":[" + comp(0, "App", "core.sys", "App", "",
        comp(1, "a", "control.math", "Add2", "{\"name\":\"in1\",\"value\":2.5,\"status\":0}", "") + ","
      + comp(2, "b", "control.math", "Add2", "{\"name\":\"in2\",\"value\":1.0,\"status\":0}", "") + ","
      + comp(3, "f", "core.sys", "Folder", "", comp(4, "c", "control.math", "Add2", "", ""))) + "],"
    + "\"links\":[{\"from\":\"1.out\",\"to\":\"2.in1\"}]}";

  static Catalog catalog() throws Exception
  {
    return JCatalogReader.load(new ByteArrayInputStream(CATALOG.getBytes(StandardCharsets.UTF_8)));
  }

  static BAceApp read(String json, Catalog catalog) throws Exception
  {
    return new JAppReader().loadAceApp(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), catalog);
  }

  @Test
  void appIsReadWithItsComponentsAndLinksAndWrittenBack() throws Exception
  {
    Catalog catalog = catalog();
    BAceApp app = read(APP, catalog);
    BComponent holder = new com.tridium.ace.BAceDevice();   // the app's place, as the device's view puts it
    holder.add("App", app);

    BAceComponent a = (BAceComponent)app.get("a");
    BAceComponent b = (BAceComponent)app.get("b");
    BAceComponent c = (BAceComponent)((BComponent)app.get("f")).get("c");
    assertEquals(1, a.getObjectId());
    assertEquals(4, c.getObjectId());
    assertEquals("Add2", c.getAceTypeName());
    assertEquals("control.math", c.getAceKitName());
    assertEquals(2.5, ((BStatusNumeric)a.get("in1")).getValue());
    assertEquals(4, app.getComponentCnt());
    BLink[] links = b.getLinks();
    assertEquals(1, links.length);
    assertTrue(links[0] instanceof BAceLink);
    assertEquals("out", links[0].getSourceSlotName());
    assertEquals("in1", links[0].getTargetSlotName());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JAppWriter().encode(out, app, catalog);
    JSONObject written = new JSONObject(out.toString(StandardCharsets.UTF_8));

    JSONArray writtenLinks = written.getJSONArray("links");
    assertEquals(1, writtenLinks.length());
    assertEquals("1.out", writtenLinks.getJSONObject(0).getString("from"));
    assertEquals("2.in1", writtenLinks.getJSONObject(0).getString("to"));
    assertEquals("unit", written.getString("product"));
    JSONObject root = written.getJSONArray("comps").getJSONObject(0);
    assertEquals("App", root.getJSONObject("type").getString("name"));
    JSONArray kids = root.getJSONArray("children");
    assertEquals(3, kids.length());
    JSONObject wa = kids.getJSONObject(0), wb = kids.getJSONObject(1);
    assertEquals(2.5, prop(wa, "in1").getDouble("value"));
    assertEquals(0, prop(wa, "in1").getInt("status"));
    // a linked input is not saved as a value: the link gives it
    assertEquals(null, prop(wb, "in1"));
    assertEquals(1.0, prop(wb, "in2").getDouble("value"));
    assertEquals(4, kids.getJSONObject(2).getJSONArray("children").getJSONObject(0).getInt("id"));

    // and what was written reads back to the same tree
    BAceApp again = read(written.toString(), catalog);
    assertEquals(4, again.getComponentCnt());
    assertEquals(1, ((BComponent)again.get("b")).getLinks().length);
  }

  @Test
  void appFileOpensAsAnAceSpaceAndSavesBack() throws Exception
  {
    String home = System.getProperty("station.home");
    Path dir = Files.createTempDirectory("acehome");
    System.setProperty("station.home", dir.toString());
    try
    {
      // the station's catalog, and an app file that names none
      Files.createDirectories(dir.resolve("ace"));
      Files.writeString(dir.resolve("ace/catalog.json"), CATALOG);
      Files.writeString(dir.resolve("app.ace"), APP);
      BAceSpace space = (BAceSpace)BOrd.make("file:^app.ace|ace:").get();
      assertEquals(4, space.getRootComponent().getComponentCnt());
      assertEquals(1, ((BAceComponent)BOrd.make("file:^app.ace|ace:|slot:/a").get()).getObjectId());
      BAceComponent a = (BAceComponent)space.getRootComponent().get("a");
      a.set("in1", new BStatusNumeric(7.5));
      space.getAceAppFile().save();
      space.getAceAppFile().close();

      BAceSpace again = (BAceSpace)BOrd.make("file:^app.ace|ace:").get();
      assertEquals(7.5, ((BStatusNumeric)again.getRootComponent().get("a").asComponent().get("in1")).getValue());
      assertEquals(1, again.getRootComponent().get("b").asComponent().getLinks().length);
      again.getAceAppFile().close();
    }
    finally
    {
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }

  @Test
  void componentOfAKitTheAppDoesNotDeclareIsRefused() throws Exception
  {
    String app = APP.replace("{\"name\":\"control.math\",\"checksum\":22}", "{\"name\":\"other\",\"checksum\":1}");
    assertThrows(AceException.class, () -> read(app, catalog()));
  }

  @Test
  void linkToAMissingComponentFailsTheLoad() throws Exception
  {
    String app = APP.replace("\"to\":\"2.in1\"", "\"to\":\"9.in1\"");
    assertThrows(AceException.class, () -> read(app, catalog()));
    // a link naming a missing slot is only skipped
    BAceApp skipped = read(APP.replace("\"to\":\"2.in1\"", "\"to\":\"2.nothing\""), catalog());
    assertFalse(((BComponent)skipped.get("b")).getLinks().length > 0);
  }

  @Test
  void componentOfASingletonTypeIsPastedIntoTheAppOnce() throws Exception
  {
    // a type with facets: its components carry them in their typeFacets slot
    Catalog catalog = JCatalogReader.load(new ByteArrayInputStream(CATALOG.replace("{\"type\":{\"name\":\"Folder\"}",
      "{\"type\":{\"name\":\"Clock\"},\"facets\":{\"singleton\":true},\"slots\":[" + SLOTS + "]},{\"type\":{\"name\":\"Folder\"}")
      .getBytes(StandardCharsets.UTF_8)));
    BAceApp app = read(APP, catalog);
    new com.tridium.ace.BAceDevice().add("App", app);
    AceType clock = catalog.get("core.sys").type("Clock");
    BComponent folder = (BComponent)app.get("f");
    folder.add("clock", clock.newInstance(), 0, Context.copying);   // a paste
    assertNotNull(folder.get("clock"));
    assertThrows(LocalizableRuntimeException.class, () -> app.add("clock2", clock.newInstance(), 0, Context.copying));
  }

  static JSONObject prop(JSONObject comp, String name)
  {
    JSONArray props = comp.getJSONArray("props");
    for (int i = 0; i < props.length(); i++)
      if (props.getJSONObject(i).getString("name").equals(name)) return props.getJSONObject(i);
    return null;
  }
}
