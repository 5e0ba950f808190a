// Stand-in for the UI toolkit's drag image (javax.baja.ui.transfer.DragRenderer): nothing is drawn.
package javax.baja.ui.transfer;

public class DragRenderer
{
  public double xCursorOffset, yCursorOffset;
}
