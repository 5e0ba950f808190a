package com.tridium.ace.component;

import com.tridium.ace.sys.BAceApp;
import com.tridium.driver.util.DrUtil;

import java.util.ArrayList;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BComponent;
import javax.baja.util.BWsAnnotation;

/**
 * Utility routine to sort the execution order of Ace components. 
 */
public class ExecOrder
{
  /**
   * Collects every BAceComponent below the app and assigns execution orders. With force set, all
   * existing orders are recomputed. Without it, only components whose order is still 0 get one.
   */
  public static void sort(BAceApp app, boolean force)
  {
    BAceComponent cp[] = (BAceComponent[])DrUtil.getDecendantsByClass(app, BAceComponent.class);
    new ExecOrder().doSort(cp, force);
  }
  
  public static void sort(BAceComponent cp[], boolean force)
  {
    new ExecOrder().doSort(cp, force);
  }
  
  private void doSort(BAceComponent cp[], boolean force)
  {
    //build list of component information objects 
    ArrayList<CompInfo> wrkLst = new ArrayList<CompInfo>();
    for(BAceComponent c: cp)
    {
      // Components with a negative object id are left out entirely, both from ordering and from
      // the lookup map.
      if(c.getObjectId() >= 0)
      {
        CompInfo cInfo = getCompInfo(c);
        if(force)cInfo.setOrder(INVALID_ORDER);
        // Every component goes into compInfoMap, even one that is already ordered. This lets link
        // sources that are not being re-sorted still report their existing order.
        if(force || (cInfo.getOrder() == INVALID_ORDER))  wrkLst.add(cInfo);
        compInfoMap.put(cInfo.getOid(), cInfo);
      }
    }
    
    //save list of all comp info for the final update
    CompInfo updateList[] = wrkLst.toArray(new CompInfo[wrkLst.size()]);
    
    //find all zero source components and set order to 1
    for(int i = wrkLst.size() - 1; i >= 0; --i)
    {
      // The loop walks backwards so that remove(i) does not shift the entries still to be visited.
      CompInfo cInfo = wrkLst.get(i);
      if(cInfo.lnkSrcOids.length == 0)
      {
        // A component with no link sources from other ace components always gets order 1.
        cInfo.setOrder(ORDER_INCREMENT);
        wrkLst.remove(i);
      }
      else
      {
        //check and skip if allready sequenced
        if(cInfo.getOrder() >= ORDER_INCREMENT) wrkLst.remove(i);
      }
    }
    
    //first attempt at ordering list, ZERO source components and all pre-sequenced components are OK...
    sort(wrkLst);

    //process remaining comps, pick one with lowest x,y sheet position and give it order of max source comp order + 1.  Repeat...
    while(wrkLst.size() > 0)
    {
      // This loop handles components the pass could not place, such as those in a link cycle. The
      // one with the smallest annPQ, meaning the topmost wire sheet position, is taken first.
      CompInfo cInfo = wrkLst.get(0);
      for(int i = 1; i < wrkLst.size(); ++i)
      {
        CompInfo tmp = wrkLst.get(i);
        if(cInfo.annPQ > tmp.annPQ) cInfo = tmp;
      }
      
      // A source that still has order 0 adds nothing. For example, sources with orders 3, 0 and 5
      // give order 6.
      int order = 0;
      for(int oid: cInfo.lnkSrcOids)
      {
        CompInfo other = (CompInfo)compInfoMap.get(oid);
        if(other == null) continue;
        int otherOrder = other.getOrder();
        if(otherOrder > order) order = otherOrder;
      }
      order++;
      // The result is clamped to maxExeOrder, so a deep chain can leave several components sharing
      // the top order.
      if(order > maxExeOrder) order = maxExeOrder;
      
      cInfo.setOrder(order);
      wrkLst.remove(cInfo);
      
      // Placing one component can unblock others, so the ordinary pass runs again.
      sort(wrkLst);
    }
      
    //save order back to the components
    for(CompInfo cInfo: updateList) cInfo.update();
  }
  
