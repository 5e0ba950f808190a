/*
 * Fills in the children of Orion tree nodes on demand: the space root gets its databases, each
 * database its modules and each module its types, each added under its id or name. Any other
 * component falls back to the default loading.
 */
package com.tridium.orion.priv.sys;

import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionModule;
import com.tridium.orion.BOrionRoot;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BOrionType;
import com.tridium.orion.priv.fox.BFoxOrionDatabase;

import javax.baja.space.LoadCallbacks;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * Orion LoadCallbacks supports lazy loading.
 */
public class OrionLoadCallbacks extends LoadCallbacks
{
  
  /** implements load callbacks */
  public boolean isLazyLoad()
  {
    // Always true, so slots are filled through loadSlots when first needed rather than up front.
    return true;
  }
  
  /** implements load callbacks */
  @Override
  public void loadSlots(BComponent c)
  {
    if( c instanceof BOrionRoot )
    {
      BOrionSpace space = (BOrionSpace)c.getSpace();
      BOrionDatabase[] dbs = null;
      // If listing the databases throws, the trace is printed and the root is left with no
      // database children.
      try { dbs = space.getOrionDatabases(); }
      catch( Exception ex ) { ex.printStackTrace(); }
      if( dbs != null )
      {
        for( int i = 0; i < dbs.length; ++i )
        {
          // Each database is cast to the Fox variant, which supplies the id used as the slot name.
          BFoxOrionDatabase db = (BFoxOrionDatabase)dbs[i];
          c.add(db.getId(), dbs[i]);
        }
      }
    }
    else if( c instanceof BOrionDatabase )
    {
      BOrionSpace space = (BOrionSpace)c.getSpace();
      BOrionModule[] modules = space.listModules( (BOrionDatabase)c );
      for( int i = 0; i < modules.length; ++i )
        c.add(modules[i].getModuleName(), modules[i]);
    }
    else if( c instanceof BOrionModule )
    {
      BOrionModule module = (BOrionModule)c;
      BOrionSpace space = (BOrionSpace)module.getSpace();
      BOrionDatabase db = module.getOrionDatabase();
      BOrionType[] types = space.listTypes( db, module );
      // Types are added with the decoding context, unlike the databases and modules above.
      for( int i = 0; i < types.length; ++i )
        module.add(types[i].getTypeName(), types[i], Context.decoding);
    }
    else
    {
      super.loadSlots(c);
    }
  }
}
