package javax.baja.px.editor.event;

/**
 * PxEvent is the base class of all Px Events.
 *
 *
 */
public abstract class PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected PxEvent(int type)
  {
    // type selects the label in ID_STRINGS and lets listeners switch on the concrete subclass.
    this.type = type;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  public String toString()
  {
    // type must lie in 0..8 or this throws ArrayIndexOutOfBoundsException.
    return ID_STRINGS[type];
  }
  
  /**
   * All editor events are one of these types.  This value
   * can be used to switch the exact class instance of the event
   * and then easily cast it.
   */
  public int getEventType() { return type; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  static String[] ID_STRINGS =
  {
    "editor",
    "pxProperty",
    "selectionChanged",
    "widget",
    "binding",
    "compoundWidget",
    "compoundBinding",
    "userDefined",
    "pxLayer"
  };

  /**
   * Each constant is the index of its label in ID_STRINGS; adding a type needs an entry in both
   * places.
   */
  public static final int EDITOR           = 0;
  public static final int PX_PROPERTY      = 1;
  public static final int SELECTION_CHANGED= 2;
  public static final int WIDGET           = 3;
  public static final int BINDING          = 4;
  public static final int COMPOUND_WIDGET  = 5;
  public static final int COMPOUND_BINDING = 6;
  public static final int USER_DEFINED     = 7;
  public static final int PX_LAYER         = 8;

  private int type;
}
