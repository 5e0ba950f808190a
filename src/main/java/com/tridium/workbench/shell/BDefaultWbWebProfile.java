/*
 * Adds no behaviour of its own, so every bar, side bar, tool and view decision comes from
 * BWbWebProfile unchanged. Its only content is the two constructors and its registered type.
 */
package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.web.BWbWebProfile;

public class BDefaultWbWebProfile extends BWbWebProfile
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDefaultWbWebProfile(BWbShell shell)
  {
    // Binds the profile to the shell it configures. The no-argument constructor leaves the profile
    // without a shell.
    super(shell);
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BDefaultWbWebProfile() {}

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultWbWebProfile.class);

}
