/*
 * Compares time zones by offset and daylight rules, and rewrites a zone's daylight start rule for
 * a host that only supports nth-weekday rules, checking its day mode and week before and after.
 */
package com.tridium.platform.timezone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;

import org.junit.jupiter.api.Test;

/** Zones compare by offset and daylight rules; rules a host cannot keep are rewritten. */
class TimeZoneUtilTest
{
  @Test void equivalentZones() throws Exception
  {
    // New York and Toronto share offset and daylight rules, so they count as equivalent.
    assertTrue(TimeZoneUtil.isEquivalent(BTimeZone.getTimeZone("America/New_York"), BTimeZone.getTimeZone("America/Toronto")));
    // Chicago's offset differs from New York's.
    assertFalse(TimeZoneUtil.isEquivalent(BTimeZone.getTimeZone("America/New_York"), BTimeZone.getTimeZone("America/Chicago")));
    // Berlin and Lagos share a winter offset, but Lagos keeps no daylight time.
    assertFalse(TimeZoneUtil.isEquivalent(BTimeZone.getTimeZone("Europe/Berlin"), BTimeZone.getTimeZone("Africa/Lagos")));
  }

  /** "Sunday on or after the 8th" is the second Sunday: kept by an nth-weekday host. */
  @Test void weekdayRuleForNthWeekdayHost()
  {
    BTimeZone ny = BTimeZone.getTimeZone("America/New_York");
    DstRule start = ny.getDaylightStartRule();
    // New York's start rule has day mode 1 before rewriting.
    assertEquals(1, start.getDayMode());
    BTimeZone compatible = TimeZoneUtil.makeCompatible(ny, BDstSupportLevel.nthWeekday);
    // After rewriting, day mode is -1 and week 2, a form the nthWeekday level accepts.
    assertEquals(-1, compatible.getDaylightStartRule().getDayMode());
    assertEquals(2, compatible.getDaylightStartRule().getWeek());
    assertTrue(TimeZoneUtil.isSupported(System.currentTimeMillis(), compatible, BDstSupportLevel.nthWeekday));
    // A host that supports no daylight rules cannot keep New York's.
    assertFalse(TimeZoneUtil.isSupported(System.currentTimeMillis(), ny, BDstSupportLevel.none));
  }
}
