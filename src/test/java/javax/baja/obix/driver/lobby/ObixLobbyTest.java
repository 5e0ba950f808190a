package javax.baja.obix.driver.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.control.BNumericWritable;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.BObixServer;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.tridium.obix.server.BObixAbout;
import com.tridium.obix.server.BObixOp;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.watch.BObixWatchService;

/**
 * The server's lobby finds its agents in the registry, those its modules declare on the lobby's
 * type (by annotation or in the module's list), and resolves a lobby URI through the agent of that
 * name.
 */
class ObixLobbyTest
{
  @Test
  void theLobbyResolvesThroughTheAgentsDeclaredOnItsType()
  {
    BObixLobby lobby = new BObixServer().getLobby();

    assertEquals(Sys.getStation(), lobby.resolve("/config", null).get());
    assertTrue(lobby.get("about") instanceof BObixAbout);
    assertTrue(lobby.get("watchService") instanceof BObixWatchService);
    assertThrows(BadUriErr.class, () -> lobby.resolve("/nosuch", null));
  }

  /** A "~name" of a lobby URI is an obix: ord whose sub-scheme the module defs name. */
  @Test
  void aTildeResolvesThroughTheSubSchemeOfItsName()
  {
    BObixServer server = new BObixServer();
    assertTrue(server.resolve("/obix/config/Drivers/~contract/control:NumericWritable", null).get() instanceof BNumericWritable);
    RuntimeException x = assertThrows(RuntimeException.class, () -> server.resolve("/obix/config/Drivers/~nosuch", null));
    assertTrue(String.valueOf(x.getMessage()).contains("Invalid subscheme"), x.toString());
  }

  /** The contract lobby ("def") answers a type's contract; a control point's contract is of an instance in no station. */
  @Test
  void theContractLobbyAnswersTheContractOfAType() throws Exception
  {
    BObixServer server = new BObixServer();
    Element status = obix(server, "/obix/def/status:StatusNumeric", null), point = obix(server, "/obix/def/control:NumericWritable", null);
    assertEquals("/obix/def/status:StatusNumeric", status.getAttribute("is"));
    assertTrue(point.getAttribute("is").startsWith("/obix/def/control:NumericWritable "), point.getAttribute("is"));
  }

  /** An export's writePoint op names its point's status type once, however often the export configures. */
  @Test
  void anExportNamesItsPointTypeOnceInItsWriteOp() throws Exception
  {
    run("add /Drivers ObixExpNet javax.baja.obix.driver.BObixNetwork");
    run("add /Drivers ObixExpPt javax.baja.control.BBooleanWritable");
    try
    {
      run("add /Drivers/ObixExpNet/exports E com.tridium.obix.driver.export.BObixExport");
      run("set /Drivers/ObixExpNet/exports/E point station:|slot:/Drivers/ObixExpPt");
      run("invoke /Drivers/ObixExpNet/exports/E configure");
      assertEquals("/obix/def/baja:StatusBoolean obix:WritePointIn", ((BObixOp)standin.Station.resolve("/Drivers/ObixExpNet/exports/E/writePoint")).getOpIn());
    }
    finally
    {
      Sys.getStation().getDrivers().remove("ObixExpNet");
      Sys.getStation().getDrivers().remove("ObixExpPt");
    }
  }

  /**
   * What the server's servlet answers behind its licence check (the servlet itself answers 403): a
   * unit of the units lobby and a watch's WatchOut are well-formed documents, and the point's set op
   * answers the point with its new value.
   */
  @Test
  void unitsWatchesAndTheSetOpAnswerWellFormedDocuments() throws Exception
  {
    run("add /Drivers ObixLobbyNet javax.baja.obix.driver.BObixNetwork");
    run("add /Drivers ObixLobbyPt javax.baja.control.BNumericWritable");
    BObixServer server = (BObixServer)Sys.getStation().getDrivers().get("ObixLobbyNet").asComponent().get("server");
    try
    {
      Element unit = obix(server, "/obix/units/celsius", null);
      assertEquals("1", ((Element)unit.getElementsByTagName("int").item(3)).getAttribute("val"));

      assertEquals("30.5", obix(server, "/obix/config/Drivers/ObixLobbyPt/set", "<real val='30.5'/>").getAttribute("val"));

      // the lobby's agents, the watch service among them, come with its first resolve
      run("add /Drivers/ObixLobbyNet/server/lobby/watchService W com.tridium.obix.watch.BObixWatch");
      obix(server, "/obix/watchService/W/add", "<obj><list name='hrefs'><uri val='/obix/config/Drivers/ObixLobbyPt/'/></list></obj>");
      run("invoke /Drivers/ObixLobbyPt set 7");
      Element changes = obix(server, "/obix/watchService/W/pollChanges", "");
      assertEquals("7.0", ((Element)changes.getElementsByTagName("real").item(0)).getAttribute("val"));
    }
    finally
    {
      Sys.getStation().getDrivers().remove("ObixLobbyNet");
      Sys.getStation().getDrivers().remove("ObixLobbyPt");
    }
  }

