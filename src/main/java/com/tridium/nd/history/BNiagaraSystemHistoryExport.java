package com.tridium.nd.history;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A history export that stands for the local histories whose system tags match its patterns (a
 * comma separated list, such as "energy*,hvac"); the export manager shows a discovered history as
 * exported when one of its system tags matches.
 */
public class BNiagaraSystemHistoryExport
  extends BNiagaraHistoryExport
{
  public static final Property systemTagPatterns = newProperty(0, "", null);
  public String getSystemTagPatterns() { return getString(systemTagPatterns); }
  public void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryExport.class);
}
