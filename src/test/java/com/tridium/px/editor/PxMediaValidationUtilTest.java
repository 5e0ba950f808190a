/*
 * Checks that the media validator walks a widget tree and reports unsupported widgets and binding
 * warnings, keyed by widget path.
 */
package com.tridium.px.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Context;
import javax.baja.ui.BBinding;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxMedia;

import org.junit.jupiter.api.Test;

class PxMediaValidationUtilTest
{
  /** A media that cannot show buttons and warns of every binding. */
  static class NoButtons extends BPxMedia
  {
    /**
     * Refuses only the button type; every other widget type is supported.
     */
    public boolean isWidgetSupported(TypeInfo type) { return !type.is(BButton.TYPE); }
    /**
     * Gives the same warning text for any binding.
     */
    public String validateBinding(BBinding binding, Context cx) { return "bound"; }
  }

  @Test
  void listsWidgetsAndBindingsTheMediaCannotShow()
  {
    BLabel root = new BLabel();
    BButton button = new BButton();
    button.add("inner", new BLabel());
    root.add("b", button);
    BLabel label = new BLabel();
    label.add("binding", new BBinding());
    root.add("l", label);

    // The tree is a root label holding button b (with an inner label) and label l (with a
    // binding), so the warnings are widget:/b and widget:/l/binding.
    Map<String, String> w = PxMediaValidationUtil.getValidationWarnings(new NoButtons(), new BWidget[] { root }, true, null);
    // the button is refused and its children are not looked at
    assertEquals(2, w.size(), w.toString());
    assertEquals(true, w.get("widget:/b").contains("is not supported"));
    assertEquals("bound", w.get("widget:/l/binding"));

    // With the flag false the same tree gives no warnings at all, not even for the button.
    assertEquals(0, PxMediaValidationUtil.getValidationWarnings(new NoButtons(), new BWidget[] { root }, false, null).size());
    // Against the default media, the same tree makes the call return 4.
    assertEquals(4, PxMediaValidationUtil.confirmInsertDialog(BPxMedia.DEFAULT, new BWidget[] { root }, null, null));
  }
}
