package javax.baja.px.editor.factory;

import com.tridium.px.editor.commands.ApplyPxPropertiesToNewWidgets;

import java.util.ArrayList;
import java.util.List;

import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.BObject;
import javax.baja.ui.BWidget;

/**
 * This factory creates widget inserters that consist of clones
 * of the source widgets.
 */
public class WidgetCloningFactory extends WidgetFactory
{
   public WidgetCloningFactory(BPxEditor pxEd)
   {
      super(pxEd, BWidget.TYPE);
   }

   @Override
   public WidgetInserter make(BObject[] object)
   {
      // Every element must be a BWidget before the casts in makeClonedWidgetInserter, so mixed
      // arrays are rejected here rather than failing midway with a ClassCastException.
      if(!canConvert(object)) { throw new IllegalStateException(); }

      return makeClonedWidgetInserter(getPxEditor(), object);
   }

   /**
    * Convert an array of widgets to a widgets inserter
    * The widgets inserter holds onto an array of cloned widgets.
    * The clone copies are properties from their respective
    * source widget.
    *
    * @param pxEd editor used to clone the widgets
    * @param widgets source widgets to clone
    * @return the inserter holding the cloned widgets
    */
   public static WidgetInserter makeClonedWidgetInserter(BPxEditor pxEd, BObject[] widgets)
   {
      List<BWidget> origs  = new ArrayList<BWidget>(widgets.length);
      List<BWidget> clones = new ArrayList<BWidget>(widgets.length);

      for(int i = 0; i < widgets.length; i++)
      {
         origs.add((BWidget)widgets[i]);
         // Originals and clones are added in step, so index i in both lists always refers to the
         // same source and its copy.
         clones.add(pxEd.cloneWidget(origs.get(i)));
      }

      // Make sure to synchronize the properties to the clones!
      return new WidgetInserter(clones.toArray(new BWidget[clones.size()]),
            new ApplyPxPropertiesToNewWidgets(pxEd, origs, clones));
   }
}
