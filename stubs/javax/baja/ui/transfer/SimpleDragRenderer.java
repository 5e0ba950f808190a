// Stand-in for the UI toolkit's icon-and-text drag image (javax.baja.ui.transfer.SimpleDragRenderer).
package javax.baja.ui.transfer;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;

public class SimpleDragRenderer extends DragRenderer
{
  public SimpleDragRenderer(BImage icon, String text) { this.icon = icon; this.text = text; }

  public final BImage icon;
  public final String text;
  public BFont font = BFont.DEFAULT;
}
