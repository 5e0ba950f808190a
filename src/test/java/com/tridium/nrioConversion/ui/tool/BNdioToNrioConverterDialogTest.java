package com.tridium.nrioConversion.ui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.fox.sys.BFoxService;
import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.point.BNdioBooleanOutputProxyExt;
import com.tridium.ndio.point.BNdioPointFolder;
import com.tridium.ndio.point.BNdioVoltageInputProxyExt;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.points.BNrio16PointFolder;
import com.tridium.nrio.points.BNrio34PriSecPoints;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;
import com.tridium.workbench.auth.BCnxConfigPane;
import com.tridium.workbench.auth.BHostCnxHandler;
import com.tridium.workbench.auth.BWbLoginPane;

import java.net.ServerSocket;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BIpHost;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The converter tool signs in to the station over fox as a super user and replaces the station's
 * ndio network, its boards, point folders and points by their nrio forms.
 */
class BNdioToNrioConverterDialogTest
{
  BUserService users;
  boolean ownUsers;
  final java.util.function.ToIntFunction<BDialog> oldResponder = BDialog.responder;

  @AfterEach
  void tearDown()
  {
    BDialog.responder = oldResponder;
    for (String name : new String[] { "nrioConvFox", "nrioConvUsers" })
      if (Sys.getStation().getServices().get(name) != null) Sys.getStation().getServices().remove(name);
    if (Sys.getStation().getDrivers().get("NdioConv") != null) Sys.getStation().getDrivers().remove("NdioConv");
    if (users != null && !ownUsers && users.get("nrioConvAdmin") != null) users.remove("nrioConvAdmin");
  }

  static BControlPoint point(BControlPoint p, javax.baja.control.ext.BAbstractProxyExt ext)
  {
    p.setProxyExt(ext);
    return p;
  }

  static BTextField textField(BWidget w)
  {
    if (w instanceof BTextField) return (BTextField)w;
    for (BWidget k : w.getChildWidgets()) { BTextField f = textField(k); if (f != null) return f; }
    return null;
  }

  @Test void convertsTheStationsNdioTreeOverFox() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BFoxService fox = new BFoxService();
    Sys.getStation().getServices().add("nrioConvFox", fox);
    fox.getFoxPort().setPublicServerPort(port);
    BComponent[] found = Sys.getServices(BUserService.TYPE);
    ownUsers = found.length == 0;
    if (ownUsers) Sys.getStation().getServices().add("nrioConvUsers", new BUserService());
    users = (BUserService)Sys.getService(BUserService.TYPE);
    users.add("nrioConvAdmin", new BUser());   // a super user

    BNdioNetwork ndio = new BNdioNetwork();
    Sys.getStation().getDrivers().add("NdioConv", ndio);
    BNdioBoard small = new BNdioBoard(), large = new BNdioBoard();
    ndio.add("board1", small);
    ndio.add("board2", large);
    BNdioVoltageInputProxyExt in = new BNdioVoltageInputProxyExt();
    in.setAddress(2);
    BControlPoint tempIn = point(new BNumericPoint(), in);
    com.tridium.ndio.ext.BLinearCalibrationExt cal = new com.tridium.ndio.ext.BLinearCalibrationExt();
    cal.setOffset(1.5f);
    tempIn.add("calibration", cal);
    small.getPoints().add("temp", tempIn);
    small.getPoints().add("note", BString.make("kept"));
    BNdioPointFolder folder = new BNdioPointFolder();
    large.getPoints().add("outputs", folder);
    BNdioBooleanOutputProxyExt relay = new BNdioBooleanOutputProxyExt();
    relay.setAddress(5);   // above the 16 module's 4 relays: the board needs the 34 module
    folder.add("fan", point(new BBooleanWritable(), relay));

    // the tool's dialog: the station's address entered and run; the login asks for the user
    BNdioToNrioConverterDialog[] dialog = new BNdioToNrioConverterDialog[1];
    BDialog.responder = d ->
    {
      if (d.getContent() instanceof BWbLoginPane)
      {
        textField(d.getContent()).setText("nrioConvAdmin");
        return BDialog.OK;
      }
      dialog[0] = (BNdioToNrioConverterDialog)d;
      BHostCnxHandler h = (BHostCnxHandler)((BCnxConfigPane)((BEdgePane)d.getContent()).getTop()).getSelectedHandler();
      h.setHost(new BIpHost("localhost"));
      h.setPort(port);
      return BDialog.OK;
    };
    new BNdioToNrioConverter().invoke(null);
    // the conversion runs on the dialog's worker; the buttons come back when it ends
    for (int i = 0; i < 300 && !(Sys.getStation().getDrivers().get("NdioConv") instanceof BNrioNetwork && dialog[0].getOkButton().isEnabled()); i++)
      Thread.sleep(100);

    BNrioNetwork nrio = (BNrioNetwork)Sys.getStation().getDrivers().get("NdioConv");
    BComponent board1 = (BComponent)nrio.get("board1");
    assertEquals(BNrio16Module.class, board1.getClass());
    BControlPoint temp = (BControlPoint)((BComponent)board1.get("points")).get("temp");
    assertEquals(2, ((BNrioVoltageInputProxyExt)temp.getProxyExt()).getInstance());
    // its calibration becomes the nrio one, with the offset
    assertEquals(1.5f, ((com.tridium.nrio.ext.BLinearCalibrationExt)temp.get("calibration")).getOffset());
    assertEquals("kept", ((BComponent)board1.get("points")).get("note").toString());

    BNrio34Module board2 = (BNrio34Module)nrio.get("board2");
    assertTrue(board2.get("points") instanceof BNrio34PriSecPoints);
    BNrio16PointFolder outputs = (BNrio16PointFolder)((BComponent)board2.get("points")).get("outputs");
    BControlPoint fan = (BControlPoint)outputs.get("fan");
    assertEquals(5, ((BNrioRelayOutputProxyExt)fan.getProxyExt()).getInstance());

    // renaming: "ndio" in display names becomes "nrio", in the case it was written
    assertEquals("NRIO Board nrio", BNdioToNrioConverterDialog.ndioToNrioName("NDIO Board ndio"));
  }
}
