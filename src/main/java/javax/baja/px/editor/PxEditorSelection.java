package javax.baja.px.editor;

import javax.baja.ui.BWidget;

/**
 * PxEditorSelection represents the state of the
 * currently selected list of widgets.
 */
public interface PxEditorSelection
{
  /**
   * Get the selected widgets as an array.
   */
  public BWidget[] getWidgets();

  /**
   * Set the widgets selected from an array.
   */
  public void setWidgets(BWidget[] arr);

  /**
   * Select an additional widget.
   */
  public void select(BWidget widget);

  /**
   * Deselect the specified widget.
   */
  public void deselect(BWidget widget);

  /**
   * Deselect all widgets.
   */
  public void deselectAll();

  /**
   * Test if a widget is currently selected.
   */
  public boolean isSelected(BWidget widget);
}
