/*
 * Builds labels by cloning the given objects and then copying any module images they reference
 * into the local station, through ImageCopyingWidgetFactory.
 */
package javax.baja.px.editor.factory;

import javax.baja.px.editor.BPxEditor;
import javax.baja.ui.BLabel;

/**
 * LabelFactory
 *
 *
 */
public class LabelFactory
  extends ImageCopyingWidgetFactory
{

/////////////////////////////////////////////////////////////////
// Overrides
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public LabelFactory(BPxEditor pxEditor) 
  {
    super(pxEditor, BLabel.TYPE);
  }

}
