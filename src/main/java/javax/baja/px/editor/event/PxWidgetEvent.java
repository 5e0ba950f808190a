/*
 * Describes a change to a widget's properties under the WIDGET type. The widget is stored here,
 * while the id, the names and the optional values live in PxComponentEvent, which checks that
 * names and values match in length.
 */
package javax.baja.px.editor.event;

import javax.baja.nre.util.Array;
import javax.baja.sys.BValue;
import javax.baja.ui.BWidget;

/**
 * PxWidgetEvent is used to indicate a widget state change.
 *
 *
 */
public class PxWidgetEvent
  extends PxComponentEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxWidgetEvent(int id, BWidget widget, String propName, BValue value)
  {
    // A single name and value are wrapped in one-element arrays so that they meet the parent's
    // equal-length rule.
    super(WIDGET, id, new String[] { propName }, new BValue[] { value });

    this.widget = widget;
  }

  /**
   * Constructor
   */
  public PxWidgetEvent(int id, BWidget widget, String[] propNames, BValue[] values)
  {
    super(WIDGET, id, propNames, values);
    this.widget = widget;
  }

  /**
   * Constructor
   */
  public PxWidgetEvent(int id, BWidget widget, String[] propNames)
  {
    super(WIDGET, id, propNames);
    this.widget = widget;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * Return controlled widget.
   */
  public BWidget getWidget() { return widget; }

  /**
   * String representation.
   */
  public String toString()
  {
    // For id ADDED this prints "widget added, <widget>, <names>", taking the type word from
    // PxEvent and the id word from PxComponentEvent.
    String str = super.toString() + " " + ID_STRINGS[id] + ", " + widget + ", " + new Array(propNames);
    // Names-only events have null values, so the values are printed only when they exist.
    if (values != null) str += ", " + new Array(values);
    return str;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private BWidget widget;

}
