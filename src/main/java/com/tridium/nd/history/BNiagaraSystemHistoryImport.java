package com.tridium.nd.history;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraSystemHistoryImport is a history import of the remote station that is picked by the
 * station's system tags: its systemTagPatterns (a list of tag patterns) say which of the remote
 * station's histories it stands for. It executes as any Niagara history import does.
 */
public class BNiagaraSystemHistoryImport
  extends BNiagaraHistoryImport
{
  /** The system tag patterns (separated by ';') of the histories the import stands for. */
  public static final Property systemTagPatterns = newProperty(0, "", null);
  public String getSystemTagPatterns() { return getString(systemTagPatterns); }
  public void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);
}
