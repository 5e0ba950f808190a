package com.tridium.smartTableHx.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.util.BDynamicTimeRangeType;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/** The time filter's picker dialog opens on the page's range without changing the filter. */
class BHxAbsTimeFilterFETest
{
  @AfterEach
  void remove() { Sys.getStation().remove("AbsFilterFETest"); }

  @Test
  void openingThePickerLeavesTheFilterAsSaved()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station station = new Station(new PrintStream(out, true));
    station.run("add / AbsFilterFETest javax.baja.util.BFolder");
    station.run("add /AbsFilterFETest E javax.baja.util.BFolder");
    station.run("add /AbsFilterFETest/E filter com.tridium.bql.filter.BAbsTimeFilter");
    station.run("hx /AbsFilterFETest/E/filter com.tridium.smartTableHx.filter.BHxAbsTimeFilterFE"
      + " @type=application/x-niagara-hx-event"
      + " @x-niagara-hx-eventId=com.tridium.smartTableHx.filter.BHxAbsTimeFilterFE$PickerCommand range=today");
    assertTrue(out.toString().contains("class='dialog'"), out.toString());

    BComponent e = (BComponent)((BComponent)Sys.getStation().get("AbsFilterFETest")).get("E");
    assertEquals(BDynamicTimeRangeType.allTime, ((BAbsTimeFilter)e.get("filter")).getTimeRangeType());
  }
}
