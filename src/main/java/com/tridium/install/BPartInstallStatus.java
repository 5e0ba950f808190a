package com.tridium.install;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What an install solution does to a part of the target host: nothing, install it, remove it,
 * replace it by a newer, older or the same version, or nothing because the host lacks it.
 */
public final class BPartInstallStatus
  extends BFrozenEnum
{
  public static final int NO_CHANGE = 0;
  public static final int INSTALL   = 1;
  public static final int UNINSTALL = 2;
  public static final int UPGRADE   = 3;
  public static final int DOWNGRADE = 4;
  public static final int REINSTALL = 5;
  public static final int NOT_FOUND = 6;

  public static final BPartInstallStatus noChange  = new BPartInstallStatus(NO_CHANGE);
  public static final BPartInstallStatus install   = new BPartInstallStatus(INSTALL);
  public static final BPartInstallStatus uninstall = new BPartInstallStatus(UNINSTALL);
  public static final BPartInstallStatus upgrade   = new BPartInstallStatus(UPGRADE);
  public static final BPartInstallStatus downgrade = new BPartInstallStatus(DOWNGRADE);
  public static final BPartInstallStatus reinstall = new BPartInstallStatus(REINSTALL);
  public static final BPartInstallStatus notFound  = new BPartInstallStatus(NOT_FOUND);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPartInstallStatus.class);

  private BPartInstallStatus(int ordinal) { super(ordinal); }

  public static final BPartInstallStatus DEFAULT = noChange;
}
