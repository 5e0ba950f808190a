package com.tridium.history;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.baja.sys.BString;
import javax.baja.sys.Context;

import org.junit.jupiter.api.Test;

/**
 * History shortcuts (a nav folder, not running) have the nav tree repainted when a committed edit
 * adds, removes or renames the history device name they show, or changes their query.
 */
class BHistoryShortcutsTest
{
  @Test
  void aCommittedEditOfTheDeviceNameRepaintsTheNavTree()
  {
    BHistoryShortcuts added = new BHistoryShortcuts(), removed = new BHistoryShortcuts(), renamed = new BHistoryShortcuts(), changed = new BHistoryShortcuts();
    added.add("historyDeviceName", BString.make("dev"), Context.commit);
    removed.add("historyDeviceName", BString.make("dev"));
    renamed.add("device", BString.make("dev"));
    changed.setHistoryQueryPredicate("true");
    assertNull(removed.work);
    removed.remove("historyDeviceName", Context.commit);
    renamed.rename(renamed.getProperty("device"), "historyDeviceName", Context.commit);
    changed.set(BHistoryShortcuts.historyQueryPredicate, BString.make("false"), Context.commit);
    assertNotNull(added.work);
    assertNotNull(removed.work);
    assertNotNull(renamed.work);
    assertNotNull(changed.work);
  }
}
