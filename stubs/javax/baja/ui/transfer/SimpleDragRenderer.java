// Stand-in for the UI toolkit's icon-and-text drag image (javax.baja.ui.transfer.SimpleDragRenderer).
package javax.baja.ui.transfer;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;

public class SimpleDragRenderer extends DragRenderer
{
  public SimpleDragRenderer(BImage icon, String text) { this(new BImage[] { icon }, new String[] { text }); }
  /** One line an item: its icon and text. */
  public SimpleDragRenderer(BImage[] icons, String[] texts)
  {
    this.icons = icons; this.texts = texts;
    this.icon = icons.length == 0 ? null : icons[0];
    this.text = texts.length == 0 ? null : texts[0];
  }

  public final BImage[] icons;
  public final String[] texts;
  /** Where the image stands from the pointer. */
  public double xCursorOffset, yCursorOffset;

  public final BImage icon;
  public final String text;
  public BFont font = BFont.DEFAULT;
}
