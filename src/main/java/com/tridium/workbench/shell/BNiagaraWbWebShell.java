package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraWbWebShell is the workbench shell run inside a web page (an applet or web start panel);
 * its container gives the page's code base and parameters.
 */
public class BNiagaraWbWebShell
  extends BNiagaraWbShell
{
  public BNiagaraWbWebShell() { this(null, null); }

  public BNiagaraWbWebShell(RemoteShellContainer container, Type profileType)
  {
    super(profileType);
    this.container = container;
  }

  /**
   * The applet or web start panel the shell runs in.
   */
  public RemoteShellContainer getShellContainer() { return container; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbWebShell.class);

  private final RemoteShellContainer container;
}
