package com.tridium.exporttags.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;

/**
 * BStationNamePickerFE extends the stock BComponentNamePickerFE to list the 
 * NiagaraStations of the active station's NiagaraNetwork.
 *
 */
public class BStationNamePickerFE
    extends BComponentNamePickerFE
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationNamePickerFE.class);
  
  @Override
  public BComponent[] list() throws Exception
  {
    BWbShell shell = getWbShell();
    // With no workbench shell there is nothing to resolve against, so an empty list is returned.
    if (shell == null) return new BComponent[0];
    BOrd activeOrd = shell.getActiveOrd();

    //special handling for station picker: list all stations of the active station's NiagaraNetwork
    activeOrd = BOrd.make(activeOrd, "station:").normalize();
    BITable<?> res = (BITable<?>)BOrd.make(activeOrd, 
        "service:niagaraDriver:NiagaraNetwork|bql:select handleOrd from niagaraDriver:NiagaraStation stop").get();
    Array<BOrd> ordsArray = new Array<BOrd>(BOrd.class);
    Column ordCol = res.getColumns().get(0);
    try(TableCursor<?> c = res.cursor())
    {
      while(c.next()) 
      {
        // Each handle ord is made absolute against the station ord so the batch can resolve it.
        ordsArray.add(BOrd.make(activeOrd, c.cell(ordCol).toString()));
      }
    }
  
    //resolve all the ords in one batch
    BatchResolve batch = new BatchResolve((BOrd[])ordsArray.trim());
    // A batch resolve is used so that all stations are resolved in one round trip instead of one
    // per row.
    return batch.resolve(null).getTargetComponents();
  }
}
