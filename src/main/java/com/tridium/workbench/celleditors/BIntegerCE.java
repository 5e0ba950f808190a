/*
 * Integer cell editor that reads optional min and max facets from the context on load and checks
 * typed text against them on save. The text may be the word min or max, which stand for
 * Integer.MIN_VALUE and Integer.MAX_VALUE, empty text, which means 0, or a decimal integer. Any
 * rejected text keeps the old value.
 */
package com.tridium.workbench.celleditors;

import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.celleditor.BTextFieldCE;

/**
 * BIntegerCE cell editor.
 */
public class BIntegerCE
    extends BTextFieldCE {

  //region Type

  @Override
  public Type getType()
  { 
    return TYPE; 
  }
  public static final Type TYPE = Sys.loadType(BIntegerCE.class);

  //endregion Type

  @Override
  protected void doLoadValue(BObject c, Context cx)
      throws Exception {

    super.doLoadValue(c, cx);

    // pick up the min/max bounds from the context facets
    if (cx != null) {
      BNumber f = (BNumber) cx.getFacet("min");
      if (f != null) {
        min = f.getInt();
      }

      f = (BNumber) cx.getFacet("max");
      if (f != null) {
        max = f.getInt();
      }
    }
  }

  protected String valueToString(BObject c, Context cx)
  {
    return c.toString();
  }

  protected BObject doSaveValue(BObject c, Context cx)
      throws Exception {

    int newValue;
    String s = getTextField().getText();

    if ("min".equals(s)) {
      newValue = Integer.MIN_VALUE;
    }
    else if ("max".equals(s)) {
      newValue = Integer.MAX_VALUE;
    }
    else if (s.isEmpty()) {
      newValue = 0;
    }
    else {
      try {
        newValue = new Integer(s);
      }
      catch (NumberFormatException e) {
        System.out.println("BIntegerCE: NumberFormatException (" + s + ')');
        return c;
      }
    }

    // With facets min 0 and max 10, the text 12 is rejected by the max check and the text min by
    // this one, because min becomes Integer.MIN_VALUE; both return c unchanged.
    if (newValue < min) {
      System.out.println("BIntegerCE: CannotSaveException (" + newValue + " is less than " + min + ')');
      return c;
    }
    else if (newValue > max) {
      System.out.println("BIntegerCE: CannotSaveException (" + newValue + " is greater than " + max + ')');
      return c;
    }
    else {
      return BInteger.make(newValue);
    }
  }

  /**
   * The bounds start at the full int range, so without facets only parsing can reject input.
   */
  private int min = Integer.MIN_VALUE;
  private int max = Integer.MAX_VALUE;
}
