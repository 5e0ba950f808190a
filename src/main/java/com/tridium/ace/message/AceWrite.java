/*
 * Encodes a type 2 write request carrying one or more object, property and value triples, preceded
 * by a one-byte count. make creates the message with one triple and a fresh tag, and addPropValue
 * appends further triples. All triples must be added before the message is written, because the
 * count is taken at encoding time. The factory builds replies to type 2 as AceAck.
 */
package com.tridium.ace.message;

import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.util.ArrayList;

public class AceWrite
  extends AceMessage
{
//////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////
  private AceWrite()
  {
    super(2);
  }

  public static AceWrite make(int objectId, int propertyId, BAcePrimitive v)
  {
    AceWrite wr = new AceWrite();
    wr.setNextTag();
    wr.addPropValue(objectId, propertyId, v);
    return wr;
  }

  public void addPropValue(int objectId, int propertyId, BAcePrimitive v)
  {
    AceObjPropValue opv = new AceObjPropValue(objectId, propertyId, v);
    propVals.add(opv);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    int pvCnt = propVals.size();
    out.writeUnsigned8(pvCnt);
    for(int i=0; i<pvCnt; i++)
    {
      propVals.get(i).toOutputStream(out);
    }
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
    int pvCnt = propVals.size();
    for(int i=0; i<pvCnt; i++)
    {
      propVals.get(i).toTraceString(sb);
    }
  }

  ArrayList<AceObjPropValue> propVals = new ArrayList<AceObjPropValue>();
}
