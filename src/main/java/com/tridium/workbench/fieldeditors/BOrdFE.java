package com.tridium.workbench.fieldeditors;

import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;

/**
 * BOrdFE edits a BOrd as its text; the ord choosers given to loadMenu are
 * offered to pick one.
 */
public class BOrdFE
  extends BTextFieldFE
{
  /** The ord choosers (types) the editor offers. */
  public void loadMenu(TypeInfo[] choosers) { this.choosers = choosers.clone(); }
  public TypeInfo[] getChoosers() { return choosers.clone(); }

  /**
   * Whether an ord picked in the shell is better kept relative to its session: true when the ord
   * names a session (host and session parts) that relativizing takes off.
   */
  public static boolean isRelativize(BOrd ord, Context cx, BWbShell shell)
  {
    return ord != null && !ord.relativizeToSession().equals(ord);
  }

  /** Whether the editor offers the button that hyperlinks to the ord. */
  public void allowLinkButton(boolean allow) { linkButton = allow; }
  private boolean linkButton = true;

  @Override
  protected String toText(BObject value, Context cx) { return value.toString(); }

  @Override
  protected BObject fromText(String s, Context cx) { return BOrd.make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdFE.class);

  private TypeInfo[] choosers = new TypeInfo[0];
}
