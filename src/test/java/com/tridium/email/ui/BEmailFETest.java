/*
 * Builds the workbench field editor for an email, finds its child widgets by walking the widget
 * tree, types new values into them and saves. The found list's order comes from the depth-first
 * walk in collect, so the first address editor is taken as from and the second as to. A bad
 * address makes the save throw.
 */
package com.tridium.email.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BTextPart;
import javax.baja.sys.BComponent;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.jupiter.api.Test;

/** The workbench email editor shows an email's fields and saves the edited email, checking its addresses. */
class BEmailFETest
{
  @Test
  void editsAndChecksAnEmail()
    throws Exception
  {
    BEmail mail = new BEmail();
    mail.setTo((BEmailAddressList)BEmailAddressList.DEFAULT.decodeFromString("Ops <ops@localhost>"));
    mail.setSubject("old");
    mail.setBody(new BTextPart("old body"));
    BWbFieldEditor fe = BWbFieldEditor.makeFor(mail);
    assertEquals(BEmailFE.class, fe.getClass());

    List<BComponent> found = new ArrayList<>();
    collect(fe, found);
    // Indexes 0 and 1 rely on the from editor coming before the to editor among the children; a
    // different layout order would break these casts.
    BEmailAddressFE from = (BEmailAddressFE)found.get(0);
    BEmailAddressFE to = (BEmailAddressFE)found.get(1);
    // The to field is filled from the email's address list, which shows the loaded value reached
    // the editor.
    assertEquals("ops@localhost", to.address.getText());
    from.personal.setText("Station");
    from.address.setText("station@localhost");
    ((BTextField)found.stream().filter(c -> c instanceof BTextField).findFirst().get()).setText("new");
    ((BTextEditor)found.stream().filter(c -> c.getClass() == BTextEditor.class).findFirst().get()).setText("new body");

    // saveValue builds the email from the widgets, and from joins personal name and address into
    // the encoded form checked below.
    BEmail saved = (BEmail)fe.saveValue();
    assertEquals("Station <station@localhost>", saved.getFrom().encodeToString());
    assertEquals("Ops <ops@localhost>", saved.getTo().encodeToString());
    assertEquals("new", saved.getSubject());
    assertEquals("new body", saved.getBody().toString());

    // A text that is not an address makes saveValue throw instead of returning an email.
    from.address.setText("not an address");
    assertThrows(RuntimeException.class, () -> fe.saveValue());
  }

  /** The email editors, text fields and text editors below the widget, depth first. */
  static void collect(BComponent c, List<BComponent> found)
  {
    for (BComponent kid : c.getChildComponents())
    {
      // An address editor is kept whole and not searched further, so its own text fields never
      // land in the list and the subject is the first bare text field found.
      if (kid instanceof BEmailAddressFE) { found.add(kid); continue; }
      // The exact-class check leaves out subclasses of BTextEditor, and every other child is still
      // walked for nested widgets.
      if (kid instanceof BTextField || kid.getClass() == BTextEditor.class) found.add(kid);
      collect(kid, found);
    }
  }
}
