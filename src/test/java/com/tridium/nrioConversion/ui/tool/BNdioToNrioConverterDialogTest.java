package com.tridium.nrioConversion.ui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

/** The converter replaces an ndio network, its boards, point folders and points by their nrio forms. */
class BNdioToNrioConverterDialogTest
{
  static BControlPoint point(BControlPoint p, javax.baja.control.ext.BAbstractProxyExt ext)
  {
    p.setProxyExt(ext);
    return p;
  }

  @Test void convertsTheNdioTree() throws Exception
  {
    BFolder station = new BFolder();
    BNdioNetwork ndio = new BNdioNetwork();
    station.add("IO", ndio);
    BNdioBoard small = new BNdioBoard(), large = new BNdioBoard();
    ndio.add("board1", small);
    ndio.add("board2", large);
    BNdioVoltageInputProxyExt in = new BNdioVoltageInputProxyExt();
    in.setAddress(2);
    small.getPoints().add("temp", point(new BNumericPoint(), in));
    small.getPoints().add("note", BString.make("kept"));
    BNdioPointFolder folder = new BNdioPointFolder();
    large.getPoints().add("outputs", folder);
    BNdioBooleanOutputProxyExt relay = new BNdioBooleanOutputProxyExt();
    relay.setAddress(5);   // above the 16 module's 4 relays: the board needs the 34 module
    folder.add("fan", point(new BBooleanWritable(), relay));

    new BNdioToNrioConverterDialog(null).process(station);

    BNrioNetwork nrio = (BNrioNetwork)station.get("IO");
    BComponent board1 = (BComponent)nrio.get("board1");
    assertEquals(BNrio16Module.class, board1.getClass());
    BControlPoint temp = (BControlPoint)((BComponent)board1.get("points")).get("temp");
    assertEquals(2, ((BNrioVoltageInputProxyExt)temp.getProxyExt()).getInstance());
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