  /**
   * Gives each component the lowest order from 2 up to maxExeOrder that lies above the orders of
   * all its sources. Order 1 is reserved for components with no sources.
   */
  private void sort(ArrayList<CompInfo> wrkLst)
  {
    for(int order = 2; order <= maxExeOrder; ++order)
    {
      // The scan runs backwards within a single order value. A component that was just set to that
      // order cannot unblock another at the same order, because orderGood requires a source order
      // strictly below it.
      for(int i = wrkLst.size() - 1; i >= 0; --i)
      {
        CompInfo cInfo = wrkLst.get(i);
        if(orderGood(cInfo, order))
        {
          cInfo.setOrder(order);
          wrkLst.remove(cInfo);
        }
      }
    }    
  }
  
  /**
   * Returns true only when every source already has a nonzero order below the given order. A
   * component with no sources always passes.
   */
  private boolean orderGood(CompInfo cInfo, int order)
  {
    for(int oid: cInfo.lnkSrcOids)
    {
      CompInfo other = (CompInfo)compInfoMap.get(oid);
      if(other == null) continue;
      int otherOrder = other.getOrder();
      if( (otherOrder <= INVALID_ORDER) || (otherOrder >= order)) return false;
    }
    return true;
  }
  
  
  private CompInfo getCompInfo(BAceComponent c)
  {
    CompInfo cInfo = new CompInfo(c);
    
    //add wire sheet info for pos sort
    BWsAnnotation ann = (BWsAnnotation)cInfo.cp.get("wsAnnotation");
    // The p coordinate is packed into the high bits, so the sort goes by p first and then by q.
    // For example, p=1, q=5 gives 2^31 + 5. If there is no annotation, annPQ stays 0 and the
    // component sorts first.
    if(ann != null) cInfo.annPQ = ((long)ann.p << 31) | ann.q;  
    
    //add parent objectIds
    BAceLink linkList[] = (BAceLink[])c.getChildren(BAceLink.class);
    int oidList[] = new int[linkList.length];
    int cnt = 0;
    // Links are activated here so that getSourceComponent can resolve them. This side effect
    // persists after sorting ends.
    for(BAceLink l : linkList)
    {
      //make sure the link is active so its source can be resolved
      if(l.isActive() == false) l.activate();
      
      BComponent srcObj = l.getSourceComponent();
      if(srcObj instanceof BAceComponent)
      {
        int parentOid = ((BAceComponent)srcObj).getObjectId();
        
        // Several links from the same source count once. Three links where two share one source
        // give two oids.
        boolean dup = false;
        for(int i = 0; i < cnt; ++i)
        {
          if(parentOid == oidList[i]) dup = true;
        }
        
        if(!dup) oidList[cnt++] = parentOid; 
      }
    }

    // The array is trimmed when duplicates or sources that are not ace components were skipped.
    if(cnt < oidList.length)
    {
      int tmp[] = new int[cnt];
      System.arraycopy(oidList, 0, tmp, 0, cnt);
      oidList = tmp;
    }
    cInfo.lnkSrcOids = oidList;
    
    return cInfo;
  }
  
  
  /**
   * The highest object id is scanned only on the first call. After that, each call returns one
   * more than the last, and the array passed in is ignored. For example, ids 4 and 7 give 8, and
   * the next call gives 9.
   */
  int getNextOid(BAceComponent c[])
  {
    if(maxOid == -1)
    {
      for(BAceComponent cp: c)
      {
        int oid = cp.getObjectId();
        if(oid > maxOid) maxOid = oid;
      }
    }
    return ++maxOid;
  }
  
  
  int maxOid = -1; 
  /**
   * An order of 0 means the component has not been ordered yet.
   */
  private static final int INVALID_ORDER = 0;
  private static final int ORDER_INCREMENT = 1;

  /**
   * Keeps a working copy of a component's order. The component itself changes only when update()
   * is called.
   */
  static class CompInfo
  {
    CompInfo(BAceComponent cp)
    {
    	this.cp = cp;
      order = cp.getExecOrder();
    }  
    
    int getOid() { return cp.getObjectId(); }
    void setOrder(int order) { this.order = order; }
    int getOrder() { return order; }
    public String toString() { return cp.getName() + "{" + getOid() + "}" + getOrder(); }
    void update() { cp.setExecOrder(order, null); }
    private BAceComponent cp;
    private int order;
    int lnkSrcOids[];
    long annPQ = 0;
  }

  /**
   * Read once, when the class loads, and shared by every sort.
   */
  private static int maxExeOrder = BAceComponent.getMaxExecutionOrder();
  IntHashMap compInfoMap = new IntHashMap();
  
}
