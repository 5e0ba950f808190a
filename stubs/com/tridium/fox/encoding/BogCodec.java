// Stand-in for the framework's fox value encoding (com.tridium.fox.encoding): puts a value into a
// fox message as an object item holding its value document.
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class BogCodec
{
  public static void add(FoxMessage msg, String name, BValue value, Context cx) throws Exception
  {
    msg.add(new FoxObject(name, ValueDocEncoder.marshal(value)));
  }

  private BogCodec() {}
}
