package javax.baja.px.editor.event;

import javax.baja.nre.util.Array;
import javax.baja.ui.BWidget;

/**
 * Selection Event is used when selection in the editor has changed.
 *
 *
 */
public class PxSelectionEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxSelectionEvent(BWidget[] widgets)
  {
    // The array is kept as given, not copied; an empty array means nothing is selected.
    super(SELECTION_CHANGED);
    this.widgets = widgets;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * String representation.
   */
  public String toString()
  {
    // Prints the whole selection.
    return super.toString() + " " + new Array(widgets);
  }

  /**
   * Return array of selected widgets.
   */
  public BWidget[] getWidgets() { return widgets; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private BWidget[] widgets;

}
