/*
 * Reports that a Px property was added, removed, changed or renamed, pairing the property with an
 * id from this class's own table under the PX_PROPERTY type.
 */
package javax.baja.px.editor.event;

import javax.baja.ui.px.PxProperty;

/**
 * PxPropertyEvent
 *
 *
 */
public class PxPropertyEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxPropertyEvent(int id, PxProperty pxProperty)
  {
    super(PX_PROPERTY);
    this.id    = id;
    this.pxProperty = pxProperty;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * String representation.
   */
  public String toString()
  {
    // Output runs type, then property, then id word, giving "pxProperty <property> changed" for
    // CHANGED.
    return super.toString() + " " + pxProperty + " " + ID_STRINGS[id];
  }

  /**
   * Entity Id such ADDED, REMOVED, CHANGED.
   */
  public int getEventId() { return id; }

  public PxProperty getPxProperty() { return pxProperty; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static String[] ID_STRINGS =
  {
    "added", "removed", "changed", "renamed"
  };

  /**
   * Ids 0 to 3 index the private ID_STRINGS above, and any other id makes toString throw
   * ArrayIndexOutOfBoundsException.
   */
  public static final int ADDED        = 0;
  public static final int REMOVED      = 1;
  public static final int CHANGED      = 2;
  public static final int RENAMED      = 3;

  private int id;
  private PxProperty pxProperty;
}
