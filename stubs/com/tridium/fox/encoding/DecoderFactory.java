// Stand-in for the framework's fox value decoding (com.tridium.fox.encoding): the value of an
// object item of a fox message (see BogCodec).
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;
import com.tridium.fox.message.FoxTuple;

import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class DecoderFactory
{
  /** The value of the item; null for none. */
  public static BValue decode(FoxObject item, Context cx) throws Exception
  {
    return item == null ? null : ValueDocDecoder.unmarshal(item.document, cx);
  }

  /** The value of the message's object item of the name; null when it has none. */
  public static BValue decode(FoxMessage msg, String name, Context cx) throws Exception
  {
    FoxTuple t = msg.getOptional(name);
    return t instanceof FoxObject ? decode((FoxObject)t, cx) : null;
  }

  private DecoderFactory() {}
}
