/*
 * Edits a BDaysOfWeekBits value as seven checkboxes, named by the scoped index 0 to 6, for the
 * weekdays returned by BWeekday.make(i). The save method rebuilds the mask from the submitted
 * checkboxes, with bit i set for box i.
 */
package com.tridium.smartTableHx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BHxDaysOfWeekBitsFE
        extends BHxFieldEditor
{

@Override
public Type getType() { return TYPE; }

/**  Type for BHxDaysOfWeekBitsFE. */
public static final Type TYPE = Sys.loadType(BHxDaysOfWeekBitsFE.class);

/** Constructor. */
protected BHxDaysOfWeekBitsFE() {}

/**
 * A static instance of this class
 */
public static final BHxDaysOfWeekBitsFE INSTANCE = new BHxDaysOfWeekBitsFE();

/**
 * Write one checkbox per weekday.
 */
@Override
public void write(HxOp op)
        throws Exception
{
  HtmlWriter out = op.getHtmlWriter();
  BDaysOfWeekBits value=(BDaysOfWeekBits)op.get();

  for(int i=0; i<7; i++)
  {
    // A non-breaking space separates each checkbox from the previous one.
    if(i>0) out.w("&nbsp;");

    out.w("<label>");
    out.w("<input type='checkbox'");
    // The boxes are disabled for read-only ops, which matches save returning the stored value
    // unchanged in that case.
    if(!op.canWrite()) out.w(" disabled='disabled'");
    out.w(" ").attr("name", op.scope(String.valueOf(i)));
    if(value.includes(BWeekday.make(i))) out.w("checked");
    out.w("/>&nbsp;"); out.safe(BWeekday.make(i).getShortDisplayTag(op));
    out.w("</label>");
  }
}

/**
 * Parse new value.
 */
@Override
public BObject save(HxOp op)
        throws Exception
{
  int mask = 0;

  // A read-only op keeps its current value, since disabled boxes are not submitted and would
  // otherwise clear every bit.
  if(!op.canWrite()) return op.get();
  // bit i is set when the checkbox for BWeekday.make(i) is checked
  String check =  op.getFormValue(String.valueOf(0));
  // Checked boxes submit "on" and unchecked ones submit nothing. For example, if boxes 0 and 2 are
  // checked, the mask is 1|4 = 5.
  if(check != null && check.equals("on")) mask |= 1;
  check =  op.getFormValue(String.valueOf(1));
  if(check != null && check.equals("on")) mask |= 2;
  check =  op.getFormValue(String.valueOf(2));
  if(check != null && check.equals("on")) mask |= 4;
  check =  op.getFormValue(String.valueOf(3));
  if(check != null && check.equals("on")) mask |= 8;
  check =  op.getFormValue(String.valueOf(4));
  if(check != null && check.equals("on")) mask |= 0x10;
  check =  op.getFormValue(String.valueOf(5));
  if(check != null && check.equals("on")) mask |= 0x20;
  check =  op.getFormValue(String.valueOf(6));
  if(check != null && check.equals("on")) mask |= 0x40;

  return BDaysOfWeekBits.make(mask);
}
}
