/*
 * Holds one discovered oBIX node: its name, its client-relative href, and for histories the query
 * href with start, end and count as text. The kids component holds one slot per child, either a
 * nested result already read or a BString href still to fetch. getChildren resolves the href slots
 * through the job's fetch action and caches the resulting array. isHistory tells history nodes
 * from plain containers by whether a query href was found.
 */
package com.tridium.obix.driver.history;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixHistoryDiscoveryResult extends BComponent
{   
  public  String  getObixName() { return getString(obixName); }
  public  void    setObixName(String  v) { setString(obixName, v, null); }
  public  static  final Property  obixName = newProperty(0, "", null);

  public  String  getHref() { return getString(href); }
  public  void    setHref(String  v) { setString(href, v, null); }
  public  static  final Property  href = newProperty(0, "", null);
  
  public  String  getQuery() { return getString(query); }
  public  void    setQuery(String  v) { setString(query, v, null); }
  public  static  final Property  query = newProperty(0, "", null);
  
  public  String  getStart() { return getString(start); }
  public  void    setStart(String  v) { setString(start, v, null); }
  public  static  final Property  start = newProperty(0, "", null);
  
  public  String  getEnd() { return getString(end); }
  public  void    setEnd(String  v) { setString(end, v, null); }
  public  static  final Property  end = newProperty(0, "", null);

  public  String  getCount() { return getString(count); }
  public  void    setCount(String  v) { setString(count, v, null); }
  public  static  final Property  count = newProperty(0, "", null);
  
  public  BComponent getKids() { return (BComponent)get(kids); }
  public  void       setKids(BComponent  v) { set(kids, v, null); }
  public  static  final Property  kids = newProperty(0, new BComponent(), null);

  public  Type  getType() { return TYPE; }
  public  static  final Type  TYPE = Sys.loadType(BObixHistoryDiscoveryResult.class);

  public BObixHistoryDiscoveryResult() {}
  
  /**
   * Slots holding a BString are fetched from the server, and nested results are used as they are.
   * The array is cached, so later calls ignore the job argument and any changes to kids.
   */
  public BObixHistoryDiscoveryResult[] getChildren(BObixHistoryDiscoveryJob job)
  {
    if (children != null) return children;

    BComponent kids = getKids();
    int len = kids.getSlotCount();
    Vector<BObixHistoryDiscoveryResult> v = new Vector<>(len);
    SlotCursor<Property> c = kids.getProperties();
    for(int i=0; i<len; ++i)
    {
      c.next();
      BObixHistoryDiscoveryResult res;
      if (c.get() instanceof BString)
      {
        res = job.fetch((BString)c.get()); 
      }
      else
      {
        res = (BObixHistoryDiscoveryResult) c.get();
      }
      // Null entries come from failed fetches or pruned empty branches, and they are skipped.
      if (res != null)
      { 
        v.addElement(res);
        // Unnamed results take their slot name, which is the escaped name with the trailing
        // question mark added during discovery, for example "temp?".
        if(res.getObixName().equals("")) res.setObixName(((Property)c.slot()).getName());
      }
    }

    children = new BObixHistoryDiscoveryResult[v.size()];
    v.copyInto(children);

    return children;
  }

  /**
   * Only nodes whose query href was set during discovery count as histories.
   */
  public boolean isHistory()
  {  return !(getQuery().equals("")); }
  
  /**
   * Stays null until the first getChildren call fills it.
   */
  private BObixHistoryDiscoveryResult[] children = null;
}
