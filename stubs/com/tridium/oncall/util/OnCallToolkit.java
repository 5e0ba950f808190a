// Stand-in for the on-call module's toolkit (com.tridium.oncall.util): its log.
package com.tridium.oncall.util;

import javax.baja.log.Log;

public final class OnCallToolkit
{
  private OnCallToolkit() {}

  public static final Log log = Log.getLog("onCall");
}
