/*
 * Drives the trigger mode field editor of a time trigger's hx property sheet by posting form
 * fields through station commands. Each post saves a daily, an interval or the manual mode into
 * the trigger. The trigger's next firing time is then checked to show that the saved mode took
 * effect. The posts build on one trigger in sequence, and it is removed after the test.
 */
package com.tridium.smartTableHx.fieldeditors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The trigger mode field editor in the hx property sheet of a time trigger: the posted form saves a
 * daily, an interval or the manual mode into the trigger, which then fires as that mode says.
 */
class BHxTriggerModeFETest
{
  @AfterEach
  void remove() { Sys.getStation().remove("TriggerFETest"); }

  @Test
  void thePostedModeIsSavedIntoTheTrigger()
  {
    // Adds the trigger and renders its property sheet. The page must offer the interval radio
    // button in the triggerModeGroup group the later posts use.
    String page = run("add / TriggerFETest javax.baja.control.trigger.BTimeTrigger",
                      "hx /TriggerFETest com.tridium.hx.BHxPropertySheet");
    assertTrue(page.contains("<input type='radio' value='interval'  name='triggerMode.triggerModeGroup'"), page);

    // Each name=value pair is one form field. The posted mode is daily at 06:30:00, with only day
    // 1 checked and a randomization of zero, so the firing time does not drift.
    run("hx /TriggerFETest com.tridium.hx.BHxPropertySheet triggerMode.triggerModeGroup=daily triggerMode.timeOfDay.time.hour=6"
      + " triggerMode.timeOfDay.time.min=30 triggerMode.timeOfDay.time.sec=0 triggerMode.dailyDaysOfWeek.1=on"
      + " triggerMode.randomization.sign=positive triggerMode.randomization.bigHour=0 triggerMode.randomization.min=0 triggerMode.randomization.sec=0");
    BTimeTrigger trigger = (BTimeTrigger)Sys.getStation().get("TriggerFETest");
    BDailyTriggerMode daily = (BDailyTriggerMode)trigger.getTriggerMode();
    assertEquals(BTime.make(6, 30, 0), daily.getTimeOfDay());
    BAbsTime next = trigger.getNextTrigger();
    // With only day 1 checked, the next firing falls on a Monday at hour 6.
    assertEquals(BWeekday.monday, next.getWeekday());
    assertEquals(6, next.getHour());

    // the interval mode with its time range checked keeps the range
    run("hx /TriggerFETest com.tridium.hx.BHxPropertySheet triggerMode.triggerModeGroup=interval triggerMode.rangeEnabled.active=on"
      + " triggerMode.startInterval.time.hour=8 triggerMode.startInterval.time.min=0 triggerMode.startInterval.time.sec=0"
      + " triggerMode.endInterval.time.hour=17 triggerMode.endInterval.time.min=0 triggerMode.endInterval.time.sec=0"
      + " triggerMode.interval.sign=positive triggerMode.interval.bigHour=1 triggerMode.interval.min=0 triggerMode.interval.sec=0"
      + " triggerMode.intervalDaysOfWeek.2=on");
    // From 08:00 to 17:00 every hour with only day 2 checked, so the next firing is on a Tuesday.
    BIntervalTriggerMode interval = (BIntervalTriggerMode)trigger.getTriggerMode();
    assertTrue(interval.isRangeEnabled());
    assertEquals(BTime.make(17, 0, 0), interval.getEndTime());
    assertEquals(BRelTime.makeHours(1), interval.getInterval());
    next = trigger.getNextTrigger();
    assertEquals(BWeekday.tuesday, next.getWeekday());
    // Any hour from 8 to 17 is accepted, because which interval slot comes next depends on when
    // the test runs.
    assertTrue(next.getHour() >= 8 && next.getHour() <= 17, next.toString());

    // Manual mode never schedules itself, so the next trigger is END_OF_TIME.
    run("hx /TriggerFETest com.tridium.hx.BHxPropertySheet triggerMode.triggerModeGroup=manual");
    assertTrue(trigger.getTriggerMode() instanceof BManualTriggerMode);
    assertEquals(BAbsTime.END_OF_TIME, trigger.getNextTrigger());
  }

  /**
   * Each call uses a new Station that writes into its own buffer. The call fails if any command
   * printed "error:", and otherwise returns the output so the rendered page can be checked.
   */
  private static String run(String... lines)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station station = new Station(new PrintStream(out, true));
    for (String line : lines) station.run(line);
    assertFalse(out.toString().contains("error:"), out.toString());
    return out.toString();
  }
}
