package javax.baja.px.editor;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.event.BMouseEvent;

/**
 * Interface used for a widget dropped onto the PX
 * editor, which knows how to create its own default
 * context menu.
 */
public interface BIPxTransferWidget
  extends BInterface
{
  /**
   * Get a default popup menu for the cursor position in the PX editor.
   */
  public BMenu getDefaultPopupMenu(BMouseEvent event);

  /** Reflection type. */
  Type TYPE = Sys.loadType(BIPxTransferWidget.class);
}
