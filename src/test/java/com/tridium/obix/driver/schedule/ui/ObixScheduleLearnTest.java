package com.tridium.obix.driver.schedule.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.obix.driver.alarm.BObixAlarmDiscoveryResult;
import com.tridium.obix.driver.alarm.BObixAlarmImport;
import com.tridium.obix.driver.alarm.ui.BObixAlarmManager;
import com.tridium.obix.driver.history.BObixHistoryDiscoveryResult;
import com.tridium.obix.driver.history.BObixHistoryImport;
import com.tridium.obix.driver.history.ui.BObixHistoryManager;
import com.tridium.obix.driver.schedule.BObixScheduleDiscoveryResult;
import com.tridium.obix.driver.schedule.BObixScheduleExport;

import org.junit.jupiter.api.Test;

/**
 * The learn tables of the oBIX schedule, history and alarm managers let a discovered item be
 * matched with an existing export or import, which enables the managers' Match command.
 */
class ObixScheduleLearnTest
{
  @Test
  void aDiscoveredItemMatchesAnExistingExportOrImport()
  {
    assertTrue(new BObixScheduleManager().getLearn().isMatchable(new BObixScheduleDiscoveryResult(), new BObixScheduleExport()));
    assertTrue(new BObixHistoryManager().getLearn().isMatchable(new BObixHistoryDiscoveryResult(), new BObixHistoryImport()));
    assertTrue(new BObixAlarmManager().getLearn().isMatchable(new BObixAlarmDiscoveryResult(), new BObixAlarmImport()));
  }
}
