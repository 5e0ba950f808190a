/*
 * Round-trips a component tree through the BSON encoder and decoder plugins, checking both the raw
 * JSON the encoder writes and the values the decoder rebuilds. It also feeds the decoder
 * hand-written BSON with a child of an unregistered type, to show that only that subtree is
 * dropped.
 */
package com.tridium.box.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.util.BFolder;

import com.tridium.json.JSONObject;
import org.junit.jupiter.api.Test;

class BsonCodecTest
{
  /** A component tree written as BSON reads back with its type, children and values. */
  @Test
  void roundTrip() throws Exception
  {
    BFolder folder = new BFolder();
    folder.add("name", BString.make("pump 1"));
    folder.add("count", BInteger.make(5));
    BFolder sub = new BFolder();
    sub.add("note", BString.make("inner"));
    folder.add("sub", sub);

    // The marshalled text parses as plain JSON, so the root's keys can be read directly before any
    // decoding.
    String bson = BsonEncoderPlugin.marshal(folder);
    JSONObject json = new JSONObject(bson);
    assertEquals("p", json.getString("nm"));
    assertEquals(folder.getType().toString(), json.getString("t"));

    // The decoder is given the same string, not the parsed object, and the rebuilt root is cast
    // back to a folder.
    BValue back = BsonDecoderPlugin.unmarshal(bson);
    BFolder f = (BFolder)back;
    assertEquals("pump 1", f.get("name").toString());
    assertEquals(5, ((BInteger)f.get("count")).getInt());
    assertEquals("inner", ((BComponent)f.get("sub")).get("note").toString());
  }

  /** A child of a type the registry does not know is skipped with a warning; its siblings still decode. */
  @Test
  void unknownTypeIsSkipped() throws Exception
  {
    String t = new BFolder().getType().toString(), st = BString.DEFAULT.getType().toString();
    // Child x has a type no module provides and holds its own child y. The checks below expect y
    // to vanish with its parent even though y's type is valid.
    String bson = "{\"nm\":\"p\",\"t\":\"" + t + "\",\"s\":["
      + "{\"nm\":\"p\",\"n\":\"x\",\"t\":\"nomodule:Nothing\",\"s\":[{\"nm\":\"p\",\"n\":\"y\",\"t\":\"" + st + "\",\"v\":\"no\"}]},"
      + "{\"nm\":\"p\",\"n\":\"ok\",\"t\":\"" + st + "\",\"v\":\"yes\"}]}";
    BFolder f = (BFolder)BsonDecoderPlugin.unmarshal(bson);
    assertNull(f.get("x"));
    assertNull(f.get("y"));
    assertEquals("yes", f.get("ok").toString());
  }
}
