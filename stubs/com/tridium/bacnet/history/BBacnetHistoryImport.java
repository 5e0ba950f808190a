// Stand-in for the BACnet driver's import of a trend log into a local history (com.tridium.bacnet.history).
package com.tridium.bacnet.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BBacnetHistoryImport extends BAbstractBacnetHistory
{
  protected BTypeSpec getTypeSpec() { return BTypeSpec.make("history", "NumericTrendRecord"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetHistoryImport.class);
}

