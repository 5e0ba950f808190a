package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BPartInstallStatus;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BPart;

/**
 * SoftwareTableRow is one part of a host's software as a software table shows
 * it: the part installed on the host, the installable the supervisor holds of
 * it, what an install scenario does to it, and how the two versions compare.
 */
class SoftwareTableRow
{
  /** The host has the version the supervisor holds. */
  static final int UP_TO_DATE = 1;
  /** The supervisor holds a newer version than the host's. */
  static final int OUT_OF_DATE = 3;
  /** The host has a newer version than the supervisor holds. */
  static final int NEWER_THAN_LOCAL = 4;
  /** The host does not have the part. */
  static final int NOT_INSTALLED = 6;
  /** The supervisor holds no installable of the part. */
  static final int NO_LOCAL = 11;

  SoftwareTableRow(String partName, BPart currentPart, BInstallable installable, BPartInstallStatus installStatus)
  {
    this.partName = partName;
    this.currentPart = currentPart;
    this.installable = installable;
    this.installStatus = installStatus;
  }

  String getPartName() { return partName; }
  BPart getCurrentPart() { return currentPart; }
  BInstallable getInstallable() { return installable; }
  BPartInstallStatus getInstallStatus() { return installStatus; }

  /** How the host's part compares to the supervisor's installable. */
  int getStatus()
  {
    if (installable == null) return NO_LOCAL;
    if (currentPart == null) return NOT_INSTALLED;
    int cmp = installable.getVersion().compareTo(currentPart.getVersion());
    return cmp > 0 ? OUT_OF_DATE : cmp < 0 ? NEWER_THAN_LOCAL : UP_TO_DATE;
  }

  private final String partName;
  private final BPart currentPart;
  private final BInstallable installable;
  private final BPartInstallStatus installStatus;
}
