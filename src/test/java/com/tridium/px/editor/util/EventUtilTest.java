package com.tridium.px.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.px.editor.event.PxWidgetEvent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

import org.junit.jupiter.api.Test;

class EventUtilTest
{
  @Test
  void classifiesWidgetEventsByTheirValues()
  {
    BLabel parent = new BLabel();
    // widgets added (a label and a button: their common type is a widget)
    PxWidgetEvent added = new PxWidgetEvent(PxWidgetEvent.ADDED, parent, new String[] { "a", "b" },
      new BValue[] { new BLabel(), new BButton() });
    assertEquals(EventUtil.WIDGET_ADDED, EventUtil.getEventType(added));
    // a plain property value changed
    assertEquals(EventUtil.WIDGET_CHANGED, EventUtil.getEventType(
      new PxWidgetEvent(PxWidgetEvent.CHANGED, parent, "text", BString.make("x"))));
    assertEquals(EventUtil.UNKNOWN, EventUtil.getEventType(
      new PxWidgetEvent(PxWidgetEvent.REMOVED, parent, "text", BString.make("x"))));
    assertEquals(EventUtil.WIDGET_RENAMED, EventUtil.getEventType(
      new PxWidgetEvent(PxWidgetEvent.RENAMED, parent, new String[] { "a" })));

    // several widgets changed at once make one compound event
    assertEquals("compoundWidget changed", EventUtil.widgetsChanged(new BWidget[] { new BLabel(), new BLabel() }, "text").toString().substring(0, 22));
  }
}
