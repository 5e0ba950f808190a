/*
 * Reports that a Px layer was added, removed, changed or renamed, carrying the layer and an id
 * from its own four-entry table under the PX_LAYER type.
 */
package javax.baja.px.editor.event;

import javax.baja.ui.px.PxLayer;

/**
 * PxLayerEvent
 *
 *
 */
public class PxLayerEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxLayerEvent(int id, PxLayer pxLayer)
  {
    super(PX_LAYER);
    this.id    = id;
    this.pxLayer = pxLayer;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * String representation.
   */
  public String toString()
  {
    // Prints the type, then the layer, then the id word, giving "pxLayer <layer> renamed" for
    // RENAMED.
    return super.toString() + " " + pxLayer + " " + ID_STRINGS[id];
  }

  /**
   * Entity Id such ADDED, REMOVED, CHANGED, RENAMED.
   */
  public int getEventId() { return id; }

  public PxLayer getPxLayer() { return pxLayer; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static String[] ID_STRINGS =
  {
    "added", "removed", "changed", "renamed"
  };

  /**
   * These ids index this class's ID_STRINGS, and an id outside 0 to 3 makes toString throw
   * ArrayIndexOutOfBoundsException.
   */
  public static final int ADDED        = 0;
  public static final int REMOVED      = 1;
  public static final int CHANGED      = 2;
  public static final int RENAMED      = 3;

  private int id;
  private PxLayer pxLayer;
}
