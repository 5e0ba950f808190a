package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordField is the workbench shell's masked text field for a password: the certificate
 * module's masked field (com.tridium.platcrypto.ui.BPasswordField), which masks what is typed,
 * blocks copying and gives the text as a BPassword through getPassword().
 */
public class BPasswordField
  extends com.tridium.platcrypto.ui.BPasswordField
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordField.class);

  public BPasswordField(String s, int nColumns, boolean editable) { super(s, nColumns, editable); }

  public BPasswordField(String s, int nColumns) { super(s, nColumns); }

  public BPasswordField(String s) { super(s); }

  public BPasswordField() { super(); }
}
