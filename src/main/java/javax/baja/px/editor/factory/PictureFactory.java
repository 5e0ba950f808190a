/*
 * Builds pictures for the Px editor by cloning the given objects, with images that come from
 * modules copied locally through ImageCopyingWidgetFactory's make.
 */
package javax.baja.px.editor.factory;

import javax.baja.px.editor.BPxEditor;
import javax.baja.ui.BPicture;

/**
 * PictureFactory
 *
 *
 */
public class PictureFactory
  extends ImageCopyingWidgetFactory
{

/////////////////////////////////////////////////////////////////
// Overrides
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public PictureFactory(BPxEditor pxEditor) 
  {
    super(pxEditor, BPicture.TYPE);
  }

}
