/*
 * Turns each dropped Px file into a BPxInclude that points at the file. The include is sized to
 * the decoded document's preferred size, with a default of 100 by 100 when decoding fails.
 */
package javax.baja.px.editor.factory;

import com.tridium.workbench.fieldeditors.BOrdFE;

import javax.baja.file.types.text.BPxFile;
import javax.baja.naming.BOrd;
import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.BObject;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;

/**
 * PxFileFactory converts a pxml file to a widget tree by
 * creating a BPxInclude.
 *
 *
 */
public class PxFileFactory
  extends WidgetFactory
{

/////////////////////////////////////////////////////////////////
// Overrides
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public PxFileFactory(BPxEditor pxEditor) 
  {
    super(pxEditor, BPxFile.TYPE);
  }

  /**
   * Make the widget to represent the list of files.
   */
  public WidgetInserter make(BObject[] array)
  {
    if (!canConvert(array)) throw new IllegalStateException();

    BWidget[] widgets = new BWidget[array.length];
    for(int i=0; i<array.length; ++i)
    {
      BPxFile file = (BPxFile)array[i];
      BPxInclude include = new BPxInclude();
      // The shell's active ord is handed to the include through fw before its ord is set.
      include.fw(205, getPxEditor().getWbShell().getActiveOrd(), null, null, null);
      BOrd ord = file.getAbsoluteOrd();
      // The file's ord is made session-relative when BOrdFE decides that relativizing suits this
      // shell.
      if (BOrdFE.isRelativize(ord, null, getPxEditor().getWbShell()))
        ord = ord.relativizeToSession();
      include.setOrd(ord);

      // These defaults stay in place whenever decoding or sizing throws.
      double w = 100.0, h = 100.0;
      try
      {
        // The file is decoded only to measure its preferred size, and the decoded tree is then
        // discarded.
        BWidget root = new PxDecoder(file).decodeDocument();
        root.computePreferredSize();
        w = root.getPreferredWidth();
        h = root.getPreferredHeight();
      }
      catch(Exception e) { e.printStackTrace(); }

      // The include's layout uses the measured width and height, for example 100 by 100 after a
      // failed decode.
      include.setLayout(BLayout.make(0.0, 0, 0.0, 0, w, 0, h, 0));
      widgets[i] = include;
    }
    return new WidgetInserter(widgets);
  }

}
