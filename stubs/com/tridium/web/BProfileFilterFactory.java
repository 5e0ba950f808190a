// Stand-in for the station's web framework (com.tridium.web): the base of the types that add a servlet
// filter of a runtime profile to every web app; the web server makes one of each concrete type the
// registry knows.
package com.tridium.web;

import java.util.Optional;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.Filter;

public abstract class BProfileFilterFactory
  extends BObject
{
  /** Whether the factory of that type may add its filter; the stand-in checks no module signatures, so any may. */
  public static boolean isProfileFilterFactoryAllowed(TypeInfo typeInfo)
  {
    return true;
  }

  /** The filter to add, if any. */
  public abstract Optional<Filter> makeFilter();

  /** The paths the filter applies to. */
  public abstract String getPathSpec();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProfileFilterFactory.class);
}
