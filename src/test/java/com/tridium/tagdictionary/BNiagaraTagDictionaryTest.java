/*
 * Checks the built-in tag dictionary. Added under a tag dictionary service, it loads its tag rules
 * from its bog and makes its frozen slot read-only. A point added to the station then gets the
 * n:point marker and a name tag. Stopping and starting the dictionary again keeps the same rule
 * objects.
 */
package com.tridium.tagdictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.control.BNumericWritable;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.tagdictionary.BTagDictionaryService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The built-in dictionary loads itself from its bog at start, and only when it differs from it. */
class BNiagaraTagDictionaryTest
{
  @AfterEach
  void cleanUp()
  {
    // Each removal is guarded, because the test may fail before the component is added.
    if (Sys.getStation().getServices().get("nTest") != null) Sys.getStation().getServices().remove("nTest");
    if (Sys.getStation().get("nPoint") != null) Sys.getStation().remove("nPoint");
  }

  @Test
  void loadsFromBogAtStartAndKeepsAnUpToDateCopy() throws Exception
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("nTest", service);
    BNiagaraTagDictionary dict = new BNiagaraTagDictionary();
    // Adding the dictionary under the service starts it, which is when it loads its rules.
    service.add("Niagara", dict);

    assertTrue(dict.getTagRules().getChildComponents().length > 0);
    assertTrue(Flags.isReadonly(dict, BNiagaraTagDictionary.frozen));
    BNumericWritable point = new BNumericWritable();
    Sys.getStation().add("nPoint", point);
    // A writable point is expected to get the POINT marker and a NAME tag equal to its slot name,
    // "nPoint".
    assertEquals(BMarker.MARKER, point.tags().get(BNiagaraTagDictionary.POINT).orElse(null));
    assertEquals("nPoint", String.valueOf(point.tags().get(BNiagaraTagDictionary.NAME).orElse(null)));

    // The first rule is kept so its identity can be compared after a restart.
    BComponent rule = dict.getTagRules().getChildComponents()[0];
    dict.stop();
    dict.start();
    // The same instance after stop and start shows the dictionary did not reload, because it
    // already matched its bog.
    assertSame(rule, dict.getTagRules().getChildComponents()[0]);
  }
}
