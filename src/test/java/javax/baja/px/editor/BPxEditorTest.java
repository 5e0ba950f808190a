/*
 * Checks three things. Listeners added to a Px editor receive the events it fires. A compound
 * widget event accepts only parts of its own kind and reports the compound type. The cloning
 * factory inserts copies of dropped widgets. Events are recorded as their toString text.
 */
package javax.baja.px.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.baja.px.editor.event.PxCompoundWidgetEvent;
import javax.baja.px.editor.event.PxEvent;
import javax.baja.px.editor.event.PxWidgetEvent;
import javax.baja.px.editor.factory.WidgetCloningFactory;
import javax.baja.px.editor.factory.WidgetInserter;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.ui.BLabel;

import org.junit.jupiter.api.Test;

class BPxEditorTest
{
  @Test
  void listenersHearEditorEvents()
  {
    BPxEditor editor = new BPxEditor();
    List<String> heard = new ArrayList<>();
    // The listener keeps each event's text, so deliveries can be counted and inspected.
    editor.addPxListener(e -> heard.add(e.toString()));

    BLabel label = new BLabel();
    PxWidgetEvent changed = new PxWidgetEvent(PxWidgetEvent.CHANGED, label, "text", BString.make("x"));
    editor.firePxEvent(new PxCompoundWidgetEvent(PxWidgetEvent.CHANGED, new PxWidgetEvent[] { changed }));
    assertEquals(1, heard.size());
    // The text starts with the compound kind, followed by the kind of its parts.
    assertEquals(true, heard.get(0).startsWith("compoundWidget changed"), heard.get(0));

    // every part of a compound event must be of its kind
    PxWidgetEvent added = new PxWidgetEvent(PxWidgetEvent.ADDED, label, "text", BString.make("x"));
    // Mixing a CHANGED part with an ADDED part in a CHANGED compound is refused.
    assertThrows(IllegalStateException.class, () -> new PxCompoundWidgetEvent(PxWidgetEvent.CHANGED, new PxWidgetEvent[] { changed, added }));
    // An empty parts array is accepted, and the type is COMPOUND_WIDGET whatever kind is passed.
    assertEquals(PxEvent.COMPOUND_WIDGET, new PxCompoundWidgetEvent(PxWidgetEvent.ADDED, new PxWidgetEvent[0]).getEventType());
  }

  @Test
  void droppedWidgetsAreInsertedAsCopies()
  {
    WidgetCloningFactory factory = new WidgetCloningFactory(new BPxEditor());
    BLabel label = new BLabel();
    label.setText("hello");
    label.add("inner", new BLabel());
    WidgetInserter in = factory.make(new BObject[] { label });
    BLabel copy = (BLabel)in.getWidgets()[0];
    // A distinct object that keeps the text and the child widget.
    assertNotSame(label, copy);
    assertEquals("hello", copy.getText());
    assertEquals(1, copy.getChildWidgets().length);
    // A value that is not a widget cannot be made into an inserter and is refused.
    assertThrows(IllegalStateException.class, () -> factory.make(new BObject[] { BString.make("x") }));
  }
}
