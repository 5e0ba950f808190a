/*
 * Abstract base for Px editor component events that carries an event id together with parallel
 * arrays of property names and new values. All three constructors feed the same fields. The
 * single-name form wraps its arguments into one-element arrays, the array form requires both
 * arrays to have equal length, and the names-only form leaves the values null. The getters hand
 * back the stored arrays themselves.
 */
package javax.baja.px.editor.event;

import javax.baja.sys.BValue;

/**
 * PxComponentEvent is used for CHANGED, REMOVED, and ADDED events.
 *
 *
 */
public abstract class PxComponentEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected PxComponentEvent(int type, int id, String propName, BValue value)
  {
    // Wrapping each argument in a one-element array makes the lengths equal, so the length check
    // in the array constructor always passes here.
    this(type, id, new String[] { propName }, new BValue[] { value });
  }

  /**
   * Constructor
   */
  protected PxComponentEvent(int type, int id, String[] propNames, BValue[] values)
  {
    super(type);
    // Names and values are matched by index, so a mismatch in length is rejected before any field
    // is set; a null array fails here with a NullPointerException instead.
    if (propNames.length != values.length) throw new IllegalStateException();

    this.id = id;
    this.propNames = propNames;
    this.values = values;
  }

  /**
   * Constructor
   */
  protected PxComponentEvent(int type, int id, String[] propNames)
  {
    super(type);

    this.id = id;
    this.propNames = propNames;
    // Events built through this constructor return null from getValues, so callers must check for
    // it.
    this.values = null;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * Entity Id such ADDED, REMOVED, CHANGED.
   */
  public int getEventId() { return id; }

  /**
   * List of names of properties that changed.
   */
  public String[] getPropertyNames() { return propNames; }

  /**
   * List of new values.
   */
  public BValue[] getValues() { return values; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  static String[] ID_STRINGS = {
    "added", "removed", "changed", "renamed", "reordered", "replaced"
  };

  /**
   * The constants double as indexes into ID_STRINGS, so ADDED (0) maps to "added" and CHANGED (2)
   * maps to "changed".
   */
  public static final int ADDED       = 0;
  public static final int REMOVED     = 1;
  public static final int CHANGED     = 2;
  public static final int RENAMED     = 3;
  public static final int REORDERED   = 4;

  int id;
  String[] propNames;
  BValue[] values;

}
