/*
 * Checks ScheduleUtil's auditable copy, first on plain components and then on a station schedule,
 * and checks that its main method writes nothing to standard error. The first test gives the
 * original and the copy overlapping dynamic slots and checks the resulting order, values and
 * removals. The second swaps the global auditor for a list collector and uses a context with a
 * user, so it can count the audit events one copy produces and see whose name they carry.
 */
package com.tridium.schedule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.tridium.sys.Nre;

import javax.baja.schedule.BBooleanSchedule;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The auditable copy changes the original slot by slot and never copies outputs back. */
class ScheduleUtilTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("utilSched") != null) Sys.getStation().remove("utilSched");
  }

  private static String[] names(BComponent c)
  {
    // Names of the dynamic properties, in slot order.
    return Arrays.stream(c.getDynamicPropertiesArray()).map(Property::getName).toArray(String[]::new);
  }

  @Test
  void auditableCopySetsRenamesRemovesAddsAndSkipsOutputs()
  {
    BComponent original = new BComponent(), copy = new BComponent();
    original.add("a", BString.make("1"));
    original.add("b", BString.make("2"));
    original.add("c", BString.make("3"));
    original.add("out", BString.make("old"));
    copy.add("e", BString.make("5"));
    copy.add("a", BString.make("9"));
    copy.add("d", BString.make("3"));
    copy.add("out", BString.make("new"));

    ScheduleUtil.auditableCopyFrom(original, copy, null);

    // The original ends up with the copy's slot names in the copy's order, the copy's values for a
    // and d, and b gone, while out keeps "old".
    assertArrayEquals(new String[] { "e", "a", "d", "out" }, names(original));
    assertEquals(BString.make("9"), original.get("a"));
    assertEquals(BString.make("3"), original.get("d"));
    assertEquals(BString.make("old"), original.get("out"));
    assertNull(original.get("b"));
  }

  @Test
  void stationSideCopyAuditsEachChange()
  {
    BBooleanSchedule original = new BBooleanSchedule();
    Sys.getStation().add("utilSched", original);
    // A copy of the station schedule; the two edits below are its only differences from the
    // original.
    BBooleanSchedule copy = (BBooleanSchedule)original.newCopy(true);
    copy.set(BBooleanSchedule.defaultOutput, new BStatusBoolean(true));
    copy.add("note", BString.make("x"));

    List<AuditEvent> events = new ArrayList<>();
    // The global auditor is replaced by one that collects events into the list, and restored in
    // finally so later tests audit normally.
    Auditor saved = Nre.auditor;
    Nre.auditor = events::add;
    BComponent users = new BComponent();
    BUser alice = new BUser();
    users.add("alice", alice);
    // Context whose user is alice, so the audit events are expected to carry her name.
    Context cx = new Context()
    {
      public BFacets getFacets() { return null; }
      public BUser getUser() { return alice; }
    };
    try { ScheduleUtil.stationSideAuditableCopyFrom(original, copy, cx); }
    finally { Nre.auditor = saved; }

    assertTrue(((BStatusBoolean)original.get(BBooleanSchedule.defaultOutput)).getValue());
    assertEquals(BString.make("x"), original.get("note"));
    // Two events: one for the changed defaultOutput and one for the added note slot.
    assertEquals(2, events.size());
    assertTrue(events.stream().allMatch(e -> e.getUserName().equals("alice")));
  }

  @Test
  void mainRunsItsCheckWithoutError()
  {
    // Standard error is redirected into a buffer and restored in finally; the test passes only if
    // main printed nothing there.
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf));
    try { ScheduleUtil.main(new String[0]); }
    finally { System.setErr(err); }
    assertEquals("", buf.toString());
  }
}
