/*
 * Contract for an object held in an Orion database. It links the object to a space and a database,
 * gives its OrionType and handle, and reads and writes values by Property or by name. It also
 * keeps a modified flag for each property and receives hooks before and after insert, update and
 * delete, each given the OrionSession doing the work. It combines database lookup with the access
 * protection of BIProtected.
 */
package com.tridium.orion;

import javax.baja.naming.BOrd;
import javax.baja.security.BIProtected;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIOrionObject extends BIOrionDatabaseObject, BIProtected
{

  ////////////////////////////////////////////////////////////////
  // Method "getOrionSpace"
  ////////////////////////////////////////////////////////////////
  
  public BOrionSpace getOrionSpace();

  /**
   * Return the OrionDatabase this object is associated with.
   */
  public BOrionDatabase getOrionDatabase();
  
  /**
   * Set the OrionDatabase this object is associated with.
   */
  public void setOrionDatabase(BOrionDatabase db);
  
  public OrionType getOrionType();
  
  public Object getHandle();
  
  public BOrd getNavOrd();
  
  public BOrd getOrdInSpace();
  
  public BValue get(Property property);
  
  public BValue get(String property);
  
  public void init(Property property, BValue value);
  
  public void set(Property property, BValue value);
  
  public BFacets getSlotFacets(Slot p);
  
  public String getDisplayName(Slot slot, Context cx); 
  
  public void copyFrom(BIOrionObject bObj);

  /**
   * The no-argument isModified stands beside per-property isModified, setModified and
   * clearAllModified, which take or affect individual slots.
   */
  public boolean isModified();
  
  public boolean isModified(Property p);
  
  public void setModified(Property p, boolean b);
  
  public void clearAllModified();
  
  public boolean isNull(Property p);
  
  public String toDisplayString(Context cx); 
  
  public boolean equivalent(Object o);
  
  public Index[] getIndexes();
  
  public boolean isAuditable();
  
  /**
   * Each before hook returns a boolean and each after hook returns nothing; all six take the
   * session that runs the operation.
   */
  public boolean beforeInsert(OrionSession session);
  
  public void afterInsert(OrionSession session);
  
  public boolean beforeUpdate(OrionSession session);
  
  public void afterUpdate(OrionSession session);
  
  public boolean beforeDelete(OrionSession session);
  
  public void afterDelete(OrionSession session);
  
  public static final Type TYPE = Sys.loadType(BIOrionObject.class);

}
