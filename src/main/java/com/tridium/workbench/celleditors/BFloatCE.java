/*
 * Cell editor that shows a float value as text and parses it back on save. doLoadValue builds a
 * precision-aware FloatingPointHelper from the context before the superclass load runs.
 * valueToString and doSaveValue both use that helper, so a load must happen before either of them
 * is called.
 */
package com.tridium.workbench.celleditors;

import com.tridium.workbench.util.FloatingPointHelper;

import javax.baja.sys.BFloat;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.celleditor.BTextFieldCE;

public class BFloatCE
    extends BTextFieldCE {

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloatCE.class);

  //endregion Type

  @Override
  protected void doLoadValue(BObject c, Context cx)
      throws Exception {
    // The helper is rebuilt on every load so that formatting and validation follow the context of
    // that load. It is assigned before the superclass load runs.
    helper = FloatingPointHelper.makeFloat(cx);
    super.doLoadValue(c, cx);
  }

  protected String valueToString(BObject c, Context cx)
  {
    // round value displayed per precision.
    return helper.format(((BNumber) c).getFloat());
  }

  protected BObject doSaveValue(BObject c, Context cx)
      throws Exception {

    String s = getTextField().getText();

    // if no text, use default instead
    if (s.isEmpty()) {
      return BFloat.DEFAULT;
    }

    try {
      float f = (float) helper.parseAndValidate(s);

      // A NaN result is stored as 0 rather than as NaN.
      if (Float.isNaN(f)) {
        f = 0f;
      }

      return BFloat.make(f);
    }
    catch (CannotSaveException e) {
      // Invalid text leaves the cell unchanged, because the value passed in is returned as is.
      System.out.println("BFloatCE: CannotSaveException (" + e.getMessage() + ')');
      return c;
    }

  }

  private FloatingPointHelper helper;
}
