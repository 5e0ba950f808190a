/*
 * Interface with one method, getOrionDatabase, which returns a BOrionDatabase for the implementing
 * object; TYPE registers it with the type system.
 */
package com.tridium.orion;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIOrionDatabaseObject extends BInterface
{

  ////////////////////////////////////////////////////////////////
  // Method "getOrionDatabase"
  ////////////////////////////////////////////////////////////////
  
  public BOrionDatabase getOrionDatabase();

  public static final Type TYPE = Sys.loadType(BIOrionDatabaseObject.class);

}
