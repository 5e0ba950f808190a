package javax.baja.report.grid;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for objects that resolve a grid source into a GridModel.
 */
@NiagaraType
public interface BIGrid extends BInterface
{
  
//
// ============ BEGIN BAJA AUTO GENERATED CODE ============
//

  //////////////////////////////////////////////////////////////////
  // resolve method
  //////////////////////////////////////////////////////////////////
  
  public GridModel resolve(BObject gridSource, Context cx);  
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BIGrid.class);

//
// ============= END BAJA AUTO GENERATED CODE =============
// 

}
