// Stand-in for the framework's NEQL module (com.tridium.neql): a context that names the default
// namespace for tag ids written without one in a NEQL predicate.
package com.tridium.neql;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public class NamespaceContext
  extends BasicContext
{
  public NamespaceContext(String defaultNamespace, Context base)
  {
    super(base);
    this.defaultNamespace = defaultNamespace;
  }

  public String getDefaultNamespace() { return defaultNamespace; }

  private final String defaultNamespace;
}
