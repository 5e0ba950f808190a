package com.tridium.workbench.nav;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/** The nav tree's popup menu of a component, from the start program: its views and actions, and an action invoked. */
class BComponentMenuAgentTest
{
  @AfterEach
  void cleanUp() { if (Sys.getStation().get("cmaVat") != null) Sys.getStation().remove("cmaVat"); }

  @Test
  void aComponentsMenuHoldsItsViewsAndActions()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station station = new Station(new PrintStream(out, true));
    station.run("add / cmaVat javax.baja.util.BFolder");
    station.run("add /cmaVat Temp javax.baja.control.BNumericWritable");
    station.run("menu /cmaVat");
    station.run("menu /cmaVat/Temp");
    station.run("menu /cmaVat/Temp set");
    String text = out.toString();
    assertTrue(text.contains("Menu \"Views\"\n    MenuItem \"FolderManager\""), text);
    assertTrue(text.contains("Menu \"Actions\"\n    MenuItem \"execute\"\n    MenuItem \"set\""), text);
    assertTrue(text.contains("invoked set") && !text.contains("error"), text);
  }
}
