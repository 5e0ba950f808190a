/*
 * Holds an object id and property id pair and moves it to and from a typed stream as an unsigned
 * 16-bit object id then an unsigned 8-bit property id; make reads in the same order toOutputStream
 * writes.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceObjProp
{
//////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////
  public AceObjProp(int oid, int pid)
  {
    objectId = oid;
    propertyId = pid;
  }

  public void toOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned16(objectId);
    out.writeUnsigned8(propertyId);
  }

  public static AceObjProp make(TypedInputStream in)
  {
    int objId = in.readUnsigned16();
    // Read as unsigned, matching how it is written.
    int propId = in.readUnsigned8();
    return new AceObjProp(objId, propId);
  }

  protected void toTraceString(StringBuffer sb)
  {
    // For example, object 5 and property 3 append " obj prop:5:3" and a newline.
    sb.append(" obj prop:").append(objectId).append(":").append(propertyId).append("\n");
  }

  /* fields */
  int objectId;

  int propertyId;
}
