/*
 * Unchecked exception whose localizable message comes from the workbench module's view-restricted
 * key, with the type as argument.
 */
package com.tridium.workbench.shell;

import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Type;

public class ViewRestrictedException extends LocalizableRuntimeException
{
  public ViewRestrictedException(Type type)
  {
    super("workbench", "errorpanel.viewrestrictedbyprofile", new Object[] {type});
  }
}
