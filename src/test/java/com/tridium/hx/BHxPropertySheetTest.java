/*
 * Adds a ramp to the station, writes its property sheet, and scrapes every input and selected
 * option from the HTML into a post, as a browser would. It then overrides the waveform and
 * amplitude, saves through the sheet, and checks both the edited field and an untouched one.
 * cleanUp removes the ramp after each test.
 */
package com.tridium.hx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;

import com.tridium.kitControl.util.BRamp;
import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The hx property sheet posts back the fields it wrote, and saves the edited one. */
class BHxPropertySheetTest
{
  @AfterEach
  void cleanUp()
  {
    // The removal is guarded, so cleanup does not fail when the test never added the ramp.
    if (Sys.getStation().get("sheetRamp") != null) Sys.getStation().remove("sheetRamp");
  }

  @Test
  void savesEditedValue()
    throws Exception
  {
    BRamp ramp = new BRamp();
    Sys.getStation().add("sheetRamp", ramp);
    OrdTarget target = BOrd.make("station:|slot:/sheetRamp").resolve();

    HxOp op = new HxOp(new StubWebOp(target));
    BHxPropertySheet.INSTANCE.write(op);

    // post every field the sheet wrote, as a browser would, with the amplitude edited
    StubWebOp.Request post = new StubWebOp.Request();
    // Captures the name and value of each input; the optional group lets text inputs, which carry
    // type and size before the value, match too.
    Matcher m = Pattern.compile("name='([^']+)' id='[^']+' (?:type='text' size='\\d+' )?value='([^']*)'").matcher(op.getContent());
    while (m.find()) post.params.put(m.group(1), m.group(2));
    // Takes the first of name or id as the key and the value of the selected option; the lazy
    // match stops at the first selected option after the tag, and since the dot skips newlines it
    // stays on one line.
    m = Pattern.compile("<select (?:name|id)='([^']+)'(?: (?:name|id)='[^']+')?>.*?value='([^']+)' selected").matcher(op.getContent());
    while (m.find()) post.params.put(m.group(1), m.group(2));
    post.params.put("waveform.value", "0");
    post.params.put("amplitude.value", "75");

    BHxPropertySheet.INSTANCE.save(new HxOp(new StubWebOp(target, post)));
    assertEquals(75, ramp.getAmplitude(), 0.0);
    // The offset was never edited, so its value is the one the sheet wrote and the post sent back.
    assertEquals(50, ramp.getOffset(), 0.0);
  }
}
