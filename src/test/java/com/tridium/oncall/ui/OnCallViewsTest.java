package com.tridium.oncall.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The on-call views in the workbench: the contact manager's rotate command hands the rotation marker
 * to the next contact, and the user report view lists the contact's shift.
 */
class OnCallViewsTest
{
  @AfterEach
  void cleanUp() { Sys.getStation().getServices().remove("OnCallViews"); }

  @Test
  void rotateFromTheManagerAndReportTheShift()
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("add /Services OnCallViews com.tridium.oncall.BOnCallService");
    st.run("add /Services/OnCallViews Techs com.tridium.oncall.BOnCallList");
    st.run("add /Services/OnCallViews/Techs ann com.tridium.oncall.BOnCallContact");
    st.run("add /Services/OnCallViews/Techs bob com.tridium.oncall.BOnCallContact");
    st.run("set /Services/OnCallViews/Techs/bob priority 2");
    st.run("wb /Services/OnCallViews/Techs com.tridium.oncall.ui.BOnCallContactManager commands.rotate");
    st.run("view /Services/OnCallViews/Techs/ann com.tridium.oncall.ui.BOnCallUserReportView");
    String out = buf.toString();
    // the first contact by priority holds the marker; her shift, open, is in her report from now on
    assertTrue(out.contains("| ann | ok | true | 1 | null | null | true |"), out);
    assertTrue(out.contains("| bob | ok | true | 2 | null | null | false |"), out);
    assertTrue(out.matches("(?s).*\\| Techs \\| ann \\| \\S+ \\| null \\|.*"), out);
  }

  /** A click on a row of the list manager enables its rotate command, which rotates that list. */
  @Test
  void rotateFromTheListManagerAfterAClick()
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("add /Services OnCallViews com.tridium.oncall.BOnCallService");
    st.run("add /Services/OnCallViews Techs com.tridium.oncall.BOnCallList");
    st.run("add /Services/OnCallViews/Techs ann com.tridium.oncall.BOnCallContact");
    st.run("wb /Services/OnCallViews com.tridium.oncall.ui.BOnCallListManager select:0 commands.rotate");
    st.run("get /Services/OnCallViews/Techs/ann rotationMarker");
    assertTrue(buf.toString().contains("rotationMarker = true"), buf.toString());
  }

  /** A contact whose user is gone still shows in the contact manager, with the user's ord. */
  @Test
  void contactManagerShowsAGoneUserAsItsOrd()
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("add /Services OnCallViews com.tridium.oncall.BOnCallService");
    st.run("add /Services/OnCallViews Techs com.tridium.oncall.BOnCallList");
    st.run("add /Services/OnCallViews/Techs ann com.tridium.oncall.BOnCallContact");
    st.run("set /Services/OnCallViews/Techs/ann user station:|slot:/Services/Gone");
    st.run("wb /Services/OnCallViews/Techs com.tridium.oncall.ui.BOnCallContactManager");
    assertTrue(buf.toString().contains("| ann | ok | true | 1 | station:|slot:/Services/Gone | null |"), buf.toString());
  }
}
