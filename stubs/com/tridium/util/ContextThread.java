// Stand-in for the framework's utilities (com.tridium.util.ContextThread): a thread that carries the
// context (the user) of the work it runs.
package com.tridium.util;

import javax.baja.sys.Context;

public class ContextThread
  extends Thread
{
  public ContextThread(Runnable r, String name, Context cx)
  {
    super(r, name);
    this.cx = cx;
  }

  public Context getContext() { return cx; }

  private final Context cx;
}
