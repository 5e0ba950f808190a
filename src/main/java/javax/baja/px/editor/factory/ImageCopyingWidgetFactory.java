package javax.baja.px.editor.factory;

import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * When adding a widget that contains a BImage that refers to a module file, directly
 * embed image data locally to avoid having the image become lost.
 *
 *
 */
class ImageCopyingWidgetFactory extends WidgetFactory
{
  ImageCopyingWidgetFactory(BPxEditor pxEditor, Type type)
  {
    super(pxEditor, type);
  }

  /**
   * Clones the dropped widgets, then rewrites any module image ords in them so they point at
   * station copies where needed.
   */
  public WidgetInserter make(BObject[] array)
  {
    if (!canConvert(array))
      throw new IllegalStateException();

    BPxEditor ed = getPxEditor();
    WidgetInserter inserter = WidgetCloningFactory.makeClonedWidgetInserter(ed, array);

    BWidget[] widgets = inserter.getWidgets();
    // Runs after cloning so only the inserted copies are changed, never the source objects.
    convertImagesToLocalEditor(ed, widgets);
      
    return inserter;
  }

  private void convertImagesToLocalEditor(BPxEditor ed, BWidget[] widgets)
  {
    ImageFileFactory ff = new ImageFileFactory(ed);

    for (BWidget widget : widgets)
      ff.convertImages(widget);
  }
}
