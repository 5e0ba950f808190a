package javax.baja.px.editor.factory;

import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

/**
 * This is base class for defining various ways to make
 * factory of widgets.
 *
 */
public abstract class WidgetFactory
{
   public WidgetFactory(BPxEditor editor, Type type)
   {
      // The editor and type are fixed for the factory's lifetime; canConvert checks every input
      // against this type.
      this.editor = editor;
      this.type   = type;
   }

   /**
    * Convert an array of objects into an inserter of Widgets.
    *
    * @param objects array of objects to convert.
    * @return the inserter holding the widgets.
    */
   public abstract WidgetInserter make(BObject[] objects);

   /**
    * Returns true if the array of BObjects can be converted to BWidgets.
    *
    * @param objects objects to check
    * @return true if BObject[] can be converted to BWidget[]
    */
   public boolean canConvert(BObject[] objects)
   {
      for(int i = 0; i < objects.length; i++)
      {
         // A single non-matching element rejects the whole array, and an empty array passes.
         // Matching uses Type.is, so subtypes of the factory type are accepted.
         if(!objects[i].getType().is(type)) { return false; }
      }
      return true;
   }

   public BPxEditor getPxEditor()
   {
      return editor;
   }

   public Type getObjectType()
   {
      return type;
   }

   private BPxEditor editor;
   private Type      type;
}
