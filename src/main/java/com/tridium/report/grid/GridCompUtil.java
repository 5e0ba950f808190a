package com.tridium.report.grid;

import javax.baja.agent.AgentList;
import javax.baja.security.BIProtected;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Validatable;

/**
 * GridCompUtil is a collection of static utility methods used by the
 * various component grid related files.
 * 
 *
 */
public final class GridCompUtil
{
  private GridCompUtil() {}

///////////////////////////////////////////////////////////////////////////
// Utility Methods
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Reorder the agents so the labelling is on top.
   */
  public static AgentList reorderAgents(AgentList agents)
  {
    // Moving GridTable to the top second puts it first, with GridLabelPane directly after it.
    agents.toTop("report:GridLabelPane");
    agents.toTop("report:GridTable");
    
    return agents;
  }

  /**
   * Iterates through the rows and columns of the passed component grid
   * and adds the operator flag to any values currently found there.
   */
  public static void addOperatorFlagToAllRowsAndColumns(BIComponentGrid grid)
  {
    for(BCompGridColumn column: grid.getColumns())
    {
      GridCompUtil.addOperatorSlotFlagIfRowOrColumn(grid, column.getPropertyInParent());
    }
    for(BCompGridRow row: grid.getRows())
    {
      GridCompUtil.addOperatorSlotFlagIfRowOrColumn(grid, row.getPropertyInParent());
    }
  }

  /**
   * Checks if the given value is a BCompGridRow or a BCompGridColumn
   * and adds the operator flag (0x100) to the value if it is.
   */
  public static void addOperatorSlotFlagIfRowOrColumn(BIComponentGrid grid, Property property)
  {
    BComplex complex = (BComplex)grid;
    BValue value = complex.get(property);
    if(value instanceof BCompGridColumn || value instanceof BCompGridRow)
    {
      // Existing flags are kept, and 0x100 is ORed in.
      complex.setFlags(property, complex.getFlags(property) | 0x100);
    }
  }

  /**
   * Creates a check to determine permissions between the context
   * and the object.
   */
  public static IPropertyValidator getPropertyModifyValidator(final BIProtected target, Context cx)
  {
    if(target != null && cx != null && cx.getUser() != null)
    {
      // The user is read from the context captured here, not from the context passed to the
      // validator.
      return (Validatable v, javax.baja.sys.Context c) ->
      {
        if(!cx.getUser().getPermissionsFor(target).hasAdminWrite())
        {
          throwMustHaveModifyPermissions();
        }
      };
    }
    return null;
  }

  /**
   * If the value is either a row or column, check the context and target
   * to make sure the user has adminWrite permissions and throw an exception
   * if one can't be found.
   */
  public static void checkModifyPermissionsIfRowOrColumn(BIProtected target, BValue value, Context cx)
  {
    // With no context or no user, the change is allowed without a check.
    if(cx != null && cx.getUser() != null)
    {
      if(value instanceof BCompGridColumn || value instanceof BCompGridRow)
      {
        if(!cx.getUser().getPermissionsFor(target).hasAdminWrite())
        {
          throwMustHaveModifyPermissions();
        }
      }
    }
  }

  private static void throwMustHaveModifyPermissions()
  {
    throw new LocalizableRuntimeException("report", "mustHaveModifyPermissions");
  }
}
