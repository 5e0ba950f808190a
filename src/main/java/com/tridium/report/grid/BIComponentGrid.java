/*
 * Interface for grids described by row and column children, with default accessors that read those
 * children from the implementing component.
 */
package com.tridium.report.grid;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.grid.BIGrid;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIComponentGrid is the generic interface for component grids.
 * 
 * @see javax.baja.report.grid.BIGrid
 * @see BComponentGrid
 */
@NiagaraType
public interface BIComponentGrid extends BIGrid
{
  /* ------------------------------------------------------------
     Type
     ------------------------------------------------------------ */
     
  public static final Type TYPE = Sys.loadType(BIComponentGrid.class);

  /**
   * Implementers must be BComponents or this cast throws. Subclass children such as BSingleRow are
   * returned too.
   */
  public default BCompGridRow[] getRows() 
  { 
    return ((BComponent)this).getChildren(BCompGridRow.class); 
  }

  public default BCompGridColumn[] getColumns() 
  { 
    return ((BComponent)this).getChildren(BCompGridColumn.class); 
  }
}
