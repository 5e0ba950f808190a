package com.tridium.exporttags.category;

import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.exporttags.util.BStationInformation;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.BatchResolve;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCategoryFilterExt
  extends BComponent
{
  
/*+------------------------------------------------------------------------+
  | BCategoryFilterExt SLOTS                                                  |
  +------------------------------------------------------------------------+*/
    
  /**
   * Action used to test filters against the discovered station information objects.
   * Returns the ord of the new job.
   */
  public static final Action submitCategoryFilterTest = newAction(4, BOrdList.DEFAULT, null);
  public BOrd submitCategoryFilterTest(BOrdList filterOrds) { return (BOrd)invoke(submitCategoryFilterTest, filterOrds, null); }

/*+------------------------------------------------------------------------+
  | BCategoryFilterExt CLASS LITERALS                                         |
  +------------------------------------------------------------------------+*/
    
  /**
   * @return TYPE.
   */
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryFilterExt.class);
  
  /**
   * Parent must be the supervisor export tag network extension.
   * @inheritDoc
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Only a BSupervisorExportTagNetworkExt may hold this extension.
    return ( parent instanceof BSupervisorExportTagNetworkExt );
  }

  /**
   * @return icon.
   */
  public BIcon getIcon() { return icon; }

/*+------------------------------------------------------------------------+
  | CATEGORY FILTER METHODS                                                       |
  +------------------------------------------------------------------------+*/

  /**
   * Finds the first child BCategoryFilter that returns true from its isMatch() method.
   *
   * @param info Station information object to be tested.
   * @return First matching filter.  Null if no filters match.
   */
  public BCategoryFilter findMatch(BStationInformation info)
  {
    // Children are tested in slot order and the first match wins, so reordering filters changes
    // which category mask a station gets.
    for(BCategoryFilter filter : getChildren(BCategoryFilter.class))
    {
      if(filter.isMatch(info))
        return filter;
    }
    
    // Callers must handle null when no child filter matches, including when there are no child
    // filters.
    return null;
  }
  
  /**
   * submitCategoryFilterTest Action callback.
   * Tests the configured filters and outputs matches as job feedback. 
   *
   * @param filterOrds The list of BCategoryFilter component Ords to be tested.
   * @return Ord of the new job.
   */
  public BOrd doSubmitCategoryFilterTest(BOrdList filterOrds, Context cx) throws Exception { 
    // The ords are resolved together, relative to this component.
    BatchResolve resolve = new BatchResolve(filterOrds.toArray());
    BComponent[] filterComps = resolve.resolve(this).getTargetComponents();
    BCategoryFilter[] filters = new BCategoryFilter[filterComps.length];
    // The copy into a BCategoryFilter array throws ArrayStoreException if any resolved component
    // is not a BCategoryFilter, so every ord must point at a filter.
    System.arraycopy(filterComps, 0, filters, 0, filterComps.length);
    // The test runs in a job so the action returns the job's ord at once; results appear in the
    // job log.
    return new BCategoryFilterTestJob(filters).submit(cx);
  }

/*+------------------------------------------------------------------------+
  | ICON                                                                   |
  +------------------------------------------------------------------------+*/

  private static final BIcon icon = BIcon.std("category.png");
}
