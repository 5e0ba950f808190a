package com.tridium.smartTableHx.filter;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFilterFE is the base class for all FilterFieldEditors
 */
public class BHxFilterFE extends BHxFieldEditor
{
  public static final BHxFilterFE INSTANCE = new BHxFilterFE();

public Type getType()
{
  return TYPE;
}

public static final Type TYPE = Sys.loadType(BHxFilterFE.class);

 /**
  *  Returns script to toggle state of the filter entry element.
  */
  public String getReadonlyInvokeCode(HxOp op)
    throws Exception
  {
    StringBuffer b = new StringBuffer();

    // Calls smartTable.disable with the editor's path and the checkbox state; &quot; is used
    // because this is placed inside an attribute.
    b.append("smartTable.disable(&quot;").append(op.getPath()).append("&quot;, ");
    b.append("this.checked");
    b.append(");");

    return b.toString();
  }

}
