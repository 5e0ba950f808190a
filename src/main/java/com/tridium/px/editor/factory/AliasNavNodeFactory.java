/*
 * Turns a selection of alias nav nodes into a widget inserter for the Px editor. Each alias is
 * replaced by the object it resolves to, and those objects are passed to the editor controller.
 */
package com.tridium.px.editor.factory;

import com.tridium.nav.BIAliasNavNode;

import java.util.ArrayList;
import java.util.List;

import javax.baja.px.editor.BPxEditor;
import javax.baja.px.editor.factory.WidgetFactory;
import javax.baja.px.editor.factory.WidgetInserter;
import javax.baja.sys.BObject;

public class AliasNavNodeFactory extends WidgetFactory {
  public AliasNavNodeFactory(BPxEditor pxEditor) {
    super(pxEditor, BIAliasNavNode.TYPE);
  }

  public WidgetInserter make(BObject[] objects) {
    // canConvert is checked first because the loop below casts every element to BIAliasNavNode.
    if (!canConvert(objects)) throw new IllegalStateException();

    List array = new ArrayList();

      // Resolve each alias to its target, skipping unresolved ones
      for (int i = 0; i < objects.length; i++) {
        BObject obj = ((BIAliasNavNode)objects[i]).get();
        if (obj != null) array.add(obj);
      }
      objects = (BObject[])array.toArray(new BObject[0]);

    return getPxEditor().getController().getWidgetInserter(null, objects);
  }
}
