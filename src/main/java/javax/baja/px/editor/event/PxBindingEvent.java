/*
 * Describes a change to a binding in the Px editor, with the event type fixed to BINDING and the
 * entity id (added, changed and so on) supplied by the caller. This class stores only the binding.
 * Every constructor hands the id, the property names and the values to PxComponentEvent, which
 * stores them and checks that the names and values pair up.
 */
package javax.baja.px.editor.event;

import javax.baja.nre.util.Array;
import javax.baja.sys.BValue;
import javax.baja.ui.BBinding;

/**
 * PxBindingEvent is used to indicate a binding state change.
 *
 *
 */
public class PxBindingEvent
  extends PxComponentEvent
{
/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxBindingEvent(int id, BBinding binding, String propName, BValue value)
  {
    // One name and one value are wrapped in one-element arrays so that the parent's equal-length
    // check passes.
    super(BINDING, id, new String[] { propName }, new BValue[] { value });

    this.binding = binding;
  }

  /**
   * Constructor
   */
  public PxBindingEvent(int id, BBinding binding, String[] propNames, BValue[] values)
  {
    super(BINDING, id, propNames, values);
    this.binding = binding;
  }

  /**
   * Constructor
   */
  public PxBindingEvent(int id, BBinding binding, String[] propNames)
  {
    super(BINDING, id, propNames);
    this.binding = binding;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * Return controlled binding.
   */
  public BBinding getBinding() { return binding; }

  /**
   * String representation.
   */
  public String toString()
  {
    // For id CHANGED this yields "binding changed, <binding>, <names>". The first word is
    // PxEvent's type name and the second comes from PxComponentEvent's id table.
    String str = super.toString() + " " + ID_STRINGS[id] + ", " + binding + ", " + new Array(propNames);
    // Values are null for events built from names alone, so they are appended only when present.
    if (values != null) str += ", " + new Array(values);
    return str;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private BBinding binding;

}
