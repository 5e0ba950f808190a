/*
 * Edits a double in a table cell as text through a FloatingPointHelper built from the load
 * context, which formats the shown number and parses and validates the typed text on save.
 */
package com.tridium.workbench.celleditors;

import com.tridium.workbench.util.FloatingPointHelper;

import javax.baja.sys.BDouble;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.celleditor.BTextFieldCE;

/**
 * Text-field cell editor for double values, formatted and parsed through a FloatingPointHelper
 * built from the load context.
 */
public class BDoubleCE
    extends BTextFieldCE {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDoubleCE.class);

  @Override
  protected void doLoadValue(BObject c, Context cx)
      throws Exception {
    // Made before the superclass load runs; valueToString and doSaveValue both rely on the helper
    // this sets.
    helper = FloatingPointHelper.makeDouble(cx);
    super.doLoadValue(c, cx);
  }

  protected String valueToString(BObject c, Context cx)
  {
    return helper.format(((BNumber) c).getDouble());
  }

  protected BObject doSaveValue(BObject c, Context cx)
      throws Exception {

    String s = getTextField().getText();

    // An empty field saves BDouble.DEFAULT without being parsed.
    if (s.isEmpty()) {
      return BDouble.DEFAULT;
    }

    try {
      return BDouble.make(helper.parseAndValidate(s));
    }
    catch (CannotSaveException e) {
      // Rejected text does not fail the save: the message goes to standard output and the value
      // held before the edit is returned.
      System.out.println("BDoubleCE: CannotSaveException (" + e.getMessage() + ')');
      return c;
    }
  }

  private FloatingPointHelper helper;
}
