package javax.baja.px.editor.event;

/**
 * PxEditorEvent is used to indicate an change at the global editor level.
 *
 *
 */
public class PxEditorEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxEditorEvent(int id)
  {
    // No value is attached, so toString prints only the id name.
    this(id, null);
  }

  /**
   * Constructor
   */
  public PxEditorEvent(int id, Object value)
  {
    super(EDITOR);
    this.id    = id;
    this.value = value;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * String representation.
   */
  public String toString()
  {
    // id indexes ID_STRINGS, so it must be one of LOADED..TOOL_CHANGED (0..3).
    return super.toString() + " " + ID_STRINGS[id] + (value == null ? "" : " " + value);
  }

  /**
   * Event Id such LOADED, SAVED, OPTION_CHANGED, TOOL_CHANGED.
   */
  public int getEventId() { return id; }

  /**
   * Value associated with event.
   */
  public Object getEventValue() { return value; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  private static String[] ID_STRINGS =
  {
    "loaded", "saved", "optionChanged", "toolChanged"
  };

  /**
   * These ids index ID_STRINGS, so each constant must keep its position in that array.
   */
  public static final int LOADED           = 0;
  public static final int SAVED            = 1;
  public static final int OPTION_CHANGED   = 2;
  public static final int TOOL_CHANGED     = 3;

  private int id;
  private Object value;

}
