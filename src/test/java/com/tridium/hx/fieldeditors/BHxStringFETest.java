package com.tridium.hx.fieldeditors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.Test;

/** The field editor is picked by the value's type; the string editor writes an input and saves the posted text. */
class BHxStringFETest
{
  @Test
  void writesAnInputAndSavesThePostedValue()
    throws Exception
  {
    assertSame(BHxBooleanFE.class, BHxFieldEditor.makeFor(BBoolean.TRUE, (HxOp)null).getClass());
    assertSame(BHxNumericFE.class, BHxFieldEditor.makeFor(BDouble.make(1), (HxOp)null).getClass());

    StubWebOp.Request post = new StubWebOp.Request();
    post.params.put("name.value", "new <text>");
    HxOp root = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), post));
    HxOp op = root.make("name", new OrdTarget(root, BString.make("a'b")));
    BHxFieldEditor fe = BHxFieldEditor.makeFor(op.get(), op);
    assertSame(BHxStringFE.INSTANCE, fe);

    fe.write(op);
    assertEquals("<input type='text' size='40' name='name.value' id='name.value' value='a&#39;b'/>", root.getContent().toString());
    assertEquals(BString.make("new <text>"), fe.fwSave(op));

    op.setReadonly(true);
    assertEquals(BString.make("a'b"), fe.fwSave(op));
    fe.write(op);
    assertTrue(root.getContent().toString().endsWith("readonly='readonly'/>"));
  }

  /** The fields an editor writes, posted back as they stand, save the value it was given. */
  @Test
  void writtenFieldsSaveTheSameValue()
    throws Exception
  {
    assertRoundTrip(BInteger.make(255), BFacets.make("radix", BInteger.make(16)));
    assertRoundTrip(BRelTime.make(-3 * 3600000L), BFacets.make("max", BRelTime.make(30 * 60000L)));
  }

  private static void assertRoundTrip(BSimple value, BFacets facets)
    throws Exception
  {
    HxOp root = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve()));
    HxOp op = root.make("v", new OrdTarget(root, value)).mergeFacets(facets);
    BHxFieldEditor fe = BHxFieldEditor.makeFor(value, op);
    fe.write(op);
    // post every field as a browser would: text inputs and the selected option of each select
    StubWebOp.Request post = new StubWebOp.Request();
    Matcher m = Pattern.compile("name='([^']+)' id='[^']+' (?:type='text' size='\\d+' )?value='([^']*)'|<select name='([^']+)'.*?value='([^']+)' selected").matcher(root.getContent());
    while (m.find()) post.params.put(m.group(1) != null ? m.group(1) : m.group(3), m.group(1) != null ? m.group(2) : m.group(4));
    HxOp saveRoot = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), post));
    assertEquals(value, fe.fwSave(saveRoot.make("v", new OrdTarget(saveRoot, value)).mergeFacets(facets)), root.getContent().toString());
  }

  /** A new password typed the same in both fields saves, markup characters and all. */
  @Test
  void savesPasswordWithMarkupCharacters()
    throws Exception
  {
    StubWebOp.Request post = new StubWebOp.Request();
    post.params.put("p.value", "a<b&c");
    post.params.put("p.confirm", "a<b&c");
    HxOp root = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), post));
    BWebService web = new BWebService();
    web.setBoolean(BWebService.requireHttpsForPasswords, false, null);
    Sys.getStation().getServices().add("feWeb", web);
    try
    {
      BPassword saved = (BPassword)BHxPasswordFE.INSTANCE.save(root.make("p", new OrdTarget(root, BPassword.make("old"))));
      assertEquals("a<b&c", saved.getValue());
    }
    finally
    {
      Sys.getStation().getServices().remove(web);
    }
  }
}
