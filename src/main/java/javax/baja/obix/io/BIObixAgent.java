/*
 * Defines an agent that writes an ord target into an ObixEncoder, with default hooks for children,
 * contracts and attribute or element text that a plain agent leaves as pass-through, plus a helper
 * for space separated name lists. The static TYPE registers the interface with Sys when it loads.
 */
package javax.baja.obix.io;

import javax.baja.agent.BIAgent;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BIObixAgent
  extends BIAgent
{

/////////////////////////////////////////////////////////////////
// BIObixAgent
/////////////////////////////////////////////////////////////////

  //////////////////////////////
  // Service
  //////////////////////////////

  public boolean encode(OrdTarget target, ObixEncoder out) throws Exception;

  /**
   * Default writes nothing and returns true for every child.
   */
  public default boolean encodeChild(OrdTarget child, ObixEncoder out) throws Exception { return true; }

  public default void encodeFinishing() throws Exception {}

  /**
   * Default passes the children through as given.
   */
  public default OrdTarget[] getChildren(OrdTarget[] children) { return children; }

  //////////////////////////////
  // Contract
  //////////////////////////////

  public default String getContract() { return null; }

  public default String getPrimaryContract() { return null; }

  //////////////////////////////
  // Hooks
  //////////////////////////////

  public default String processAttr(String name, String value) { return value; }

  /**
   * Like processAttr, the default returns the text unchanged.
   */
  public default String processElem(String value) { return value; }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
   * Convenience for addToList(list, toAdd, false).
   */
  public static String addToList(String list, String toAdd)
  { 
    return addToList(list, toAdd, false); 
  }
  
  /**
   * Convenience for adding a name to a space separated list
   * text value.  Does nothing if toAdd is already contained as 
   * a substring in list.
   */
  public static String addToList(String list, String toAdd, boolean addToHead)
  {
    if (list == null) return toAdd;

    int i = list.indexOf(toAdd);
    if (i >= 0)
    {
      // A match at the end counts as present even inside a longer name: list "ab", toAdd "b"
      // returns "ab".
      if (list.endsWith(toAdd)) return list;
      // Otherwise only a match followed by a space counts; for "abc" and "b" this is -1, so "abc
      // b" results.
      i = list.indexOf(toAdd+' ');
      if (i >= 0) return list;
    }

    if (addToHead)
      return toAdd + ' ' + list;
    else
      return list + ' ' + toAdd;
  }

/////////////////////////////////////////////////////////////////
// Meta Data
/////////////////////////////////////////////////////////////////

  /**
   * Static type reference.
   */
  public static final Type TYPE = Sys.loadType(BIObixAgent.class);

}
