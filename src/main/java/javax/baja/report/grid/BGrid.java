package javax.baja.report.grid;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base component for grids.
 */
public abstract class BGrid extends BComponent implements BIGrid
{

//
// ============ BEGIN BAJA AUTO GENERATED CODE ============
//

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * BGrid leaves resolve from BIGrid unimplemented, so each concrete grid subclass must supply it.
   */
  public static final Type TYPE = Sys.loadType(BGrid.class);

//
// ============= END BAJA AUTO GENERATED CODE =============
// 

}
