package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.util.ArrayList;

/**
 * Change of value: sent by the device, unasked, with the new values of registered object
 * properties, laid out as a read response (count, then object id, property id and value each).
 */
public class AceCov
  extends AceMessage
{
  public AceCov()
  {
    // Type code 4.
    super(4);
  }

  public void addPropVal(AceObjPropValue opv)
  {
    propVals.add(opv);
  }

  public AceObjPropValue[] getPropVals()
  {
    return propVals.toArray(new AceObjPropValue[propVals.size()]);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    int pvCnt = propVals.size();
    out.writeUnsigned8(pvCnt);
    for (int i = 0; i < pvCnt; i++)
    {
      propVals.get(i).toOutputStream(out);
    }
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    int pvCnt = in.readUnsigned8();
    for (int i = 0; i < pvCnt; i++)
    {
      propVals.add(new AceObjPropValue(in));
    }
  }

  protected void toTraceString(StringBuffer sb)
  {
    for (AceObjPropValue opv : propVals)
    {
      opv.toTraceString(sb);
    }
  }

  ArrayList<AceObjPropValue> propVals = new ArrayList<AceObjPropValue>();
}
