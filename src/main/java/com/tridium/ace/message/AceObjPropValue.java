/*
 * Couples an object id and property id with a BAcePrimitive value and moves the triple to and from
 * the wire as two bytes of object id, one byte of property id, then the primitive's own encoding.
 * AceWrite and AceInvoke encode it, and AceReadResponse decodes a list of them.
 */
package com.tridium.ace.message;

import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceObjPropValue
{
//////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////
  public AceObjPropValue(int oid, int pid, BAcePrimitive v)
  {
    objectId = oid;
    propertyId = pid;
    primVal = v;
  }

  public AceObjPropValue(TypedInputStream in)
  {
    objectId = in.readUnsigned16();
    propertyId = in.readUnsigned8();
    primVal = BAcePrimitive.fromInputStream(in);
  }

  public void toOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned16(objectId);
    out.writeUnsigned8(propertyId);
    primVal.toOutputStream(out);
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" obj prop:").append(objectId).append(":").append(propertyId);
    sb.append(" >> ").append(primVal).append("\n");
  }


  /* fields */
  public int objectId;

  public int propertyId;

  public BAcePrimitive primVal;
}
