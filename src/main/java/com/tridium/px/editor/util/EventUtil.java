/*
 * Classifies editor component events into the int codes declared below, and builds property-change
 * events for widgets and bindings. getEventType reads an event's raw id and, for widget and
 * binding events, the common supertype of its values to choose a code. The factories go the other
 * way: one target gives a single event, several give a compound event, and every event they create
 * uses raw id 2.
 */
package com.tridium.px.editor.util;

import com.tridium.util.ClassUtil;

import javax.baja.px.editor.event.PxBindingEvent;
import javax.baja.px.editor.event.PxComponentEvent;
import javax.baja.px.editor.event.PxCompoundBindingEvent;
import javax.baja.px.editor.event.PxCompoundWidgetEvent;
import javax.baja.px.editor.event.PxEvent;
import javax.baja.px.editor.event.PxWidgetEvent;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.util.BConverter;

public abstract class EventUtil
{
  /**
   * Codes returned by getEventType; UNKNOWN is the fallback when no rule below matches.
   */
  public static final int UNKNOWN = 0;
  public static final int WIDGET_ADDED = 1;
  public static final int WIDGET_REMOVED = 2;
  public static final int WIDGET_CHANGED = 3;
  public static final int WIDGET_RENAMED = 4;
  public static final int WIDGET_REPLACED = 5;
  public static final int WIDGET_REORDERED = 6;
  public static final int BINDING_ADDED = 7;
  public static final int BINDING_CHANGED = 8;
  public static final int BINDING_REMOVED = 9;
  public static final int CONVERTER_ADDED = 10;
  public static final int CONVERTER_CHANGED = 11;
  public static final int CONVERTER_REMOVED = 12;

  /**
   * Names of the codes above, each entry sitting at the index equal to its same-named constant, so
   * the two lists must stay in the same order.
   */
  private static String[] ID_STRINGS = new String[] {
    "UNKNOWN",
    "WIDGET_ADDED",
    "WIDGET_REMOVED",
    "WIDGET_CHANGED",
    "WIDGET_RENAMED",
    "WIDGET_REPLACED",
    "WIDGET_REORDERED",
    "BINDING_ADDED",
    "BINDING_CHANGED",
    "BINDING_REMOVED",
    "CONVERTER_ADDED",
    "CONVERTER_CHANGED",
    "CONVERTER_REMOVED"
  
  };
  
  /**
   * Widget events are checked first for raw ids 4 and 3, which map to reorder and rename whatever
   * the values are. Otherwise the values' common supertype decides whether ids 0, 1 and 2 mean a
   * binding, a widget or a plain property change. For example, a widget event with id 1 whose
   * values are all BWidgets returns WIDGET_REMOVED, while the same id with BBinding values returns
   * BINDING_REMOVED. Any combination not listed, such as id 2 with binding values, falls through
   * to UNKNOWN.
   */
  public static int getEventType(PxComponentEvent event)
  {
    int id = event.getEventId();
    if (event instanceof PxWidgetEvent)
    {
      if (id == 4) return WIDGET_REORDERED;
      if (id == 3) return WIDGET_RENAMED;
      Type valueType = ClassUtil.getCommonSuperType(event.getValues());
      // Bindings are tested before widgets, so a value type that passes both checks is classified
      // as a binding.
      if (valueType.is(BBinding.TYPE))
      {
        switch(id)
        {
          case 0: return BINDING_ADDED;
          case 1: return BINDING_REMOVED;
        }
      } 
      else if (valueType.is(BWidget.TYPE))
      {
        switch(id)
        {
          case 0: return WIDGET_ADDED;
          case 1: return WIDGET_REMOVED;
          case 2: return WIDGET_REPLACED;
        }
      }
      else // neither a binding nor a widget
      {
        // Only id 2 is recognised here; ids 0 and 1 with such values return UNKNOWN.
        if (id == 2) return WIDGET_CHANGED;
      }
    }
    else if (event instanceof PxBindingEvent)
    {
      Type valueType = ClassUtil.getCommonSuperType(event.getValues());
      // Converter values give add, remove and change codes; any other value type only recognises
      // id 2, as a binding change.
      if (valueType.is(BConverter.TYPE))
      {
        switch(id)
        {
          case 0: return CONVERTER_ADDED;
          case 1: return CONVERTER_REMOVED;
          case 2: return CONVERTER_CHANGED;
        }
      }
      else if (id == 2) return BINDING_CHANGED;
    }
    return UNKNOWN;
  }
  
  /**
   * Repeats the one property name for every widget so the parallel-array overload can be used; an
   * empty widget array yields an empty props array.
   */
  public static PxEvent widgetsChanged(BWidget[] widgets, String propName)
  {
    String[] props = new String[widgets.length];
    for (int i = 0; i < widgets.length; i++)
      props[i] = propName;
    return widgetsChanged(widgets, props);
  }
  
  /**
   * Expects widgets and props as parallel arrays; a length mismatch throws IllegalStateException.
   * A single widget yields a plain PxWidgetEvent; otherwise each pair becomes a child event inside
   * one PxCompoundWidgetEvent, so an empty array gives a compound event with no children. Each
   * event records the value that get returns at the time of this call.
   */
  public static PxEvent widgetsChanged(BWidget[] widgets, String[] props)
  {
    if (widgets.length != props.length)
      throw new IllegalStateException();

    if (widgets.length == 1)
    {
      return new PxWidgetEvent(2, widgets[0], props[0], widgets[0].get(props[0]));
    }
    else
    {
      PxWidgetEvent[] events = new PxWidgetEvent[widgets.length];
      for (int i = 0; i < events.length; i++)
        events[i] = new PxWidgetEvent(2, widgets[i], props[i], widgets[i].get(props[i]));
      return new PxCompoundWidgetEvent(2, events);
    }
  }

  /**
   * Binding counterpart of widgetsChanged with the same rules: parallel arrays, a single event for
   * one binding, a compound event otherwise.
   */
  public static PxEvent bindingsChanged(BBinding[] bindings, String[] props)
  {
    if (bindings.length != props.length)
      throw new IllegalStateException();

    if (bindings.length == 1)
    {
      return new PxBindingEvent(2, bindings[0], props[0], bindings[0].get(props[0]));
    }
    else
    {
      PxBindingEvent[] events = new PxBindingEvent[bindings.length];
      for (int i = 0; i < events.length; i++)
        events[i] = new PxBindingEvent(2, bindings[i], props[i], bindings[i].get(props[i]));
      return new PxCompoundBindingEvent(2, events);
    }
  }
}
