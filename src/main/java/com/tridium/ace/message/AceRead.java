/*
 * Encodes a type 1 read request for one or more object and property pairs as a one-byte count
 * followed by each pair's three bytes. make starts with one pair and addObjProp appends more
 * before sending, so two pairs give a 7-byte body. Decoding is not provided, and replies come back
 * as AceReadResponse.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.util.ArrayList;

public class AceRead
  extends AceMessage
{
  private AceRead()
  {
    super(1);
  }

  public static AceRead make(int objectId, int propertyId)
  {
    AceRead m = new AceRead();
    m.setNextTag();
    m.addObjProp(objectId, propertyId);
    return m;
  }

  public void addObjProp(int objectId, int propertyId)
  {
    AceObjProp opv = new AceObjProp(objectId, propertyId);
    objProps.add(opv);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    int pvCnt = objProps.size();
    out.writeUnsigned8(pvCnt);
    for(int i=0; i<pvCnt; i++)
    {
      objProps.get(i).toOutputStream(out);
    }
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
    int pvCnt = objProps.size();
    for(int i=0; i<pvCnt; i++)
    {
      objProps.get(i).toTraceString(sb);
    }
  }

  ArrayList<AceObjProp> objProps = new ArrayList<AceObjProp>();
}
