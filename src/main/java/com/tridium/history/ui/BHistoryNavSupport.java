/*
 * Implements BIHistoryNavSupport with Workbench nav tree calls. makeNavTreeWork wraps a nav node
 * in a Runnable, and runNavTreeWork queues that Runnable on the UI thread through UiEnv. When the
 * work runs, it refreshes the node with the same nav ord in each nav tree that is registered as a
 * nav listener and holds it.
 */
package com.tridium.history.ui;

import com.tridium.history.BIHistoryNavSupport;
import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavListener;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.TreeModel;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;

public final class BHistoryNavSupport
  extends BSingleton
  implements BIHistoryNavSupport
{
  
  /**
   * The constructor is private, so INSTANCE is the only instance.
   */
  private BHistoryNavSupport()
  {
    
  }
  
  public static final BHistoryNavSupport INSTANCE = new BHistoryNavSupport(); 
 
///////////////////////////////////////////////////////////////////////////
// Type 
///////////////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryNavSupport.class);
  
  public boolean performingRefresh(BINavNode navNode)
  {
    return NavTreeNode.performingRefresh(navNode); 
  }
  
  public Runnable makeNavTreeWork(BINavNode navNode)
  {
    return new NavTreeWork(navNode); 
  }
  
  public void runNavTreeWork(Runnable navTreeWork)
  {
    // The work is deferred to the UI environment rather than run on the calling thread.
    UiEnv.get().invokeLater(navTreeWork);
  }
  
  static class NavTreeWork implements Runnable
  {
    BINavNode navNode; 
    
    public NavTreeWork(BINavNode navNode)
    {
      this.navNode = navNode;
    }
    
    @Override
    public void run()
    {
      // Only listeners that are BNavTree instances with a NavTreeModel are touched, and trees
      // where the node's ord is not found are skipped.
      final NavListener[] listeners = BNavRoot.INSTANCE.getNavListeners();
      if( listeners != null )
      {
        // The ord is read once and then looked up in each tree.
        final BOrd navOrd = navNode.getNavOrd(); 
        for( int i = 0; i < listeners.length; i++ )
        {
          if( listeners[i] instanceof BNavTree )
          {
            final BNavTree navTree = (BNavTree)listeners[i]; 

            final TreeModel model = navTree.getModel();
            if( model instanceof NavTreeModel )
            {
              final NavTreeNode node = ((NavTreeModel)model).lookup(navOrd); 
              if( node != null )
                node.refresh();
            }
          }
        }
      }
    }
  }
}
