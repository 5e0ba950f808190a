/*
 * Turns each dropped javascript file into a web widget that loads the script from the file's path,
 * giving every widget the same fixed starting size.
 */
package javax.baja.px.editor.factory;

import com.tridium.workbench.web.browser.BWebWidget;

import javax.baja.file.BIFile;
import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.naming.BOrd;
import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.BObject;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;

/**
 * JsFileFactory converts a javascript file to a web widget.
 *
 *
 */
public final class JsFileFactory
  extends WidgetFactory
{

/////////////////////////////////////////////////////////////////
// Factory
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public JsFileFactory(BPxEditor pxEditor) 
  {
    super(pxEditor, BJavascriptFile.TYPE);
  }

  /**
   * Make a web widget for each javascript file.
   */
  public WidgetInserter make(BObject[] array)
  {
    // Any object this factory cannot convert makes the whole call throw IllegalStateException.
    if (!canConvert(array)) throw new IllegalStateException();

    BWidget[] widgets = new BWidget[array.length];
    for(int i=0; i<array.length; ++i)
    {
      BIFile file = (BIFile)array[i];
      BWebWidget widget = new BWebWidget();
      // The script ord is built from the file path rather than the file's absolute ord.
      widget.setJs(BOrd.make(file.getFilePath()));
      widget.setLayout(layout);
      widgets[i] = widget;
    }
    return new WidgetInserter(widgets);
  }
  
  /**
   * Every widget receives this one layout, with width and height of 400.
   */
  private static final BLayout layout = BLayout.make(0.0, 0, 0.0, 0, 400.0, 0, 400.0, 0);

}
