package javax.baja.workbench.kiosk;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * BKioskProfile is the profile of a workbench which runs as a kiosk:
 * no side bar, no tools, and no job pop ups.
 */
public class BKioskProfile
  extends BWbProfile
{
  public BKioskProfile() {}

  public BKioskProfile(BWbShell shell) { super(shell); }

  @Override
  public boolean hasSideBar() { return false; }

  @Override
  public boolean hasTools() { return false; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKioskProfile.class);
}
