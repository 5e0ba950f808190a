/*
 * Decodes a read reply, which is type 1 with the response bit set (129): a one-byte count and then
 * that many object, property and value triples, kept in the order they arrive.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.util.ArrayList;

public class AceReadResponse
  extends AceMessage
{
  public AceReadResponse()
  {
    super(129);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    int pvCnt = in.readUnsigned8();
    for(int i=0; i<pvCnt; i++)
    {
      propVals.add(new AceObjPropValue(in));
    }
  }

  public AceObjPropValue[] getPropVals()
  {
    // Returns a new array on each call, so a caller that changes it does not alter the stored
    // list.
    return propVals.toArray(new AceObjPropValue[propVals.size()]);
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
