/*
 * Encodes a type 7 invoke request whose body is one object id, property id and primitive argument,
 * written by AceObjPropValue. The factory builds replies to type 7 as AceAck.
 */
package com.tridium.ace.message;

import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceInvoke
  extends AceMessage
{
  AceInvoke()
  {
    super(7);
  }

  public static AceInvoke make(int objectId, int propertyId, BAcePrimitive v)
  {
    AceInvoke wr = new AceInvoke();
    wr.setNextTag();
    wr.opv = new AceObjPropValue(objectId, propertyId, v);
    return wr;
  }

  public static AceInvoke make(int objectId, int propertyId)
  {
    AceInvoke wr = new AceInvoke();
    wr.setNextTag();
    // With no argument a null primitive is still encoded, so both overloads produce the same body
    // layout.
    wr.opv = new AceObjPropValue(objectId, propertyId, BAcePrimitive.makeNull());
    return wr;
  }
  protected void toTypedOutputStream(TypedOutputStream out)
  {
    opv.toOutputStream(out);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
    opv.toTraceString(sb);
  }

  AceObjPropValue opv;
}