  /** A reltime of a few milliseconds is served as such and reads back as the same time. */
  @Test
  void aReltimeOfAFewMillisecondsReadsBackUnchanged() throws Exception
  {
    BComponent c = new BComponent();
    c.add("delay", BRelTime.make(5));
    Sys.getStation().getDrivers().add("ObixRelTime", c);
    try
    {
      assertEquals(5, ObixUtils.duration(obix(new BObixServer(), "/obix/config/Drivers/ObixRelTime/delay", null).getAttribute("val")));
    }
    finally
    {
      Sys.getStation().getDrivers().remove("ObixRelTime");
    }
  }

  /** A ref in a request body decodes as the ord of its href. */
  @Test
  void aRefInARequestBodyDecodesAsItsHref() throws Exception
  {
    ObixDecoder dec = new ObixDecoder(new ByteArrayInputStream("<obj><ref name='pt' href='/obix/config/Pt/'/></obj>".getBytes("UTF-8")), new BObixServer().resolve("/obix/config/", null));
    assertEquals(BOrd.make("/obix/config/Pt/"), ((BComponent)dec.decode()).get("pt"));
  }

  /**
   * An append to a history the station lacks creates it from the records, integer values as an
   * enum history, which a later append of integers extends.
   */
  @Test
  void historyAppendCreatesAHistoryThatLaterAppendsExtend() throws Exception
  {
    boolean added = Sys.getStation().getServices().get("HistoryService") == null;
    if (added) run("add /Services HistoryService javax.baja.history.BHistoryService");
    BHistoryId id = BHistoryId.make(Sys.getStation().getStationName(), "obixAppend" + System.nanoTime());
    String href = "/obix/histories" + id + "/~historyAppend";
    BObixServer server = new BObixServer();
    try
    {
      assertEquals("", obix(server, href, appendIn(0, 3, 1, 4)).getAttribute("display"));
      Element out = obix(server, href, appendIn(2, 5));
      assertEquals("", out.getAttribute("display"));
      assertEquals("3", ((Element)out.getElementsByTagName("int").item(1)).getAttribute("val"));
    }
    finally
    {
      HistorySpaceConnection conn = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().getConnection(null);
      if (conn.exists(id)) conn.deleteHistory(id);
      conn.close();
      if (added) Sys.getStation().getServices().remove("HistoryService");
    }
  }

  /** A HistoryAppendIn of integer records: pairs of the minute after 2020-01-01T00:00Z and the value. */
  static String appendIn(int... minuteValue)
  {
    StringBuilder in = new StringBuilder("<obj is='obix:HistoryAppendIn'><list name='data'>");
    for (int i = 0; i < minuteValue.length; i += 2)
      in.append("<obj><abstime name='timestamp' val='2020-01-01T00:0" + minuteValue[i] + ":00Z'/><int name='value' val='" + minuteValue[i + 1] + "'/></obj>");
    return in.append("</list></obj>").toString();
  }

  /** Runs a start-program line. */
  static void run(String line) throws Exception
  {
    new standin.Station(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(line);
  }

  /**
   * The document the server's servlet answers for the href, behind its licence check: the href's
   * document (GET), or with a body (may be "") the op's answer (POST); its root element.
   */
  static Element obix(BObixServer server, String href, String body) throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ObixEncoder enc = new ObixEncoder("/" + server.getServletName(), "http://localhost" + href + "/", buf);
    OrdTarget target = server.resolve(href + "/", null);
    if (body == null) enc.encode(target);
    else
    {
      ObixDecoder dec = new ObixDecoder(new ByteArrayInputStream(body.getBytes("UTF-8")), target);
      if (!body.isEmpty()) dec.getDocument();
      ObixUtils.serviceInvoke(target, dec, enc);
    }
    enc.commit();
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray())).getDocumentElement();
  }
}
