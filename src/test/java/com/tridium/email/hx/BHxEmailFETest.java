/*
 * Drives the hx email field editor through one request. A stub web op carries the posted form
 * values. The editor's write renders the current email into the root op's content, and save reads
 * the posted values back into an email.
 */
package com.tridium.email.hx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.email.BEmail;
import javax.baja.email.BTextPart;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.Test;

/** The hx email editor writes the email as a form and rebuilds the email from the posted form. */
class BHxEmailFETest
{
  @Test
  void writesTheFormAndSavesThePostedEmail()
    throws Exception
  {
    // Posted values are keyed by the editor's op name, mail, plus a field name, and the to list
    // holds two addresses, one of them with a personal name.
    StubWebOp.Request post = new StubWebOp.Request();
    post.params.put("mail.from", "Station <station@localhost>");
    post.params.put("mail.to", "ops@localhost, Boss <boss@localhost>");
    post.params.put("mail.cc", "");
    post.params.put("mail.bcc", "");
    post.params.put("mail.subject", "Alarm");
    post.params.put("mail.body", "it <broke>");
    HxOp root = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), post));
    BEmail mail = new BEmail();
    // The body contains a closing textarea tag, so the rendered form must escape it or the text
    // area would end early.
    mail.setBody(new BTextPart("a </textarea> b"));
    HxOp op = root.make("mail", new OrdTarget(root, mail));
    BHxFieldEditor fe = BHxFieldEditor.makeFor(mail, op);
    // makeFor picks the editor by the value's type, and this asserts that an email gets the shared
    // BHxEmailFE instance.
    assertSame(BHxEmailFE.INSTANCE, fe);

    fe.write(op);
    String html = root.getContent().toString();
    assertTrue(html.contains("name='mail.subject'"), html);
    // The escaped body comes directly before the closing tag, so the text sits unbroken inside the
    // text area.
    assertTrue(html.contains("a &lt;/textarea&gt; b</textarea>"), html);

    // Save takes its fields from the post rather than from the email written above, so the body
    // keeps its angle brackets as typed.
    BEmail saved = (BEmail)fe.save(op);
    assertEquals("station@localhost", saved.getFrom().getAddress());
    assertEquals(2, saved.getTo().getAddresses().length);
    assertEquals("Boss", saved.getTo().getAddresses()[1].getPersonal());
    assertEquals("Alarm", saved.getSubject());
    assertEquals("it <broke>", saved.getBody().toString());
  }
}
