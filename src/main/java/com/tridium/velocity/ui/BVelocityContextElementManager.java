/*
 * Shows the BVelocityContextElement components of the current component in a Workbench manager
 * table with name, type and ord columns. The Model fixes which types are listed and offered for
 * creation, and the Controller makes a double-click on an ord element open the component that its
 * ord resolves to.
 */
package com.tridium.velocity.ui;

import com.tridium.velocity.BVelocityContextElement;
import com.tridium.velocity.BVelocityContextOrdElement;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BVelocityContextElementManager manages a VelocityContext
 */
public final class BVelocityContextElementManager 
    extends BAbstractManager
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.velocity.ui.BVelocityContextElementManager(3631082018)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /** This static initializer will trigger the Type's resolution by the Sys environment. */
  public static final Type TYPE = Sys.loadType(BVelocityContextElementManager.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Make the table model.
   */ 
  protected MgrModel makeModel()
  {
    // Called by the manager framework; the inner Model binds itself to this manager instance.
    return new Model();
  }

  /**
   * Make the table controller.
   */ 
  protected MgrController makeController()
  {
    return new Controller();
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  
  private class Model
    extends MgrModel
  {
    private Model()
    {
      super(BVelocityContextElementManager.this);
    }

    protected String makeTableTitle()
    {
      // The table title is the display name of this manager's own type, looked up with a null
      // context.
      return TYPE.getDisplayName(null);
    }
    
    /**
     * Make the columns.
     */ 
    protected MgrColumn[] makeColumns()
    {
      // Hands back the per-instance cols array, so every call returns the same three columns.
      return cols;
    }

    /**
     * Get the types included in this table.
     */ 
    public Type[] getIncludeTypes()
    {
      // Only components of the BVelocityContextElement type are picked up as rows.
      return new Type[] { BVelocityContextElement.TYPE };
    }
    
    public MgrTypeInfo[] getNewTypes()
    {
      // The new-component choices offer BVelocityContextElement and nothing else.
      return MgrTypeInfo.makeArray(BVelocityContextElement.TYPE);
    }
  }
  
  private class Controller
    extends MgrController
  {
    private Controller()
    {
      super(BVelocityContextElementManager.this);
    }

    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      // If there is no component at the row or no Workbench shell, the double-click does nothing.
      BComponent fileComp = (BComponent)table.getComponentAt(row);
      BWbShell shell = getWbShell();
      if (fileComp != null && shell != null)
      {
        // Only ord elements lead anywhere; a double-click on any other element row is ignored.
        if (fileComp instanceof BVelocityContextOrdElement)
        {
          BVelocityContextOrdElement orde = (BVelocityContextOrdElement)fileComp;
          if (!orde.getOrd().isNull())
          {
            try
            {
              // The ord is resolved against the manager's current value, so relative ords start
              // from the component being managed.
              OrdTarget t = orde.getOrd().resolve(getCurrentValue());
              // Opens the nav ord of the resolved component, passing the mouse event along. Any
              // exception raised while resolving or linking is caught, and the double-click then
              // has no effect.
              if(t!=null)
                shell.hyperlink(new HyperlinkInfo(t.getComponent().getNavOrd(), event));
            }
            catch(Throwable th){}
          }
        }
      }
    }
 } 

  private MgrColumn[] cols =
    {
      new MgrColumn.Name(),
      new MgrColumn.Type(),
      new MgrColumn.Prop(BVelocityContextOrdElement.ord, 1),
    };
}
